package com.torrerio.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stub server's in-memory store, shared by both hosts: users, data items, their services and
 * the content host's sessions. It starts from seed.json.
 */
class Store {
    /**
     * This is the only share entry that the stub's Content recognises. Seed items flagged shared
     * get it, and every other item starts with an empty share list.
     */
    static final String GUEST = "[{\"entityType\":\"USER\",\"entityName\":\"GUEST\",\"permissionType\":\"READ\"}]";

    static class User {
        String email, nickname, phone, password;
    }

    static class Data {
        long id;
        User owner;
        String fileName;
        long size;
        long lastModifiedTime;
        Long dirId;
        JSONArray entities = new JSONArray();
        List<Service> services = new ArrayList<Service>();
        byte[] bytes;
    }

    static class Service {
        long id;
        String type;
        Data data;
        long updateTime;
        JSONArray entities = new JSONArray();
    }

    final List<User> users = new ArrayList<User>();
    final List<Data> datas = new ArrayList<Data>();
    /** content session id to its user */
    final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    /** sign-on ticket to its user, good for one session */
    final Map<String, User> tickets = new ConcurrentHashMap<String, User>();
    private long nextId = 1000;

    Store() {
        try {
            // The stub reads its users and items from the classpath resource at construction. A
            // missing or malformed seed fails the constructor with IllegalStateException.
            JSONObject seed = new JSONObject(new String(Call.readAll(Store.class.getResourceAsStream("/seed.json")), "UTF-8"));
            JSONArray arr = seed.getJSONArray("users");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                addUser(o.getString("email"), o.getString("nickname"), o.getString("phone"), o.getString("password"));
            }
            arr = seed.getJSONArray("datas");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Data data = new Data();
                data.id = o.getLong("id");
                data.owner = user(o.getString("owner"));
                data.fileName = o.getString("fileName");
                data.size = o.getLong("size");
                data.lastModifiedTime = o.getLong("lastModifiedTime");
                data.dirId = o.has("dirId") ? o.getLong("dirId") : null;
                if (o.optBoolean("shared"))
                    data.entities = new JSONArray(GUEST);
                JSONArray services = o.optJSONArray("services");
                for (int j = 0; services != null && j < services.length(); j++) {
                    JSONObject s = services.getJSONObject(j);
                    Service service = new Service();
                    service.id = s.getLong("id");
                    service.type = s.getString("type");
                    service.data = data;
                    service.updateTime = data.lastModifiedTime;
                    if (s.optBoolean("shared"))
                        service.entities = new JSONArray(GUEST);
                    data.services.add(service);
                }
                datas.add(data);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    synchronized User addUser(String email, String nickname, String phone, String password) {
        User user = new User();
        user.email = email;
        user.nickname = nickname;
        user.phone = phone;
        user.password = password;
        users.add(user);
        return user;
    }

    /** The user whose e-mail, nickname or phone this is. */
    synchronized User user(String name) {
        for (User user : users) {
            if (name != null && (name.equals(user.email) || name.equals(user.nickname) || name.equals(user.phone)))
                return user;
        }
        return null;
    }

    synchronized long newId() {
        return ++nextId;
    }
}
