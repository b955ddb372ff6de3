/*
 * Stand-in for the game's account and payment server, which is not part of the SDK: a small HTTP
 * server on the host and port of the settings' serverUrl, with its users in memory. It checks each
 * request's sign with the game's app key, issues HMAC-signed tokens and accepts payment reports
 * only with a token it issued. The tests and the example start it; the SDK never does.
 */
package com.valvinex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
    private record User(long id, String password) {
    }

    private final HttpServer server;
    private final int appId;
    private final String appKey;
    private final byte[] tokenKey = new byte[32];
    private final Map<String, User> users = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    public GameServer(String serverUrl, int appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        new SecureRandom().nextBytes(tokenKey);
        URI uri = URI.create(serverUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a user as POST /api/user does, and returns its id. */
    public synchronized long addUser(String name, String password) {
        User user = new User(users.size() + 1, password);
        users.put(name, user);
        return user.id();
    }

    /** How many requests have arrived. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int code;
        JSONObject reply = new JSONObject();
        try {
            code = answer(exchange, reply);
        } catch (JSONException | RuntimeException | GeneralSecurityException e) {
            code = 400;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized int answer(HttpExchange exchange, JSONObject reply) throws IOException, JSONException, GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/api/user/pwd")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String name = query.get("username");
            if (!signed(query.get("sign"), Integer.parseInt(query.get("appId")), name)) {
                return 403;
            }
            return users.containsKey(name) ? 200 : 404;
        }
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/api/pay/google")) {
            if (auth == null || !auth.startsWith("Bearer ") || !issued(auth.substring(7))) {
                return 401;
            }
            JSONObject purchase = new JSONObject(new String(Base64.getDecoder().decode(body.getString("googleOriginalJson")), StandardCharsets.UTF_8));
            reply.put("sku", purchase.getString("productId"));
            reply.put("order", purchase.getString("orderId"));
            return 200;
        }
        String[] credentials = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
        String name = credentials[0];
        int type = body.getInt("type");
        if (path.equals("/api/user")) {
            if (!signed(body.getString("sign"), body.getInt("appId"), type, body.getString("email"))) {
                return 403;
            }
            if (users.containsKey(name)) {
                return 409;
            }
            addUser(name, credentials[1]);
            return 201;
        }
        if (!path.equals("/api/user/token")) {
            return 404;
        }
        if (!signed(body.getString("sign"), body.getInt("appId"), type)) {
            return 403;
        }
        User user = users.get(name);
        if (user == null) {
            return 404;
        }
        if (!user.password().equals(credentials[1])) {
            return 401;
        }
        long expiresIn = 7 * 24 * 3600;
        JSONObject claims = new JSONObject();
        claims.put("userId", user.id());
        claims.put("username", name);
        claims.put("appId", appId);
        claims.put("loginType", type);
        claims.put("exp", System.currentTimeMillis() / 1000 + expiresIn);
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString());
        reply.put("access_token", unsigned + "." + hmac(unsigned));
        reply.put("expires_in", expiresIn);
        return 200;
    }

    /** The sign is the md5 of the game's app id, the given values and its app key, joined. */
    private boolean signed(String sign, int requestAppId, Object... values) throws GeneralSecurityException {
        StringBuilder text = new StringBuilder().append(appId);
        for (Object value : values) {
            text.append(value);
        }
        text.append(appKey);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return requestAppId == appId && String.format("%032x", new BigInteger(1, md5)).equals(sign);
    }

    private boolean issued(String token) throws GeneralSecurityException {
        int end = token.lastIndexOf('.');
        return end > 0 && hmac(token.substring(0, end)).equals(token.substring(end + 1));
    }

    private String hmac(String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
