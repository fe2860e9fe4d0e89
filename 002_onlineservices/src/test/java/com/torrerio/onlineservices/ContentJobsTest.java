/*
 * Tests OnlineService's content calls against the stub server, logged in as one stub account. The
 * tests cover listing the user's own data and services, listing other users' shared items,
 * publishing and deleting services, deleting data, changing visibility, calls made at the same
 * time, and calls without a session. Results arrive as JSON text in Outcome.result. content takes
 * the "content" array, and values collects one key from each item, so lists can be compared by
 * file name, id or title.
 */
package com.torrerio.onlineservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrerio.utils.EnumServiceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ContentJobsTest extends StubTestBase {

    @Before
    public void loginAlice() throws Exception {
        assertEquals("loginSuccess", login("alice", "alice-pass").result);
    }

    static JSONArray content(Outcome outcome) throws Exception {
        return new JSONObject((String) outcome.result).getJSONArray("content");
    }

    /**
     * optString gives "" for a missing key, so an item without the key adds an empty string
     * instead of failing the test.
     */
    static List<String> values(JSONArray items, String key) throws Exception {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++)
            values.add(items.getJSONObject(i).optString(key));
        return values;
    }

    static JSONArray myData() throws Exception {
        // Page 1 with size 100 is treated as the whole list for the stub's small data set.
        return content(call(o -> OnlineService.getDataList(1, 100, o)));
    }

    static JSONArray myServices() throws Exception {
        return content(call(o -> OnlineService.getServiceList(1, 100, o)));
    }

    @Test
    public void getDataListGivesTheUsersItemsNewestFirstAndThePage() throws Exception {
        JSONArray all = myData();
        assertTrue(values(all, "fileName").contains("roads.zip"));
        assertFalse(values(all, "fileName").contains("schools.zip"));
        // Every item must belong to the logged-in user, and lastModifiedTime must not rise down
        // the list, so the newest comes first. Equal times pass.
        for (int i = 0; i < all.length(); i++) {
            assertEquals("alice", all.getJSONObject(i).getString("userName"));
            if (i > 0)
                assertTrue(all.getJSONObject(i - 1).getLong("lastModifiedTime") >= all.getJSONObject(i).getLong("lastModifiedTime"));
        }
        // Page 2 with size 1 must hold the second item of the full list, which shows that pages
        // count from 1 and slice the same order.
        JSONArray second = content(call(o -> OnlineService.getDataList(2, 1, o)));
        assertEquals(1, second.length());
        assertEquals(all.getJSONObject(1).getString("id"), second.getJSONObject(0).getString("id"));
    }

    @Test
    public void allUserListsShowSharedDataOfOthersByDirectory() throws Exception {
        // The all-users list takes only a page number. It must show the user's own item and
        // another user's shared item, but neither a private item nor the symbol library, which has
        // its own call.
        List<String> data = values(content(call(o -> OnlineService.getAllUserDataList(1, o))), "fileName");
        assertTrue(data.contains("roads.zip"));
        assertTrue(data.contains("schools.zip"));
        assertFalse(data.contains("private.zip"));
        assertFalse(data.contains("symbols.zip"));

        List<String> symbols = values(content(call(o -> OnlineService.getAllUserSymbolyLibList(1, o))), "fileName");
        assertEquals("[symbols.zip]", symbols.toString());
    }

    @Test
    public void getServiceListPagesTheUsersServices() throws Exception {
        JSONArray all = myServices();
        assertTrue(values(all, "id").contains("202"));
        // Size 2 caps the page. Page 99 is past the last page, and the server's error text comes
        // through as the error.
        assertEquals(2, content(call(o -> OnlineService.getServiceList(1, 2, o))).length());
        assertEquals("传入的页数大于总的页数,请传入一个适当的页数", call(o -> OnlineService.getServiceList(99, 10, o)).error);
    }

    @Test
    public void callsMadeAtOnceEachGetTheirResult() throws Exception {
        // All eight calls start before any result is awaited, so each Outcome must receive its own
        // answer while the requests overlap.
        List<Outcome> outcomes = new ArrayList<Outcome>();
        for (int i = 0; i < 4; i++) {
            Outcome data = new Outcome(), services = new Outcome();
            OnlineService.getDataList(1, 100, data);
            OnlineService.getServiceList(1, 100, services);
            outcomes.add(data);
            outcomes.add(services);
        }
        for (Outcome outcome : outcomes)
            assertNull(outcome.await().error);
    }

    @Test
    public void publishServiceThenDeleteIt() throws Exception {
        // Publishing works from a data name. "nothing" has no data to parse, and an empty name is
        // refused with its own message.
        assertEquals("发布成功", call(o -> OnlineService.publishService("rivers", EnumServiceType.RESTMAP, o)).result);
        assertTrue(values(myServices(), "resTitle").contains("rivers"));
        assertEquals("解析数据失败", call(o -> OnlineService.publishService("nothing", EnumServiceType.RESTMAP, o)).error);
        assertEquals("数据名称不能为空", call(o -> OnlineService.publishService("", EnumServiceType.RESTMAP, o)).error);

        // A second delete of the same service must fail with the file-name message, which shows
        // the first delete removed it.
        assertEquals("删除成功", call(o -> OnlineService.deleteService("rivers", EnumServiceType.RESTMAP, o)).result);
        assertFalse(values(myServices(), "resTitle").contains("rivers"));
        assertEquals("请输入正确的文件名", call(o -> OnlineService.deleteService("rivers", EnumServiceType.RESTMAP, o)).error);
    }

    @Test
    public void deleteDataRemovesTheItem() throws Exception {
        // deleteData takes the name without ".zip", while the list shows the stored file name with
        // it.
        assertEquals("删除成功", call(o -> OnlineService.deleteData("lakes", o)).result);
        assertFalse(values(myData(), "fileName").contains("lakes.zip"));
    }

    @Test
    public void changeServiceVisiblitySetsItsShareEntities() throws Exception {
        // Making a service public adds a GUEST entry to its authorizeSetting array, and making it
        // private empties the array. An unknown id gives an error.
        assertEquals("改变数据状态成功", call(o -> OnlineService.changeServiceVisiblity("203", true, o)).result);
        assertTrue(shareOf("203").contains("GUEST"));
        assertEquals("改变数据状态成功", call(o -> OnlineService.changeServiceVisiblity("203", false, o)).result);
        assertEquals("[]", shareOf("203"));
        assertEquals("请传入正确的服务id", call(o -> OnlineService.changeServiceVisiblity("999", true, o)).error);
    }

    /**
     * Finds the service by id in the full list and returns its authorizeSetting array as text. An
     * id that is not listed gives index -1, and getJSONObject then throws.
     */
    private static String shareOf(String serviceId) throws Exception {
        JSONArray services = myServices();
        return services.getJSONObject(values(services, "id").indexOf(serviceId)).getJSONArray("authorizeSetting").toString();
    }

    @Test
    public void changeDataVisiblityShowsTheItemToOthers() throws Exception {
        assertEquals("改变数据状态成功", call(o -> OnlineService.changeDataVisiblity("102", true, o)).result);
        // Visibility is checked from a second account, whose all-users list must show the item
        // only while it is public.
        login("bob", "bob-pass");
        assertTrue(values(content(call(o -> OnlineService.getAllUserDataList(1, o))), "fileName").contains("rivers.zip"));

        // The owner has to log back in before the item can be hidden again.
        login("alice", "alice-pass");
        assertEquals("改变数据状态成功", call(o -> OnlineService.changeDataVisiblity("102", false, o)).result);
        login("bob", "bob-pass");
        assertFalse(values(content(call(o -> OnlineService.getAllUserDataList(1, o))), "fileName").contains("rivers.zip"));
    }

    @Test
    public void callsWithoutASessionEndInTheErrorCode() throws Exception {
        // With the stored key cleared, each call must end in a 401 error. The test pins each
        // call's exact wording, which differs between them.
        OnlineService.mSharedPreferences.edit().putString("onlineSecretKey", "").commit();
        assertEquals("error Code401", call(o -> OnlineService.getDataList(1, 10, o)).error);
        assertEquals("error Code:401", call(o -> OnlineService.getServiceList(1, 10, o)).error);
        assertEquals("error Code:401", call(o -> OnlineService.changeDataVisiblity("102", true, o)).error);
    }
}
