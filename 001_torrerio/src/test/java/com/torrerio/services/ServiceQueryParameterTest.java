/*
 * Checks the JSON that ServiceQueryParameter.toJson writes by parsing it with org.json and reading
 * each key back. The layer filter sits in the first element of queryParameters.queryParams, paging
 * and result kind sit in queryParameters, and spatial mode, distance and bounds sit at the top
 * level. The three tests cover a fully set parameter, the values sent when little is set, and the
 * escaping of quotes and backslashes inside the filter.
 */
package com.torrerio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrerio.data.Rectangle2D;
import com.torrerio.data.SpatialQueryMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceQueryParameterTest {

    @Test
    public void toJsonCarriesEverySetting() throws Exception {
        ServiceQueryParameter p = new ServiceQueryParameter();
        p.setQueryLayerName("World@China");
        p.setAttributeFilter("SMID > 3");
        p.setGroupBy(new String[]{"A", "B"});
        p.setOrderBy(new String[]{"SMID desc"});
        p.setResultFields(new String[]{"NAME", "POP"});
        p.setExpectRecordCount(25);
        p.setQueryRecordStart(5);
        p.setQueryOption(QueryOption.ATTRIBUTEANDGEOMETRY);
        p.setSpatialQueryMode(SpatialQueryMode.INTERSECT);
        p.setQueryDistance(2.5);
        p.setQueryBounds(new Rectangle2D(1, 2, 3, 4));

        // The JSONObject constructor throws on malformed text, so this test fails on broken output
        // as well as on wrong values.
        JSONObject json = new JSONObject(p.toJson());
        JSONObject qp = json.getJSONObject("queryParameters");
        // One filter is built from the layer name, attribute filter, groupBy, orderBy and result
        // fields, so it is read at index 0.
        JSONObject filter = qp.getJSONArray("queryParams").getJSONObject(0);
        assertEquals("World@China", filter.getString("name"));
        assertEquals("SMID > 3", filter.getString("attributeFilter"));
        assertEquals("B", filter.getJSONArray("groupBy").getString(1));
        assertEquals("SMID desc", filter.getJSONArray("orderBy").getString(0));
        assertEquals("POP", filter.getJSONArray("fields").getString(1));
        assertEquals(25, qp.getInt("expectCount"));
        assertEquals(5, qp.getInt("startRecord"));
        assertEquals("ATTRIBUTEANDGEOMETRY", qp.getString("queryOption"));
        assertEquals("INTERSECT", json.getString("spatialQueryMode"));
        assertEquals(2.5, json.getDouble("distance"), 0);
        JSONObject bounds = json.getJSONObject("bounds");
        assertEquals(1, bounds.getJSONObject("leftBottom").getDouble("x"), 0);
        assertEquals(2, bounds.getJSONObject("leftBottom").getDouble("y"), 0);
        assertEquals(3, bounds.getJSONObject("rightTop").getDouble("x"), 0);
        assertEquals(4, bounds.getJSONObject("rightTop").getDouble("y"), 0);
    }

    /**
     * Bounds and result fields that were never set must be left out as keys, while spatial mode
     * and distance still appear, as NONE and -1.
     */
    @Test
    public void toJsonLeavesOutBoundsAndFieldsThatAreNotSet() throws Exception {
        ServiceQueryParameter p = new ServiceQueryParameter();
        p.setQueryLayerName("Capitals");
        p.setGroupBy(new String[]{"COUNTRY"});

        JSONObject json = new JSONObject(p.toJson());
        assertFalse(json.has("bounds"));
        JSONObject filter = json.getJSONObject("queryParameters").getJSONArray("queryParams").getJSONObject(0);
        assertFalse(filter.has("fields"));
        assertEquals("COUNTRY", filter.getJSONArray("groupBy").getString(0));
        assertEquals("NONE", json.getString("spatialQueryMode"));
        assertEquals(-1, json.getDouble("distance"), 0);
    }

    /**
     * The filter NAME = "x\y" must come back unchanged, so toJson has to escape both the quotes
     * and the backslash. expectCount 10 and ATTRIBUTE are checked as the values sent when neither
     * is set.
     */
    @Test
    public void quotesAndBackslashesInTheFilterAreKept() throws Exception {
        ServiceQueryParameter p = new ServiceQueryParameter();
        p.setAttributeFilter("NAME = \"x\\y\"");

        JSONObject qp = new JSONObject(p.toJson()).getJSONObject("queryParameters");
        assertEquals("NAME = \"x\\y\"", qp.getJSONArray("queryParams").getJSONObject(0).getString("attributeFilter"));
        assertEquals(10, qp.getInt("expectCount"));
        assertEquals("ATTRIBUTE", qp.getString("queryOption"));
    }
}
