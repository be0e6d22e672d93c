/*
 * Stand-in for the push server behind PushRegistrar's endpoint, on loopback. It takes the form
 * POSTs PushRegistrar sends (user, pass, action register / unregister / decline, token and
 * platform or call_id, app_version), checks user and password against the accounts it is given,
 * keeps each user's registered tokens and records declines. It answers {"ok":true}; 403
 * {"error":"auth"} for a wrong password; {"ok":false,"error":"off"} for an account with push
 * switched off; 429 {"error":"too many tries"} after TRY_LIMIT wrong passwords; 500 on its own
 * fault.
 */
package com.beldevio.phone.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PushServer {
    static final int TRY_LIMIT = 5;

    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> off = new LinkedHashSet<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final List<String> declines = new ArrayList<>();
    private HttpServer server;

    /** Accounts as "user:password" or "user:password:off" (push switched off), comma separated. */
    public PushServer(String accounts) {
        for (String account : accounts.split(",")) {
            String[] parts = account.trim().split(":");
            if (parts.length < 2) continue;
            passwords.put(parts[0], parts[1]);
            if (parts.length > 2 && "off".equals(parts[2])) off.add(parts[0]);
        }
    }

    /** Listens on loopback, on the given port or (0) a free one. */
    public PushServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The endpoint to point PushRegistrar at. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/push.php";
    }

    public synchronized Set<String> tokens(String user) {
        return new LinkedHashSet<>(tokens.getOrDefault(user, new LinkedHashSet<>()));
    }

    /** The declines received, as "user:call_id". */
    public synchronized List<String> declines() {
        return new ArrayList<>(declines);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            Map<String, String> form = form(exchange.getRequestBody());
            synchronized (this) {
                String user = form.getOrDefault("user", "");
                String password = passwords.get(user);
                int failed = failures.getOrDefault(user, 0);
                if (failed >= TRY_LIMIT) {
                    code = 429;
                    body = "{\"error\":\"too many tries\"}";
                } else if (password == null || !password.equals(form.get("pass"))) {
                    failures.put(user, failed + 1);
                    code = 403;
                    body = "{\"error\":\"auth\"}";
                } else if (off.contains(user)) {
                    code = 200;
                    body = "{\"ok\":false,\"error\":\"off\"}";
                } else {
                    failures.remove(user);
                    code = act(user, form);
                    body = code == 200 ? "{\"ok\":true}" : "{\"error\":\"request\"}";
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            body = "{\"error\":\"server\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int act(String user, Map<String, String> form) {
        String token = form.getOrDefault("token", "");
        switch (form.getOrDefault("action", "")) {
            case "register":
                if (token.isEmpty()) return 400;
                tokens.computeIfAbsent(user, u -> new LinkedHashSet<>()).add(token);
                return 200;
            case "unregister":
                tokens.getOrDefault(user, new LinkedHashSet<>()).remove(token);
                return 200;
            case "decline":
                if (form.getOrDefault("call_id", "").isEmpty()) return 400;
                declines.add(user + ":" + form.get("call_id"));
                return 200;
            default:
                return 400;
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
