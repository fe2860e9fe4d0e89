/*
 * Holds the settings for one layer query and turns them into a JSON request body. Setters can be
 * called in any order. toJson then calls buildQueryParameters, which parses the text from
 * buildFilterJson into a JSONObject, adds the layer name, and wraps it in a one-element
 * queryParams array next to the paging and option values. Bounds, spatial mode and distance go at
 * the outer level.
 */
package com.torrerio.services;

import android.util.Log;

import com.torrerio.data.Geometry;
import com.torrerio.data.Rectangle2D;
import com.torrerio.data.SpatialQueryMode;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceQueryParameter{

	private String queryMapName="";  //被查询的地图名称，用于获取要素
	private String queryServiceName="";  //被查询的服务名称，用于获取要素
	private int queryRecordStart=0; //表示从哪条记录开始查询，默认为 0。
	private int expectRecordCount=10;//希望查询返回的记录个数
	private Geometry queryGeometry=null; //查询指定范围
	private QueryOption queryOption=QueryOption.ATTRIBUTE; //设置查询的返回值信息
	private String queryLayerName="";    //被查询的图层名称
	private double queryDistance=-1; //查询距离，负值表示未设置
	private Rectangle2D queryBounds=null; //查询矩形范围

	/**
	 * Defaults to NONE, and setSpatialQueryMode rejects null, so toJson can call toString on it
	 * without a null check.
	 */
	private SpatialQueryMode spatialQueryMode=SpatialQueryMode.NONE;
	private String attributeFilter="";
	/**
	 * When these arrays are null or empty, the matching groupBy, orderBy or fields key is left out
	 * of the filter JSON.
	 */
	String[] orderBy;
	String[] groupBy;
	String[] resultFields;
	
	public String getQueryMapName() {
		return queryMapName;
	}

	public void setQueryMapName(String queryMapName) {
		this.queryMapName = queryMapName;
	}
	
	public String getQueryServiceName() {
		return queryServiceName;
	}
	
	public void setQueryServiceName(String serviceName) {
		this.queryServiceName = serviceName;
	}
	
	public int getQueryRecordStart() {
		return queryRecordStart;
	}

	public void setQueryRecordStart(int queryRecordStart) {
		this.queryRecordStart = queryRecordStart;
	}

	public int getExpectRecordCount() {
		return expectRecordCount;
	}

	public void setExpectRecordCount(int expectRecordCount) {
		this.expectRecordCount = expectRecordCount;
	}
	
    public void setQueryDistance(double queryDistance) {
        // Negative input is ignored, so a distance that has been set can't be set back to -1 here;
        // zero is accepted.
        if (queryDistance >= 0) {
            this.queryDistance = queryDistance;
        }
    }

    public double getQueryDistance() {
        return this.queryDistance;
    }
    
    public void setQueryGeomety(Geometry queryGeometry) {
        // Null is ignored, so a geometry set earlier stays in place.
        if (queryGeometry != null) {
            this.queryGeometry = queryGeometry;
        }
    }

    public Geometry getQueryGeomety() {
        return this.queryGeometry;
    }

    
    public QueryOption getQueryOption() {
        return queryOption;
    }

    
    public void setQueryOption(QueryOption queryOption) {
        this.queryOption = queryOption;
    }
    

    
    public String getQueryLayerName() {
        return queryLayerName;
    }

    
    public void setQueryLayerName(String layerName) {
        this.queryLayerName = layerName;
    }
    
    public void setQueryBounds(Rectangle2D bounds) {
        this.queryBounds = bounds;
    }

    
    public Rectangle2D getQueryBounds() {
        return this.queryBounds;
    }
    

    public SpatialQueryMode getSpatialQueryMode() {
        return this.spatialQueryMode;
    }

    
    public void setSpatialQueryMode(SpatialQueryMode value) {
        if (value == null)
            throw new java.lang.NullPointerException("value");

        this.spatialQueryMode = value;
    }


    
    public String getAttributeFilter() {
        return this.attributeFilter;
    }

    
    public void setAttributeFilter(String attributeFilter) {
        this.attributeFilter = attributeFilter;
    }
    
    public String[] getOrderBy() {
        return this.orderBy;
    }

    public void setOrderBy(String[] orderBy) {
        this.orderBy = orderBy;
    }

    public String[] getGroupBy() {
        return this.groupBy;
    }

    public void setGroupBy(String[] groupBy) {
        this.groupBy = groupBy;
    }

    public String[] getResultFields() {
        return this.resultFields;
    }

    public void setResultFields(String[] resultFields) {
        this.resultFields = resultFields;
    }
    
    
    public String toJson(){
    	 StringBuilder params = new StringBuilder();
         params.append("{");
        //构造查询参数
         params.append(" \"queryParameters\" :" + buildQueryParameters() + ",");
         // Bounds is written only when set; Rectangle2D.toJson supplies its JSON, which is
         // inserted without quotes.
         if (this.getQueryBounds() != null)
        	 params.append(" \"bounds\" :" + getQueryBounds().toJson() + ",");

         params.append(" \"spatialQueryMode\" :\"" + this.getSpatialQueryMode().toString() + "\",");
         // Distance is always written, last and with no trailing comma; an unset distance is
         // concatenated as -1.0.
         params.append(" \"distance\" :" + this.queryDistance);
         params.append("}");
         return params.toString();
    }
    
    private String buildQueryParameters() {
        StringBuilder params = new StringBuilder();
        params.append("{");
        try {
            // Parsing the built text back into a JSONObject lets the layer name be added as a key.
            // If parsing fails, the error is logged and queryParams is left out, but the other
            // keys are still written.
            JSONObject filterJsonObj = new JSONObject(buildFilterJson());
            //构造数组
            filterJsonObj.put("name",this.queryLayerName);

            params.append(" \"queryParams\" :[" + filterJsonObj.toString() + "],");
        } catch (JSONException e) {
            Log.e("QueryService", "转换查询参数时发生错误");
        }

        params.append(" \"expectCount\" :" + expectRecordCount + ",");
        // The resample count is fixed at 100 and can't be changed through this class.
        params.append(" \"resampleExpectCount\" :100,");
        params.append(" \"queryOption\" :\"" + this.queryOption.toString() + "\",");
        params.append(" \"startRecord\" :" +this.queryRecordStart);
        params.append("}");

        return params.toString();
    }
    
    private String buildFilterJson() {
        StringBuilder params = new StringBuilder();
        params.append("{");

        // attributeFilter is always written first, so the object is never an empty pair of braces.
        params.append(" \"attributeFilter\" : " + quote(this.getAttributeFilter()) + ",");

        String groups = "";
        String[] aGroupBy = this.getGroupBy();
        // Elements are joined with a comma after every one but the last, so the array [A, B]
        // becomes "A","B".
        if (aGroupBy != null && aGroupBy.length > 0) {
            for (int n = 0; n < aGroupBy.length; n++) {
                groups += (quote(aGroupBy[n]));
                if (n != aGroupBy.length - 1)
                    groups += (",");

            }
            params.append(" \"groupBy\" : [" + groups + "],");
        }

        String orders = "";
        String[] aOrderBy = this.getOrderBy();
        if (aOrderBy != null && aOrderBy.length > 0) {
            for (int n = 0; n < aOrderBy.length; n++) {
                orders += (quote(aOrderBy[n]));
                if (n != aOrderBy.length - 1)
                    orders += (",");

            }
            params.append(" \"orderBy\" : [" + orders + "],");
        }

        String fiedls = "";
        String[] aResultFileds = this.getResultFields();
        if (aResultFileds != null && aResultFileds.length > 0) {
            for (int n = 0; n < aResultFileds.length; n++) {
                fiedls += quote(aResultFileds[n]);
                if (n != aResultFileds.length - 1)
                    fiedls += ",";
            }

            // fields is the last possible key, so unlike groupBy and orderBy it is written without
            // a trailing comma.
            params.append(" \"fields\": [" + fiedls + "]");
        }

        // Removes the comma left by the last key written. For example, with filter SMID>0 and
        // orderBy [A,B] only, the text ends ["A","B"], before this step and ["A","B"] after it.
        if (params.toString().endsWith(","))
            params.deleteCharAt(params.length() - 1);

        params.append("}");

        return params.toString();
    }

    /**
     * Values are escaped as JSON strings, so quotes and backslashes are kept. A null value
     * becomes "null".
     */
    private String quote(String s) {
        return JSONObject.quote(String.valueOf(s));
    }

}
