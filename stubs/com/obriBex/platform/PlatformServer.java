/*
 * Stand-in: the game platform's HTTP server, which can't be had here. It keeps its accounts and
 * orders in memory, listens on this machine at the port of the SDK's ANDROID_BASE_URL and answers
 * as the SDK expects: {"code":..,"message":..,"data":{..}}. Started in-process by the example
 * runner and by the tests.
 */
package com.obriBex.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves each request through handle, which merges the query and then the form body into one map
 * (a body field overrides a query field of the same name) and passes it with the path to answer.
 * answer runs under the object's lock, so the accounts, the reported order numbers and the uid
 * counter stay consistent across concurrent requests. A request to the base URL's own path returns
 * platformHost, and other paths go to one endpoint each. Guest login, auto-login and payment
 * reports first check an MD5 sign over fixed fields. Every outcome goes back with HTTP 200, and
 * its result is carried in the JSON code, where 0 means success and a JSONException gives 500.
 * start must run before any request, and stop lets the server be started again.
 */
public final class PlatformServer {
    public static final int SIGN_ERROR = 100001;
    public static final int TOKEN_INVALID = 100101;
    public static final int NO_SUCH_USER = 100103;
    public static final int USER_BOUND = 100104;
    public static final int TOKEN_MISMATCH = 100105;
    public static final int EMPTY_FB_TOKEN = 100106;
    public static final int FB_ID_BOUND = 100107;
    public static final int ORDER_EXISTS = 100201;
    public static final int NOT_FOUND = 404;

    private final URI baseUrl;
    private final String appKey;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Set<String> orders = new HashSet<>();
    private HttpServer server;
    private int nextUid = 10000;

    static final class Account {
        final String uid;
        final String username;
        final String password;
        final String token;
        String fbId = "";

        Account(String uid, String username, String password, String token) {
            this.uid = uid;
            this.username = username;
            this.password = password;
            this.token = token;
        }
    }

    /** baseUrl: the SDK's ANDROID_BASE_URL; appKey: the key that signs payment reports. */
    public PlatformServer(String baseUrl, String appKey) {
        this.baseUrl = URI.create(baseUrl);
        this.appKey = appKey;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The platform's own address, which it hands out as platformHost. */
    public String host() {
        return baseUrl.getScheme() + "://" + baseUrl.getHost() + ":" + baseUrl.getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form(exchange)).toString();
        } catch (JSONException e) {
            answer = "{\"code\":500,\"message\":\"" + e.getMessage() + "\",\"data\":{}}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONObject answer(String path, Map<String, String> in) throws JSONException {
        if (path.equals(baseUrl.getPath())) {
            return ok(new JSONObject().put("platformHost", host()));
        }
        switch (path) {
            case "/v1/user/getAndroidLoginUrl":
                return ok(new JSONObject().put("loginUrl",
                        host() + "/game/?language=" + in.getOrDefault("language", "") + "&username="));
            case "/v1/user/guest.json":
                return guest(in);
            case "/v1/user/auto_login.json":
                return autoLogin(in);
            case "/v1/user/facebook_login.json":
                return facebookLogin(in);
            case "/v1/user/facebook_binding.json":
                return facebookBinding(in);
            case "/v1/payment/complete.json":
                return paymentComplete(in);
            default:
                return fail(NOT_FOUND, "no such endpoint: " + path);
        }
    }

    private JSONObject guest(Map<String, String> in) throws JSONException {
        if (!signed(in, "", "operator", "channel", "version", "language", "username", "password", "device_id")) {
            return fail(SIGN_ERROR, "sign error");
        }
        String username = in.getOrDefault("username", "");
        if (username.isEmpty()) {
            return login(newAccount("guest"));
        }
        for (Account account : accounts.values()) {
            if (account.username.equals(username) && account.password.equals(in.get("password"))) {
                return login(account);
            }
        }
        return fail(NO_SUCH_USER, "wrong username or password");
    }

