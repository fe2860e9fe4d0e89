package com.torrerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stub server for tests and the example: stands in for the sign-on server and replaces the
 * content server that OnlineService talks to. It listens on 127.0.0.1 port 443 (TLS, with the
 * self-signed certificate stub.p12 for both host names) and port 80, and tells the two hosts
 * apart by the Host header. Ports below 1024 need root.
 */
public class StubServer implements HttpHandler {
    static final String SIGN_ON_HOST = "sso.torrerio.com";
    static final String CONTENT_HOST = "www.supermapol.com";

    /** What the real servers would send by SMS or mail, and the picture's codes: "kind recipient code". */
    public static final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());

    private static StubServer running;

    private final Store store = new Store();
    private final SignOn signOn = new SignOn(store);
    private final Content content = new Content(store);

    /** Starts the stub once; later calls give the running one. */
    public static synchronized StubServer start() throws Exception {
        if (running != null)
            return running;
        StubServer stub = new StubServer();
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{plain, tls}) {
            server.createContext("/", stub);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        running = stub;
        return stub;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1:80 and :443 for " + SIGN_ON_HOST + " and " + CONTENT_HOST);
    }

    /** The last code in the outbox for this kind and recipient ("sms 13800000000", "verifycode", ...). */
    public static String lastCode(String kindAndRecipient) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                String line = outbox.get(i);
                if (line.startsWith(kindAndRecipient + " "))
                    return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return null;
    }

    static void send(String kind, String recipient, String code) {
        String line = recipient == null ? kind + " " + code : kind + " " + recipient + " " + code;
        System.out.println("[stub outbox] " + line);
        outbox.add(line);
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = StubServer.class.getResourceAsStream("/stub.p12");
        keyStore.load(in, pass);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            if (SIGN_ON_HOST.equals(host))
                signOn.handle(call);
            else if (CONTENT_HOST.equals(host))
                content.handle(call);
            else
                call.send(404, "text/plain", "unknown host " + host);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }
}
