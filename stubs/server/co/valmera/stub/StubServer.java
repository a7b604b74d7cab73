// The stub server (stubs/server): a small working replacement of the app's backend for running and testing the app
// here. Plain JDK HTTP server on 127.0.0.1 with in-memory state (Store, seeded from stubs/server/seed.json), a route
// table, OTP sign-in (the OTP is printed to stdout) and random expiring tokens.
// Start: mvn -q exec:java@stub-server (port: -Dstub.port, default 8089), or StubServer.start(0) in a test.
package co.valmera.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    /** One endpoint: answers a request with a JSON body (null = {"status":true}). */
    public interface Handler {
        JsonElement handle(Req req) throws Exception;
    }

    /** The request as a handler sees it. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final HttpExchange exchange;
        /** Raw JSON body (JsonNull when empty); body is it as an object (form fields too), else an empty object. */
        public JsonElement json = JsonNull.INSTANCE;
        public JsonObject body = new JsonObject();
        /** The calling user on routes that need auth, else null. */
        public JsonObject user;
        /** Response status; handlers may change it (e.g. 201). */
        public int status = 200;

        Req(HttpExchange exchange) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            this.path = exchange.getRequestURI().getPath();
        }

        public String param(String name) {
            return params.get(name);
        }

        public long longParam(String name) {
            try {
                return Long.parseLong(params.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad " + name);
            }
        }

        public String query(String name) {
            return query.get(name);
        }

        public int intQuery(String name, int def) {
            String v = query.get(name);
            try {
                return v == null || v.isEmpty() ? def : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad " + name);
            }
        }

        /** Paging from ?page= (1-based, default 1) and ?limit= (default 0 = all). */
        public int page() {
            return intQuery("page", 1);
        }

        public int limit() {
            return intQuery("limit", 0);
        }

        /** A string body field, or null when absent/null. */
        public String str(String name) {
            JsonElement e = body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public long userId() {
            return user.get("id").getAsLong();
        }
    }

    private record Route(String method, String[] parts, boolean auth, Handler handler) {}

    private static final class Session {
        long userId;
        String token;
        long expiresAt;
        String refreshToken;
    }

    private record Otp(String code, long expiresAt) {}

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final long OTP_TTL_MS = 5 * 60 * 1000;

    public final Store store;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final long tokenTtlMs = Long.getLong("stub.tokenTtl", 3600) * 1000;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshSessions = new HashMap<>();

    private StubServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        registerRoutes();
    }

    /** Starts a server with fresh state from the seed file (-Dstub.seed, default stubs/server/seed.json); port 0 = any. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port, Store.load(Path.of(System.getProperty("stub.seed", "stubs/server/seed.json"))));
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(Integer.getInteger("stub.port", 8089));
        System.out.println("Stub server listening on http://127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }

    /** Registers one endpoint; pattern segments written {name} match any one segment (read with req.param(name)). */
    public void route(String method, String pattern, boolean needsAuth, Handler handler) {
        routes.add(new Route(method.toUpperCase(), split(pattern), needsAuth, handler));
    }

    /** {"status":true,"data":data}. */
    public static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.add("data", data);
        return o;
    }

    /** A time (epoch ms) in the form the app reads dates: "2026-12-17T09:30:00.000Z" (UTC, milliseconds). */
    public static String isoDate(long millis) {
        return ISO_DATE.format(Instant.ofEpochMilli(millis));
    }

    /** The time an isoDate text names, in milliseconds. */
    public static long isoMillis(String date) {
        return Instant.from(ISO_DATE.parse(date)).toEpochMilli();
    }

    /** Writes an answer of the given content type: JSON, a page, a file or a receipt. */
    public static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static JsonObject message(boolean status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private void registerRoutes() {
        route("GET", "/v1/health", false, req -> null);
        route("POST", "/v1/auth/otp/generate", false, this::generateOtp);
        route("POST", "/v1/auth/otp/resend", false, this::generateOtp);
        route("POST", "/v1/auth/otp/verify", false, this::verifyOtp);
        route("POST", "/v1/auth/token/refresh", false, this::refreshToken);
        route("GET", "/v1/organisation/details", true, this::orgDetails);
        route("GET", "/v1/organisation/blocked-packages", true, this::blockedPackages);
        route("GET", "/v1/payments/fee-settings", true, this::feeSettings);
        route("POST", "/v1/payments/ezcredit/leads", true, this::createLead);
        route("POST", "/v1/users/device-token", true, this::registerDeviceToken);
        AuthRoutes.register(this);
        StudentsRoutes.register(this);
        CommonRoutes.register(this);
        FeesRoutes.register(this);
        CreateTestRoutes.register(this);
        ClassesRoutes.register(this);
        StudentRoutes.register(this);
        Common2Routes.register(this);
        ProfileRoutes.register(this);
        EditProfileRoutes.register(this);
        ChatsRoutes.register(this);
        StoreRoutes.register(this);
        BatchesRoutes.register(this);
        TestsRoutes.register(this);
        StartRoutes.register(this);
        LiveRoutes.register(this);
        StudyMaterialRoutes.register(this);
        NotificationRoutes.register(this);
        WalletRoutes.register(this);
        BatchTestsRoutes.register(this);
        CouponRoutes.register(this);
        OfflineRoutes.register(this);
        SignupRoutes.register(this);
        HomesRoutes.register(this);
        ContactsRoutes.register(this);
        GroupChatRoutes.register(this);
        GrowBundleRoutes.register(this);
        HomeworkRoutes.register(this);
        EnquiryRoutes.register(this);
    }

    /** A phone number's last 10 digits, so "+91 90000 00001" and "9000000001" are one number. */
    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private static String phoneOf(Req req) {
        String phone = digits(req.str("phone") != null ? req.str("phone") : req.str("mobile"));
        if (phone.isEmpty()) throw new ApiError(400, "Phone is required");
        return phone;
    }

    /** The user with this phone number (digits compared), or null. */
    public JsonObject userByPhone(String phone) {
        String d = digits(phone);
        return store.findOne("users", u -> u.has("mobile") && digits(u.get("mobile").getAsString()).equals(d));
    }

    /** The last OTP made for a phone (for in-process tests; the standalone server prints it). */
    public synchronized String otpFor(String phone) {
        Otp otp = otps.get(digits(phone));
        return otp == null ? null : otp.code;
    }

    /** True when the OTP is the current, unexpired one for the phone; consume removes it. */
    public synchronized boolean checkOtp(String phone, String code, boolean consume) {
        Otp otp = otps.get(digits(phone));
        boolean good = otp != null && otp.code.equals(code) && otp.expiresAt > System.currentTimeMillis();
        if (good && consume) otps.remove(digits(phone));
        return good;
    }

    private synchronized JsonElement generateOtp(Req req) {
        String phone = phoneOf(req);
        String code = String.format("%04d", random.nextInt(10000));
        otps.put(phone, new Otp(code, System.currentTimeMillis() + OTP_TTL_MS));
        System.out.println("OTP for " + phone + ": " + code);
        JsonObject data = new JsonObject();
        data.addProperty("isRegistered", userByPhone(phone) != null);
        data.addProperty("sessionId", 1 + (random.nextLong() & Long.MAX_VALUE) % 1_000_000_000L);
        JsonObject out = ok(data);
        out.addProperty("message", "OTP sent");
        return out;
    }

    private synchronized JsonElement verifyOtp(Req req) {
        String phone = phoneOf(req);
        JsonObject user = userByPhone(phone);
        if (!checkOtp(phone, req.str("otp"), user != null)) throw new ApiError(400, "Invalid OTP");
        JsonObject data = new JsonObject();
        data.addProperty("isRegistered", user != null);
        data.add("user", user == null ? JsonNull.INSTANCE : user.deepCopy());
        if (user != null) data.add("authToken", issueTokens(user.get("id").getAsLong()));
        return ok(data);
    }

    /** Makes a new session (access + refresh token) for a user; returns {token, tokenExpiryTime, refreshToken}. */
    public synchronized JsonObject issueTokens(long userId) {
        Session s = new Session();
        s.userId = userId;
        s.refreshToken = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
        refreshSessions.put(s.refreshToken, s);
        return renew(s);
    }

    private JsonObject renew(Session s) {
        if (s.token != null) sessions.remove(s.token);
        s.token = UUID.randomUUID().toString();
        s.expiresAt = System.currentTimeMillis() + tokenTtlMs;
        sessions.put(s.token, s);
        JsonObject t = new JsonObject();
        t.addProperty("token", s.token);
        t.addProperty("tokenExpiryTime", s.expiresAt);
        t.addProperty("refreshToken", s.refreshToken);
        return t;
    }

    private synchronized JsonElement refreshToken(Req req) {
        Session s = refreshSessions.get(req.str("refreshToken"));
        if (s == null) throw new ApiError(401, "Unauthorized");
        JsonObject out = message(true, "Token refreshed");
        out.add("authToken", renew(s));
        return out;
    }

    /** The user owning the request's access token (Authorization: [Bearer ]token, or accessToken header), or 401. */
    private synchronized JsonObject authenticate(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null) token = ex.getRequestHeaders().getFirst("accessToken");
        if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7);
        Session s = token == null ? null : sessions.get(token.trim());
        JsonObject user = s == null || s.expiresAt < System.currentTimeMillis() ? null : store.get("users", s.userId);
        if (user == null) throw new ApiError(401, "Unauthorized");
        return user;
    }

    /** The calling user's organisation. */
    private JsonObject orgOf(Req req) {
        return store.require("organisations", req.user.get("orgId").getAsLong());
    }

    /** {"orgDetailsData":{"organizationDetails":{...}}}: the organisation's record under the names the app reads. */
    private JsonElement orgDetails(Req req) {
        JsonObject org = orgOf(req);
        JsonObject details = new JsonObject();
        details.addProperty("orgName", org.get("name").getAsString());
        details.addProperty("countryCode", org.get("countryISO").getAsString());
        details.addProperty("countryISO", StartRoutes.dialCode(org));
        details.add("saveUserInfoType", org.getAsJsonObject("settings").get("saveUserInfoType"));
        details.addProperty("currencySymbol", org.get("currencySymbol").getAsString());
        details.add("isInternational", org.get("isInternational"));
        details.addProperty("orgCreatedDate", org.get("createdAt").getAsString());
        details.add("drawerOptions", StartRoutes.drawerOptions(req.user));
        if (org.getAsJsonObject("settings").has("surveyEnabled")) details.add("surveyEnabled", org.getAsJsonObject("settings").get("surveyEnabled"));
        for (String field : new String[]{"isWatermarkActive", "isWatermarkImg", "isGrowEnabled", "isWebStoreEnabled", "isResourcesEnabled"}) {
            if (org.getAsJsonObject("settings").has(field)) details.add(field, org.getAsJsonObject("settings").get(field));
        }
        JsonObject data = new JsonObject();
        data.add("organizationDetails", details);
        JsonObject out = message(true, "Organisation details");
        out.add("orgDetailsData", data);
        return out;
    }

    private JsonElement blockedPackages(Req req) {
        JsonObject org = orgOf(req);
        JsonObject data = new JsonObject();
        data.add("blockedPackages", org.get("blockedPackages").deepCopy());
        data.add("cmsBlockedPackages", org.get("cmsBlockedPackages").deepCopy());
        return ok(data);
    }

    /** {"feeSettings":{"tax":..}} from the organisation's tax rate; ?tutorId= must name a tutor of that organisation. */
    private JsonElement feeSettings(Req req) {
        JsonObject org = orgOf(req);
        int tutorId = req.intQuery("tutorId", -1);
        if (tutorId != -1) {
            JsonObject tutor = store.get("users", tutorId);
            if (tutor == null || !"TUTOR".equals(tutor.get("role").getAsString())
                    || tutor.get("orgId").getAsLong() != org.get("id").getAsLong()) throw new ApiError(404, "No such tutor");
        }
        JsonObject fee = FeesRoutes.settingsFor(this, tutorId == -1 ? req.userId() : tutorId).deepCopy();
        fee.add("tax", org.getAsJsonObject("settings").get("taxRate"));
        JsonObject out = message(true, "Fee settings");
        out.add("feeSettings", fee);
        return out;
    }

    /** Stores a lead of the calling user (for an instalment when instalmentId is given) and returns it with its id. */
    private JsonElement createLead(Req req) {
        JsonObject lead = new JsonObject();
        lead.addProperty("userId", req.userId());
        lead.add("orgId", req.user.get("orgId"));
        if (req.body.has("instalmentId")) lead.add("instalmentId", req.body.get("instalmentId"));
        req.status = 201;
        return ok(store.insert("leads", lead));
    }

    /**
     * The one rule of every paid path: a payment is accepted for an order the server created (orderId: the order, or
     * the course, instalments or recharge the checkout named), in the amount it asked (paise), once. The payment
     * gateway records each payment it captures in "payments" ({paymentId, orderId, amount}); the app's gateway
     * stand-in captures none. Answers the unused payment (paymentId, or any when null) for the order, now used, or null
     * when none was captured; one of another amount is refused (402).
     */
    public synchronized JsonObject takePayment(String orderId, String paymentId, long amount) {
        JsonObject p = store.findOne("payments", o -> String.valueOf(orderId).equals(o.get("orderId").getAsString())
                && (paymentId == null || paymentId.equals(o.get("paymentId").getAsString())) && !o.has("usedAt"));
        if (p == null) return null;
        if (p.get("amount").getAsLong() != amount) throw new ApiError(402, "The payment is not the amount asked");
        JsonObject used = new JsonObject();
        used.addProperty("usedAt", System.currentTimeMillis());
        return store.update("payments", p.get("id").getAsLong(), used);
    }

    /** Adds the device token to the calling user's deviceTokens (once). */
    private synchronized JsonElement registerDeviceToken(Req req) {
        String token = req.str("deviceToken");
        if (token == null || token.isEmpty()) throw new ApiError(400, "deviceToken is required");
        JsonArray tokens = req.user.has("deviceTokens") ? req.user.getAsJsonArray("deviceTokens") : new JsonArray();
        if (!tokens.contains(new JsonPrimitive(token))) tokens.add(token);
        JsonObject fields = new JsonObject();
        fields.add("deviceTokens", tokens);
        fields.addProperty("deviceType", req.str("deviceType"));
        store.update("users", req.userId(), fields);
        return message(true, "Device token saved");
    }

    private static String[] split(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/+");
    }

    private static boolean match(Route r, String method, String[] parts, Map<String, String> params) {
        if (!r.method.equals(method) || r.parts.length != parts.length) return false;
        for (int i = 0; i < parts.length; i++) {
            String p = r.parts[i];
            if (p.startsWith("{") && p.endsWith("}")) params.put(p.substring(1, p.length() - 1), parts[i]);
            else if (!p.equals(parts[i])) return false;
        }
        return true;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    void serve(HttpExchange ex) throws IOException {
        Req req = new Req(ex);
        JsonElement out;
        try {
            parseForm(ex.getRequestURI().getRawQuery(), req.query);
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("application/x-www-form-urlencoded")) {
                Map<String, String> form = new LinkedHashMap<>();
                parseForm(text, form);
                form.forEach(req.body::addProperty);
            } else if (!text.isBlank()) {
                try {
                    req.json = JsonParser.parseString(text);
                } catch (JsonParseException e) {
                    throw new ApiError(400, "Malformed JSON body");
                }
                if (req.json.isJsonObject()) req.body = req.json.getAsJsonObject();
            }
            Route route = null;
            String[] parts = split(req.path);
            for (Route r : routes) {
                req.params.clear();
                if (match(r, req.method, parts, req.params)) {
                    route = r;
                    break;
                }
            }
            if (route == null) throw new ApiError(404, "Not found: " + req.method + " " + req.path);
            if (route.auth) req.user = authenticate(ex);
            out = route.handler.handle(req);
            if (out == null) {
                JsonObject o = new JsonObject();
                o.addProperty("status", true);
                out = o;
            }
        } catch (ApiError e) {
            req.status = e.code;
            JsonObject o = message(false, e.getMessage());
            o.addProperty("errorCode", e.code);
            out = o;
        } catch (Exception e) {
            e.printStackTrace();
            req.status = 500;
            out = message(false, "Server error: " + e);
        }
        System.out.println(req.method + " " + ex.getRequestURI() + " -> " + req.status);
        send(ex, req.status, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves web pages (HTML) under the prefix, beside the JSON endpoints: the pages the app shows in a web view. */
    public void page(String prefix, HttpHandler handler) {
        http.createContext(prefix, handler);
    }
}
