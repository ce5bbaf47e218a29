// Stand-in for the control server, which can't be had here: a plain in-memory HTTPS server on
// 127.0.0.1 (ephemeral port, its own self-signed certificate made with the JDK's keytool) serving
// the endpoints that data/ControlAPI, GuardStore, MainActivity and data/Usage call, in the shapes
// they read. One account; its state is public so a test can set and read it. Replies are made one
// at a time under this object's lock, so a test holding it holds every reply. It serves no signed
// domain-health: runs begin behind the entrance check (ControlHarness).
package com.evlebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlServer implements AutoCloseable {
    /** The origin the app is pointed at: a contract host (EntranceTrust.contractHost), default port. */
    public static final String HOST = "5ca1ab1e5ca1ab1e5ca1.xyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    public volatile String email, password;
    /** Profile entries as ControlAPI.parseNodes reads them: link, groupId, groupName, kind, ... */
    public final JSONArray nodes = new JSONArray();
    public volatile byte[] geosite = {}, geoip = {};
    public volatile String balance = "0.00", todayBytes = "0", freeUsedBytes = "0", freeLimitBytes = "0";
    /** Usage items (item(...)), paged by pageSize; rewards also go out as page 1's rewardHistory. */
    public final List<JSONObject> rewards = new CopyOnWriteArrayList<>(), packages = new CopyOnWriteArrayList<>(), dedicated = new CopyOnWriteArrayList<>();
    /** Notifications: id, title, createdAt, content, readAt (null until PATCHed). */
    public final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
    public final List<JSONObject> tickets = new CopyOnWriteArrayList<>();
    public volatile int pageSize = 10;
    /** Live session cookies; a test may add other devices' sessions. */
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** The last code sent per send action (SEND_PASSWORD_CODE, SEND_CURRENT_EMAIL_CODE, SEND_NEW_EMAIL_CODE). */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** "METHOD path?query" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile boolean disabled, rateLimited;
    /** Stores the next ticket but answers 502, as a reply lost on the way. */
    public volatile boolean loseTicketReply;
    public final X509Certificate certificate;
    private final HttpsServer server;
    private final String profileToken = token();
    private volatile String newEmail;
    private volatile Instant emailConfirmedUntil = Instant.MIN;

    public ControlServer(String email, String password) throws Exception {
        this.email = email; this.password = password;
        File store = File.createTempFile("control", ".p12"); store.delete();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "control", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "30", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",ip:127.0.0.1", "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(store)) { keys.load(input, "stand-in".toCharArray()); }
            certificate = (X509Certificate) keys.getCertificate("control");
            KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
            managers.init(keys, "stand-in".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } finally { Files.deleteIfExists(store.toPath()); }
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    @Override public void close() { server.stop(0); }

    /** A usage item as data/Usage reads it: byte counts as digit strings, no expiry. */
    public static JSONObject item(String id, String name, String category, long totalBytes, long usedBytes, String createdAt, boolean standard) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("category", category).put("totalBytes", String.valueOf(totalBytes)).put("usedBytes", String.valueOf(usedBytes))
                .put("remainingBytes", String.valueOf(totalBytes - usedBytes)).put("expiresAt", JSONObject.NULL).put("createdAt", createdAt == null ? JSONObject.NULL : createdAt).put("standard", standard);
    }

    private static String token() { byte[] raw = new byte[24]; RANDOM.nextBytes(raw); return Base64.getUrlEncoder().withoutPadding().encodeToString(raw); }
    private static String code() { return String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000)); }
    private static boolean validEmail(String value) { return value.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"); }

    private synchronized void handle(HttpExchange x) throws java.io.IOException {
        try (x) {
            // ControlHarness sends PATCH as POST with this header: the JDK's HttpURLConnection refuses PATCH.
            String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null && x.getRequestMethod().equals("POST") ? override : x.getRequestMethod(), path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            int page = query != null && query.matches("page=[0-9]{1,6}") ? Integer.parseInt(query.substring(5)) : 1;
            if (path.startsWith("/sub/geo/") && method.equals("GET")) {
                byte[] value = path.equals("/sub/geo/geosite.dat") ? geosite : path.equals("/sub/geo/geoip.dat") ? geoip : null;
                if (value == null) fail(x, 404, "NOT_FOUND"); else send(x, 200, "application/octet-stream", value);
            } else if (path.equals("/api/client/v1/profile/" + profileToken) && method.equals("GET")) {
                send(x, 200, "application/json", new JSONObject().put("nodes", nodes).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/auth/account") && method.equals("POST")) {
                login(x, in);
            } else if (!path.startsWith("/api/")) {
                fail(x, 404, "NOT_FOUND");
            } else {
                String session = null;
                for (String line : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
                    for (String item : line.split(";")) if (item.trim().startsWith("evlebex_customer_session=")) session = item.trim().substring(25);
                if (session == null || !sessions.contains(session)) { fail(x, 401, "UNAUTHORIZED"); return; }
                route(x, method + " " + path, in, page, session);
            }
        } catch (Exception e) {
            fail(x, 500, "INTERNAL_ERROR");
        }
    }

    /** Validation as ControlAPI.loginValidationCode reads it, then 403/429 and 401 for wrong credentials. */
    private void login(HttpExchange x, JSONObject in) throws Exception {
        String address = in.optString("email"), secret = in.optString("password");
        JSONObject fields = new JSONObject();
        if (address.length() > 200) fields.put("email", new JSONArray().put("电子邮箱最多 200 个字符"));
        else if (!validEmail(address)) fields.put("email", new JSONArray().put("请输入有效的电子邮箱"));
        String weak = passwordError(secret);
        if (weak != null) fields.put("password", new JSONArray().put(weak));
        if (fields.length() > 0) { validation(x, fields); return; }
        if (rateLimited) { fail(x, 429, "RATE_LIMITED"); return; }
        if (!address.equalsIgnoreCase(email) || !secret.equals(password)) { fail(x, 401, "INVALID_CREDENTIALS"); return; }
        if (disabled) { fail(x, 403, "ACCOUNT_DISABLED"); return; }
        String session = token();
        sessions.add(session);
        x.getResponseHeaders().add("Set-Cookie", "evlebex_customer_session=" + session + "; Path=/; Secure; HttpOnly; SameSite=Lax");
        ok(x, new JSONObject().put("email", email));
    }

    private static String passwordError(String value) {
        int length = value.codePointCount(0, value.length());
        return length < 8 ? "密码至少 8 位" : length > 128 ? "密码最多 128 位" : !value.matches("(?s).*[A-Za-z].*") || !value.matches("(?s).*[0-9].*") ? "密码必须同时包含字母和数字" : null;
    }

    private void route(HttpExchange x, String call, JSONObject in, int page, String session) throws Exception {
        switch (call) {
            case "POST /api/auth/logout" -> { sessions.remove(session); ok(x, JSONObject.NULL); }
            case "GET /api/client/v1/bootstrap" -> ok(x, new JSONObject().put("apiVersion", 1)
                    .put("subscription", new JSONObject().put("id", "sub-1").put("status", "ACTIVE").put("managed", true).put("profileUrl", "https://" + HOST + "/api/client/v1/profile/" + profileToken))
                    .put("account", new JSONObject().put("email", email).put("serviceBalanceCny", balance))
                    .put("todayTraffic", new JSONObject().put("usedBytes", todayBytes))
                    .put("freeTraffic", new JSONObject().put("usedBytes", freeUsedBytes).put("limitBytes", freeLimitBytes)
                            .put("remainingBytes", new BigInteger(freeLimitBytes).subtract(new BigInteger(freeUsedBytes)).max(BigInteger.ZERO).toString())));
            case "GET /api/client/v1/usage" -> {
                JSONObject data = new JSONObject().put("page", page).put("rewards", slice(rewards, page)).put("packages", slice(packages, page)).put("dedicated", slice(dedicated, page))
                        .put("hasMore", page * pageSize < Math.max(rewards.size(), Math.max(packages.size(), dedicated.size())));
                if (page == 1) data.put("rewardHistory", new JSONArray(rewards));
                ok(x, data);
            }
            case "GET /api/user/notifications" -> {
                JSONArray items = new JSONArray(), shown = slice(notifications, page);
                for (int i = 0; i < shown.length(); i++) {
                    JSONObject item = shown.getJSONObject(i);
                    items.put(new JSONObject().put("id", item.get("id")).put("title", item.get("title")).put("createdAt", item.get("createdAt")).put("readAt", item.opt("readAt")));
                }
                ok(x, new JSONObject().put("page", page).put("hasMore", page * pageSize < notifications.size()).put("items", items));
            }
            case "PATCH /api/user/notifications" -> {
                JSONObject item = notification(in.optString("id"));
                if (item == null) { fail(x, 404, "NOT_FOUND"); return; }
                if (item.isNull("readAt")) item.put("readAt", Instant.now().toString());
                ok(x, new JSONObject().put("id", item.get("id")).put("readAt", item.get("readAt")));
            }
            case "GET /api/user/account-security" -> ok(x, security());
            case "POST /api/user/account-security" -> accountSecurity(x, in);
            case "POST /api/user/sessions/revoke-others" -> { int revoked = sessions.size() - 1; sessions.retainAll(Set.of(session)); ok(x, new JSONObject().put("revoked", revoked)); }
            case "GET /api/user/tickets" -> ok(x, new JSONArray(tickets));
            case "POST /api/user/tickets" -> {
                String number = String.format(Locale.ROOT, "TK%06d", tickets.size() + 1);
                JSONObject ticket = new JSONObject().put("id", "ticket-" + token()).put("ticketNo", number).put("subject", in.optString("subject")).put("status", "OPEN")
                        .put("messages", new JSONArray().put(new JSONObject().put("content", in.optString("content"))));
                tickets.add(ticket);
                if (loseTicketReply) { loseTicketReply = false; fail(x, 502, "BAD_GATEWAY"); } else ok(x, ticket);
            }
            default -> {
                JSONObject item = call.startsWith("GET /api/user/notifications/") ? notification(call.substring("GET /api/user/notifications/".length())) : null;
                if (item == null) fail(x, 404, "NOT_FOUND"); else ok(x, item);
            }
        }
    }

    private JSONObject security() throws Exception {
        long left = Instant.now().until(emailConfirmedUntil, java.time.temporal.ChronoUnit.SECONDS);
        return new JSONObject().put("confirmed", left > 0).put("minutesLeft", left > 0 ? (left + 59) / 60 : 0);
    }

    /** Send actions make and keep a 6-digit code; the others check it (and use it up). */
    private void accountSecurity(HttpExchange x, JSONObject in) throws Exception {
        String action = in.optString("action"), given = in.optString("code");
        boolean confirmed = Instant.now().isBefore(emailConfirmedUntil);
        switch (action) {
            case "SEND_PASSWORD_CODE", "SEND_CURRENT_EMAIL_CODE" -> { codes.put(action, code()); ok(x, new JSONObject().put("sent", true)); }
            case "SEND_NEW_EMAIL_CODE" -> {
                String address = in.optString("email").trim();
                if (!confirmed) { fail(x, 403, "CURRENT_EMAIL_UNCONFIRMED"); return; }
                if (!validEmail(address) || address.equalsIgnoreCase(email)) { validation(x, new JSONObject().put("email", new JSONArray().put("请输入新的电子邮箱"))); return; }
                newEmail = address; codes.put(action, code()); ok(x, new JSONObject().put("sent", true));
            }
            case "CHANGE_PASSWORD" -> {
                String weak = passwordError(in.optString("password"));
                if (weak != null) { validation(x, new JSONObject().put("password", new JSONArray().put(weak))); return; }
                if (!used("SEND_PASSWORD_CODE", given)) { fail(x, 422, "INVALID_CODE"); return; }
                password = in.optString("password"); ok(x, new JSONObject().put("changed", true));
            }
            case "CONFIRM_CURRENT_EMAIL" -> {
                if (!used("SEND_CURRENT_EMAIL_CODE", given)) { fail(x, 422, "INVALID_CODE"); return; }
                emailConfirmedUntil = Instant.now().plusSeconds(15 * 60); ok(x, security());
            }
            case "CHANGE_EMAIL" -> {
                if (!confirmed || newEmail == null) { fail(x, 403, "CURRENT_EMAIL_UNCONFIRMED"); return; }
                if (!used("SEND_NEW_EMAIL_CODE", given)) { fail(x, 422, "INVALID_CODE"); return; }
                email = newEmail; newEmail = null; emailConfirmedUntil = Instant.MIN; ok(x, new JSONObject().put("email", email));
            }
            default -> fail(x, 400, "UNKNOWN_ACTION");
        }
    }

    private boolean used(String sendAction, String given) { return given.matches("[0-9]{6}") && codes.remove(sendAction, given); }
    private JSONObject notification(String id) throws Exception { for (JSONObject item : notifications) if (item.optString("id").equals(id)) return item; return null; }
    private JSONArray slice(List<JSONObject> items, int page) { List<JSONObject> all = new ArrayList<>(items); int from = Math.min(all.size(), (page - 1) * pageSize); return new JSONArray(all.subList(from, Math.min(all.size(), from + pageSize))); }

    private static void ok(HttpExchange x, Object data) throws Exception { json(x, 200, new JSONObject().put("success", true).put("data", data)); }
    private static void fail(HttpExchange x, int status, String code) { try { json(x, status, new JSONObject().put("success", false).put("error", new JSONObject().put("code", code))); } catch (Exception ignored) { } }
    private static void validation(HttpExchange x, JSONObject fieldErrors) throws Exception {
        json(x, 422, new JSONObject().put("success", false).put("error", new JSONObject().put("code", "VALIDATION_ERROR").put("details", new JSONObject().put("fieldErrors", fieldErrors))));
    }
    private static void json(HttpExchange x, int status, JSONObject value) throws Exception { send(x, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8)); }
    private static void send(HttpExchange x, int status, String type, byte[] body) throws java.io.IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }
}
