package com.torrerio.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small working replacement of the content server: sessions opened by the sign-on ticket, and
 * each user's data items and services kept in the Store. Every path but the ticket and logout
 * wants a valid JSESSIONID and answers 401 without one.
 */
class Content {
    private static final Pattern MY_DATA = Pattern.compile("/web/mycontent/datas/(\\d+)(\\.json|/publishstatus\\.json|/publishstatus\\.rjson|/upload\\.json|/sharesetting\\.json)");
    private static final Pattern DOWNLOAD = Pattern.compile("/web/datas/(\\d+)/download");

    private final Store store;
    private final SecureRandom random = new SecureRandom();

    Content(Store store) {
        this.store = store;
    }

    void handle(Call call) throws IOException, JSONException {
        String path = call.path;
        if (path.equals("/shiro-cas")) {
            // The stub finds the ticket in the Store that SignOn fills and removes it on use, so
            // each ticket opens only one session. No request goes back to the sign-on host to
            // check it.
            Store.User user = store.tickets.remove(String.valueOf(call.query.get("ticket")));
            if (user == null) {
                call.send(401, "text/plain", "invalid ticket");
                return;
            }
            String id = Long.toHexString(random.nextLong()).toUpperCase();
            store.sessions.put(id, user);
            call.setSession(id);
            call.redirect(302, "http://" + StubServer.CONTENT_HOST + "/");
            return;
        }
        if (path.equals("/services/security/logout")) {
            for (String id : call.sessionIds())
                store.sessions.remove(id);
            call.redirect(301, "http://" + StubServer.CONTENT_HOST + "/");
            return;
        }
        Store.User user = null;
        for (String id : call.sessionIds()) {
            if (user == null)
                user = store.sessions.get(id);
        }
        if (user == null) {
            call.send(401, "application/json", "{\"succeed\":false,\"error\":{\"code\":401,\"errorMsg\":\"not logged in\"}}");
            return;
        }
        synchronized (store) {
            handle(call, user);
        }
    }

    private void handle(Call call, Store.User user) throws IOException, JSONException {
        String path = call.path;
        boolean get = "GET".equals(call.method);
        Matcher my = MY_DATA.matcher(path);
        Matcher download = DOWNLOAD.matcher(path);
        if (path.equals("/")) {
            call.page(user.nickname);
        } else if (path.equals("/web/users/online.rjson")) {
            call.json(new JSONObject().put("nickname", user.nickname).put("email", user.email).toString());
        } else if (path.equals("/web/mycontent/datas.json") && get) {
            List<Store.Data> mine = new ArrayList<Store.Data>();
            for (Store.Data data : store.datas) {
                if (data.owner == user)
                    mine.add(data);
            }
            call.json(page(call, sortedData(call, mine)));
        } else if (path.equals("/web/mycontent/datas.json")) {
            Store.Data data = new Store.Data();
            data.id = store.newId();
            data.owner = user;
            data.fileName = new JSONObject(call.bodyText()).getString("fileName");
            data.lastModifiedTime = new Date().getTime();
            store.datas.add(data);
            call.json("{\"succeed\":true,\"id\":\"" + data.id + "\"}");
        } else if (path.equals("/web/datas.json")) {
            call.json(page(call, sortedData(call, visible(call, user))));
        } else if (path.equals("/web/mycontent/services.json")) {
            List<JSONObject> services = new ArrayList<JSONObject>();
            for (Store.Service service : services(user))
                services.add(json(service));
            call.json(page(call, services));
        } else if (path.equals("/web/services/sharesetting.json")) {
            JSONObject body = new JSONObject(call.bodyText());
            JSONArray ids = body.getJSONArray("ids");
            List<Store.Service> mine = services(user);
            List<Store.Service> chosen = new ArrayList<Store.Service>();
            for (int i = 0; i < ids.length(); i++) {
                for (Store.Service service : mine) {
                    if (service.id == ids.getLong(i))
                        chosen.add(service);
                }
            }
            boolean all = chosen.size() == ids.length();
            for (Store.Service service : all ? chosen : new ArrayList<Store.Service>())
                service.entities = body.getJSONArray("entities");
            succeed(call, all);
        } else if (my.matches()) {
            Store.Data data = find(Long.parseLong(my.group(1)), user);
            myData(call, data, my.group(2));
        } else if (download.matches() && get) {
            Store.Data data = find(Long.parseLong(download.group(1)), null);
            // The stub only checks whether the item is the user's own or has a GUEST entry in its
            // share list. Any other share entry gives 404 here.
            if (data == null || data.bytes == null || !(data.owner == user || shared(data.entities))) {
                call.send(404, "application/json", "{\"succeed\":false}");
                return;
            }
            call.send(200, "application/octet-stream", data.bytes);
        } else {
            call.send(404, "text/plain", "no such path");
        }
    }

