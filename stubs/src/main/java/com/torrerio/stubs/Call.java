/*
 * The stub does not validate responses, so an empty byte array is sent as length -1, which
 * HttpExchange takes as "no body". A length of 0 would instead start a chunked body of any length.
 */
package com.torrerio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the stub server and the means to answer it.
 */
class Call {
    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, String> query;
    final byte[] body;
    private Map<String, String> form;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.query = decode(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    String bodyText() throws IOException {
        return new String(body, "UTF-8");
    }

    /** A form field of the body, else a query parameter. */
    String param(String name) throws IOException {
        if (form == null)
            form = decode(bodyText());
        return form.containsKey(name) ? form.get(name) : query.get(name);
    }

    /** The JSESSIONID values of the request's cookies, in the order sent. */
    List<String> sessionIds() {
        List<String> ids = new ArrayList<String>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null)
            return ids;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID"))
                    ids.add(kv[1]);
            }
        }
        return ids;
    }

    void setSession(String id) {
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
    }

    void redirect(int status, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(status, -1);
    }

    void send(int status, String contentType, String text) throws IOException {
        send(status, contentType + ";charset=UTF-8", text.getBytes("UTF-8"));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** An HTML page with the given message and hidden inputs (name, value, name, value...). */
    void page(String message, String... inputs) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><p>" + message + "</p><form method=\"post\">");
        for (int i = 0; i < inputs.length; i += 2)
            html.append("<input type=\"hidden\" name=\"").append(inputs[i]).append("\" value=\"").append(inputs[i + 1]).append("\">");
        send(200, "text/html", html.append("</form></body></html>").toString());
    }

    void json(String json) throws IOException {
        send(200, "application/json", json);
    }

    static Map<String, String> decode(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }
}