    private JSONObject autoLogin(Map<String, String> in) throws JSONException {
        if (!signed(in, "", "operator", "channel", "version", "language", "device_id", "uid", "token")) {
            return fail(SIGN_ERROR, "sign error");
        }
        Account account = accounts.get(in.get("uid"));
        if (account == null || !account.token.equals(in.get("token"))) {
            return fail(TOKEN_INVALID, "token invalid");
        }
        return login(account);
    }

    private JSONObject facebookLogin(Map<String, String> in) throws JSONException {
        String fbId = in.getOrDefault("fb_id", "");
        if (fbId.isEmpty() || in.getOrDefault("fb_access_token", "").isEmpty()) {
            return fail(EMPTY_FB_TOKEN, "invalid Facebook account");
        }
        Account bound = boundTo(fbId);
        if (bound == null) {
            bound = newAccount("fb");
            bound.fbId = fbId;
        }
        return login(bound);
    }

    private JSONObject facebookBinding(Map<String, String> in) throws JSONException {
        Account account = accounts.get(in.get("uid"));
        String fbId = in.getOrDefault("fb_id", "");
        if (account == null) {
            return fail(NO_SUCH_USER, "no such user");
        }
        if (!account.token.equals(in.get("token"))) {
            return fail(TOKEN_MISMATCH, "uid and token don't match");
        }
        if (fbId.isEmpty() || in.getOrDefault("fb_access_token", "").isEmpty()) {
            return fail(EMPTY_FB_TOKEN, "invalid Facebook account");
        }
        if (!account.fbId.isEmpty()) {
            return fail(USER_BOUND, "this user is bound to Facebook already");
        }
        if (boundTo(fbId) != null) {
            return fail(FB_ID_BOUND, "this Facebook account is bound to another user");
        }
        account.fbId = fbId;
        return ok(new JSONObject());
    }

    private JSONObject paymentComplete(Map<String, String> in) throws JSONException {
        if (!signed(in, appKey, "gameid", "operatorid", "serverid", "userid", "roleid", "ordernum", "status",
                "paysource", "sourceorderid", "productid", "price", "paytime")) {
            return fail(SIGN_ERROR, "sign error");
        }
        if (!orders.add(in.get("ordernum"))) {
            return fail(ORDER_EXISTS, "order " + in.get("ordernum") + " is reported already");
        }
        return ok(new JSONObject());
    }

    private Account boundTo(String fbId) {
        for (Account account : accounts.values()) {
            if (account.fbId.equals(fbId)) {
                return account;
            }
        }
        return null;
    }

    private Account newAccount(String prefix) {
        String uid = String.valueOf(nextUid++);
        Account account = new Account(uid, prefix + uid, random(), random());
        accounts.put(uid, account);
        return account;
    }

    private JSONObject login(Account account) throws JSONException {
        String loginTime = String.valueOf(System.currentTimeMillis() / 1000);
        return ok(new JSONObject()
                .put("fbBind", account.fbId.isEmpty() ? "0" : "1")
                .put("uid", account.uid)
                .put("username", account.username)
                .put("password", account.password)
                .put("token", account.token)
                .put("gameSign", md5(account.username + "&" + loginTime + "&" + appKey))
                .put("loginTime", loginTime));
    }

    /**
     * Whether "sign" is the MD5 of key=value&... over keys in order, with appkey=key last when the
     * endpoint signs with the app key.
     */
    private static boolean signed(Map<String, String> in, String key, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String k : keys) {
            text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(in.getOrDefault(k, ""));
        }
        if (!key.isEmpty()) {
            text.append("&appkey=").append(key);
        }
        return md5(text.toString()).equals(in.get("sign"));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "success").put("data", data);
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("data", new JSONObject());
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query and the url-encoded form body of a request. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[]{query == null ? "" : query, body.toString("UTF-8")}) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }
}