    /** The paths under web/mycontent/datas/{id}: data is null where the id isn't the user's. */
    private void myData(Call call, Store.Data data, String suffix) throws IOException, JSONException {
        String method = call.method;
        if (suffix.equals("/upload.json") || (suffix.equals(".json") && "GET".equals(method))) {
            if (data == null) {
                call.send(404, "application/json", "{\"succeed\":false}");
            } else if (suffix.equals(".json")) {
                call.json(json(data).toString());
            } else {
                data.bytes = call.body;
                data.size = call.body.length;
                data.lastModifiedTime = new Date().getTime();
                succeed(call, true);
            }
            return;
        }
        if (data == null) {
            succeed(call, false);
        } else if (suffix.equals(".json") && "DELETE".equals(method)) {
            succeed(call, store.datas.remove(data));
        } else if (suffix.equals("/sharesetting.json")) {
            // The stub keeps the posted array exactly as sent. Later checks in this class only
            // look for the quoted string "GUEST" in it.
            data.entities = new JSONArray(call.bodyText());
            succeed(call, true);
        } else if (suffix.equals("/publishstatus.rjson")) {
            succeed(call, service(data, call.query.get("serviceType")) != null);
        } else if (call.bodyText().trim().equals("true")) {
            String type = call.query.get("serviceType");
            if (service(data, type) == null) {
                Store.Service service = new Store.Service();
                service.id = store.newId();
                service.type = type;
                service.data = data;
                service.updateTime = new Date().getTime();
                data.services.add(service);
            }
            succeed(call, true);
        } else {
            Store.Service service = null;
            for (Store.Service s : data.services) {
                if (String.valueOf(s.id).equals(call.query.get("dataServiceId")))
                    service = s;
            }
            succeed(call, data.services.remove(service));
        }
    }

    private static void succeed(Call call, boolean succeed) throws IOException {
        call.json("{\"succeed\":" + succeed + "}");
    }

    private Store.Data find(long id, Store.User owner) {
        for (Store.Data data : store.datas) {
            if (data.id == id && (owner == null || data.owner == owner))
                return data;
        }
        return null;
    }

    private static Store.Service service(Store.Data data, String type) {
        for (Store.Service service : data.services) {
            if (service.type.equals(type))
                return service;
        }
        return null;
    }

    /** The user's services, newest first. */
    private List<Store.Service> services(Store.User user) {
        List<Store.Service> services = new ArrayList<Store.Service>();
        for (Store.Data data : store.datas) {
            if (data.owner == user)
                services.addAll(data.services);
        }
        Collections.sort(services, new Comparator<Store.Service>() {
            @Override
            public int compare(Store.Service a, Store.Service b) {
                return a.updateTime != b.updateTime ? Long.compare(b.updateTime, a.updateTime) : Long.compare(b.id, a.id);
            }
        });
        return services;
    }

    /** Data that the user may see: own, or shared with GUEST; filtered by isNotInDir or dirIds. */
    private List<Store.Data> visible(Call call, Store.User user) throws JSONException {
        JSONArray dirIds = call.query.containsKey("dirIds") ? new JSONArray(call.query.get("dirIds")) : null;
        boolean notInDir = "true".equals(call.query.get("isNotInDir"));
        List<Store.Data> list = new ArrayList<Store.Data>();
        for (Store.Data data : store.datas) {
            if (data.owner != user && !shared(data.entities))
                continue;
            if (notInDir && data.dirId != null)
                continue;
            if (dirIds != null && (data.dirId == null || !dirIds.toString().contains("\"" + data.dirId + "\"")))
                continue;
            list.add(data);
        }
        return list;
    }

    private static boolean shared(JSONArray entities) {
        return entities.toString().contains("\"GUEST\"");
    }

    /** Data items by last change, as orderType says (DESC unless ASC). */
    private static List<JSONObject> sortedData(Call call, List<Store.Data> list) throws JSONException {
        final int sign = "ASC".equals(call.query.get("orderType")) ? 1 : -1;
        Collections.sort(list, new Comparator<Store.Data>() {
            @Override
            public int compare(Store.Data a, Store.Data b) {
                int c = Long.compare(a.lastModifiedTime, b.lastModifiedTime);
                return sign * (c != 0 ? c : Long.compare(a.id, b.id));
            }
        });
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Store.Data data : list)
            items.add(json(data));
        return items;
    }

    /** One page of the list, as currentPage and pageSize (10 unless given) say. */
    private static String page(Call call, List<JSONObject> items) throws JSONException {
        long currentPage = call.query.containsKey("currentPage") ? Long.parseLong(call.query.get("currentPage")) : 1;
        long pageSize = call.query.containsKey("pageSize") ? Long.parseLong(call.query.get("pageSize")) : 10;
        long total = items.size();
        JSONArray content = new JSONArray();
        for (long i = (currentPage - 1) * pageSize; i >= 0 && i < Math.min(total, currentPage * pageSize); i++)
            content.put(items.get((int) i));
        return new JSONObject().put("content", content).put("currentPage", currentPage).put("pageSize", pageSize)
                .put("total", total).put("totalPage", (total + pageSize - 1) / pageSize).toString();
    }

    private static JSONObject json(Store.Data data) throws JSONException {
        JSONArray services = new JSONArray();
        for (Store.Service service : data.services)
            services.put(new JSONObject().put("serviceType", service.type).put("serviceID", service.id).put("dataID", data.id));
        return new JSONObject().put("id", data.id).put("fileName", data.fileName).put("size", data.size)
                .put("lastModifiedTime", data.lastModifiedTime).put("userName", data.owner.nickname)
                .put("dirId", data.dirId).put("authorizeSetting", data.entities).put("dataItemServices", services);
    }

    private static JSONObject json(Store.Service service) throws JSONException {
        String name = service.data.fileName.replaceFirst("\\.zip$", "");
        return new JSONObject().put("id", service.id).put("type", service.type).put("resTitle", name)
                .put("updateTime", service.updateTime).put("dataID", service.data.id).put("authorizeSetting", service.entities);
    }
}
