// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of a tutor's coupons: the list (search, paging), the code check, create and update, details,
// status, delete, the rows around a coupon (courses, students, uses, edit history), the courses and students to pick,
// and the organisation's coupon share setting. Coupons live in "coupons" ({id, orgId, createdBy, code, name,
// couponType PUBLIC|PRIVATE, discountType FLAT|PERCENTAGE, amount, maxAmount, minimumCartValueAllowed, startDateTime,
// endDateTime (epoch ms as text, "-1" for no end), totalLimit, userLimit (-1 unlimited), visible, active,
// applicableToAllCourses, courseIds, studentIds, history, usages}). At a store checkout a student applies a coupon: the
// server checks it and holds its discount in "couponRedemptions" ({userId, code, courseIds, discount (paise), status
// applied|removed|ordered}) for the order; a paid order adds a use to the coupon's "usages".
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class CouponRoutes {
    private static final String[] EDITABLE = {"name", "discountType", "creditMode", "amount", "maxAmount",
            "minimumCartValueAllowed", "startDateTime", "endDateTime", "totalLimit", "userLimit", "visible", "active",
            "applicableToAllStudents", "applicableToAllCourses", "courseIds", "studentIds"};

    private CouponRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/coupons", true, req -> list(s, req));
        s.route("GET", "/v1/coupons/share-settings", true, req -> shareSettings(s, req));
        s.route("GET", "/v1/coupons/check", true, req -> data("coupon", find(s, req, req.query("code"))));
        s.route("POST", "/v1/coupons", true, req -> create(s, req));
        s.route("GET", "/v1/coupons/{code}", true, req -> data("coupon", coupon(s, req)));
        s.route("GET", "/v1/coupons/{code}/details", true, req -> details(coupon(s, req)));
        s.route("PUT", "/v1/coupons/{code}", true, req -> update(s, req));
        s.route("PUT", "/v1/coupons/{code}/status", true, req -> status(s, req));
        s.route("DELETE", "/v1/coupons/{code}", true, req -> delete(s, req));
        s.route("GET", "/v1/coupons/{code}/{part}", true, req -> rows(s, req));
        s.route("GET", "/v1/coupon-options/{part}", true, req -> options(s, req));
        s.route("POST", "/v1/store/coupons/apply", true, req -> apply(s, req));
        s.route("DELETE", "/v1/store/coupons/{code}", true, req -> removeApplied(s, req));
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    private static JsonObject tutor(StubServer.Req req) {
        if (!ProfileRoutes.isTutor(req)) throw new ApiError(403, "Only tutors manage coupons");
        return req.user;
    }

    private static JsonObject data(String key, JsonElement value) {
        JsonObject data = new JsonObject();
        data.add(key, value == null ? JsonNull.INSTANCE : value);
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private static JsonObject find(StubServer s, StubServer.Req req, String code) {
        tutor(req);
        return code == null ? null : s.store.findOne("coupons",
                c -> c.get("orgId").getAsLong() == orgId(req) && c.get("code").getAsString().equalsIgnoreCase(code));
    }

    private static JsonObject coupon(StubServer s, StubServer.Req req) {
        JsonObject c = find(s, req, req.param("code"));
        if (c == null) throw new ApiError(404, "No such coupon");
        return c;
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String fmt(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** ACTIVE, INACTIVE, COMING SOON (starts later), EXPIRED (ended) or EXHAUSTED (all uses taken), as of now. */
    static String statusOf(JsonObject c) {
        long now = System.currentTimeMillis();
        long end = Long.parseLong(c.get("endDateTime").getAsString());
        int total = c.get("totalLimit").getAsInt();
        if (end != -1 && end < now) return "EXPIRED";
        if (total != -1 && c.getAsJsonArray("usages").size() >= total) return "EXHAUSTED";
        if (!flag(c, "active")) return "INACTIVE";
        if (Long.parseLong(c.get("startDateTime").getAsString()) > now) return "COMING SOON";
        return "ACTIVE";
    }

    private static String colorOf(String status) {
        return "ACTIVE".equals(status) ? "#52B062" : "COMING SOON".equals(status) ? "#1E88E5" : "#757575";
    }

    private static String discountText(JsonObject c) {
        if ("PERCENTAGE".equals(c.get("discountType").getAsString())) {
            String max = num(c, "maxAmount") > 0 ? " up to " + fmt(num(c, "maxAmount")) : "";
            return fmt(num(c, "amount")) + "% off" + max;
        }
        return fmt(num(c, "amount")) + " off";
    }

    private static String limitText(JsonObject c, String key) {
        int v = c.get(key).getAsInt();
        return v == -1 ? "No limit" : String.valueOf(v);
    }

    private static String typeName(JsonObject c) {
        return "PRIVATE".equals(c.get("couponType").getAsString()) ? "Private" : "Public";
    }

    private static JsonElement list(StubServer s, StubServer.Req req) {
        tutor(req);
        String search = req.query("search") == null ? "" : req.query("search").toLowerCase(Locale.ROOT);
        List<JsonObject> found = s.store.find("coupons", c -> c.get("orgId").getAsLong() == orgId(req)
                && (c.get("code").getAsString().toLowerCase(Locale.ROOT).contains(search)
                || c.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search)));
        Collections.reverse(found);
        JsonArray rows = new JsonArray();
        for (JsonElement e : Store.page(found, req.page(), req.limit())) {
            JsonObject c = e.getAsJsonObject();
            String status = statusOf(c);
            JsonObject row = new JsonObject();
            row.addProperty("title", c.get("name").getAsString());
            row.addProperty("discountValue", discountText(c));
            row.addProperty("description", c.get("name").getAsString() + ": " + discountText(c));
            row.addProperty("isEditable", c.get("createdBy").getAsLong() == req.userId() ? 1 : 0);
            JsonObject st = new JsonObject();
            st.addProperty("status", status);
            st.addProperty("text", status);
            st.addProperty("color", colorOf(status));
            row.add("couponStatus", st);
            JsonObject type = new JsonObject();
            type.addProperty("type", typeName(c));
            row.add("couponType", type);
            JsonObject code = new JsonObject();
            code.addProperty("code", c.get("code").getAsString());
            row.add("couponCode", code);
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalCount", found.size());
        data.add("coupons", rows);
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private static JsonElement shareSettings(StubServer s, StubServer.Req req) {
        JsonObject org = s.store.require("organisations", orgId(req));
        JsonObject out = new JsonObject();
        out.addProperty("couponShareSetting", org.has("couponShareSetting") ? org.get("couponShareSetting").getAsInt() : 0);
        return out;
    }

    /** Checks the fields the app sends, as a whole coupon (create) or a part of one (update). */
    private static void check(JsonObject c) {
        if (c.has("name") && c.get("name").getAsString().trim().length() < 3) throw new ApiError(400, "Name too short");
        if (c.has("amount") && num(c, "amount") <= 0) throw new ApiError(400, "Amount must be above 0");
        if (c.has("discountType") && "PERCENTAGE".equals(c.get("discountType").getAsString()) && num(c, "amount") > 100)
            throw new ApiError(400, "Percentage above 100");
        for (String key : new String[]{"totalLimit", "userLimit"}) {
            if (!c.has(key)) continue;
            double v = num(c, key);
            if (v != Math.rint(v) || v == 0 || v < -1) throw new ApiError(400, "Bad " + key);
        }
        if (c.has("minimumCartValueAllowed") && num(c, "minimumCartValueAllowed") <= 0) throw new ApiError(400, "Bad minimum order");
        int total = c.has("totalLimit") ? c.get("totalLimit").getAsInt() : -1;
        int user = c.has("userLimit") ? c.get("userLimit").getAsInt() : -1;
        if (total != -1 && (user == -1 || user > total)) throw new ApiError(400, "Uses per student above total uses");
    }

    private static void addHistory(JsonObject c, StubServer.Req req, String what) {
        JsonObject h = new JsonObject();
        h.addProperty("title", what);
        h.addProperty("subtitle", req.user.get("name").getAsString() + ", " + new Date());
        c.getAsJsonArray("history").add(h);
    }

    private static JsonElement create(StubServer s, StubServer.Req req) {
        tutor(req);
        String code = req.str("code");
        if (code == null || !code.matches("[A-Za-z0-9]{5,}")) throw new ApiError(400, "Code needs 5 letters or digits");
        if (find(s, req, code) != null) throw new ApiError(409, "Code already used");
        JsonObject c = new JsonObject();
        for (String key : EDITABLE) if (req.body.has(key)) c.add(key, req.body.get(key));
        for (String key : new String[]{"discountType", "amount", "startDateTime", "endDateTime", "totalLimit", "userLimit"})
            if (!c.has(key) || c.get(key).isJsonNull()) throw new ApiError(400, "Missing " + key);
        c.addProperty("code", code.toUpperCase(Locale.ROOT));
        c.addProperty("couponType", "PRIVATE".equals(req.str("couponType")) ? "PRIVATE" : "PUBLIC");
        if (!c.has("active")) c.addProperty("active", true);
        check(c);
        c.addProperty("orgId", orgId(req));
        c.addProperty("createdBy", req.userId());
        c.add("history", new JsonArray());
        c.add("usages", new JsonArray());
        addHistory(c, req, "Created");
        s.store.insert("coupons", c);
        return data("result", new JsonPrimitive(true));
    }

    private static JsonObject own(StubServer.Req req, JsonObject c) {
        if (c.get("createdBy").getAsLong() != req.userId()) throw new ApiError(403, "Coupon made by another tutor");
        return c;
    }

    private static JsonElement update(StubServer s, StubServer.Req req) {
        JsonObject c = own(req, coupon(s, req));
        JsonObject merged = c.deepCopy();
        StringBuilder changed = new StringBuilder();
        for (String key : EDITABLE) {
            if (!req.body.has(key) || req.body.get(key).equals(c.get(key))) continue;
            merged.add(key, req.body.get(key));
            changed.append(changed.length() == 0 ? "" : ", ").append(key);
        }
        check(merged);
        if (changed.length() > 0) addHistory(merged, req, "Changed " + changed);
        s.store.update("coupons", c.get("id").getAsLong(), merged);
        return data("result", new JsonPrimitive(true));
    }

    private static JsonElement status(StubServer s, StubServer.Req req) {
        JsonObject changed = own(req, coupon(s, req)).deepCopy();
        boolean active = req.body.has("active") && req.body.get("active").getAsBoolean();
        changed.addProperty("active", active);
        addHistory(changed, req, active ? "Made active" : "Made inactive");
        JsonObject c = s.store.update("coupons", changed.get("id").getAsLong(), changed);
        JsonObject out = data("status", new JsonPrimitive(statusOf(c)));
        out.getAsJsonObject("data").addProperty("result", true);
        return out;
    }

    /** An active coupon that students can use now is not deleted. */
    private static JsonElement delete(StubServer s, StubServer.Req req) {
        JsonObject c = own(req, coupon(s, req));
        boolean deleted = !"ACTIVE".equals(statusOf(c)) && s.store.delete("coupons", c.get("id").getAsLong());
        return data("deleted", new JsonPrimitive(deleted));
    }

    private static JsonObject count(String label, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("value", value);
        return o;
    }

    private static JsonElement details(JsonObject c) {
        String status = statusOf(c);
        JsonObject d = new JsonObject();
        d.addProperty("title", c.get("name").getAsString());
        d.addProperty("discountValue", discountText(c));
        d.addProperty("description", c.get("name").getAsString() + ": " + discountText(c));
        JsonObject type = new JsonObject();
        type.addProperty("text", typeName(c) + " coupon");
        type.addProperty("type", typeName(c));
        type.addProperty("color", "#99000000");
        d.add("couponType", type);
        JsonObject st = new JsonObject();
        st.addProperty("text", status);
        st.addProperty("key", status);
        st.addProperty("color", colorOf(status));
        d.add("status", st);
        JsonObject code = new JsonObject();
        code.addProperty("label", "Code");
        code.addProperty("code", c.get("code").getAsString());
        d.add("couponCode", code);
        d.addProperty("startDate", c.get("startDateTime").getAsString());
        d.addProperty("endDate", c.get("endDateTime").getAsString());
        JsonArray courses = c.has("courseIds") && c.get("courseIds").isJsonArray() ? c.getAsJsonArray("courseIds") : null;
        boolean allCourses = courses == null || flag(c, "applicableToAllCourses");
        JsonArray counts = new JsonArray();
        counts.add(count("Uses till date", String.valueOf(c.getAsJsonArray("usages").size())));
        counts.add(count("Students", "PRIVATE".equals(c.get("couponType").getAsString())
                ? String.valueOf(c.has("studentIds") ? c.getAsJsonArray("studentIds").size() : 0) : "All"));
        counts.add(count("Assigned courses", allCourses ? "All" : String.valueOf(courses.size())));
        counts.add(count("Minimum order value", fmt(num(c, "minimumCartValueAllowed"))));
        counts.add(count("Coupon usage limit", limitText(c, "totalLimit")));
        counts.add(count("Usage per student", limitText(c, "userLimit")));
        d.add("counts", counts);
        JsonObject out = new JsonObject();
        out.add("data", d);
        return out;
    }

    private static JsonObject row(long id, String title, String subtitle) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("title", title);
        r.addProperty("subtitle", subtitle);
        return r;
    }

    private static JsonArray ids(JsonObject c, String key) {
        return c.has(key) && c.get(key).isJsonArray() ? c.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonElement rows(StubServer s, StubServer.Req req) {
        JsonObject c = coupon(s, req);
        JsonArray out = new JsonArray();
        switch (req.param("part")) {
            case "history" -> out = c.getAsJsonArray("history");
            case "usages" -> out = c.getAsJsonArray("usages");
            case "courses" -> {
                for (JsonElement id : ids(c, "courseIds")) {
                    JsonObject course = s.store.get("storeCourses", id.getAsLong());
                    if (course != null) out.add(row(id.getAsLong(), course.get("name").getAsString(), null));
                }
            }
            case "students" -> {
                for (JsonElement id : ids(c, "studentIds")) {
                    JsonObject user = s.store.get("users", id.getAsLong());
                    if (user != null) out.add(row(id.getAsLong(), user.get("name").getAsString(), user.get("mobile").getAsString()));
                }
            }
            default -> throw new ApiError(404, "No such part");
        }
        JsonObject o = new JsonObject();
        o.add("data", out);
        return o;
    }

    /** The organisation's courses or students to pick for a coupon, optionally narrowed by name. */
    private static JsonElement options(StubServer s, StubServer.Req req) {
        tutor(req);
        String search = req.query("search") == null ? "" : req.query("search").toLowerCase(Locale.ROOT);
        boolean courses = "courses".equals(req.param("part"));
        if (!courses && !"students".equals(req.param("part"))) throw new ApiError(404, "No such part");
        JsonArray out = new JsonArray();
        for (JsonObject o : s.store.find(courses ? "storeCourses" : "users", o -> o.get("orgId").getAsLong() == orgId(req)
                && (courses || "STUDENT".equals(o.get("role").getAsString()))
                && o.get("name").getAsString().toLowerCase(Locale.ROOT).contains(search))) {
            out.add(row(o.get("id").getAsLong(), o.get("name").getAsString(), courses ? null : o.get("mobile").getAsString()));
        }
        JsonObject r = new JsonObject();
        r.add("data", out);
        return r;
    }

    /** Why the user can't use the coupon on the courses (store course ids) of cart paise now; null when they can. */
    private static String refusal(JsonObject c, JsonObject user, List<Long> courseIds, long cart) {
        String status = statusOf(c);
        long uses = c.getAsJsonArray("usages").asList().stream().filter(u -> u.getAsJsonObject().get("userId").equals(user.get("id"))).count();
        if ("EXPIRED".equals(status)) return "This coupon has expired";
        if ("EXHAUSTED".equals(status) || (c.get("userLimit").getAsInt() != -1 && uses >= c.get("userLimit").getAsInt())) return "This coupon is used up";
        if (!"ACTIVE".equals(status)) return "This coupon is not active";
        if ("PRIVATE".equals(c.get("couponType").getAsString()) && !ids(c, "studentIds").contains(user.get("id"))) return "No such coupon";
        boolean allCourses = !c.has("courseIds") || !c.get("courseIds").isJsonArray() || flag(c, "applicableToAllCourses");
        for (long id : courseIds) if (!allCourses && !ids(c, "courseIds").contains(new JsonPrimitive(id))) return "This coupon is not for this course";
        return cart < num(c, "minimumCartValueAllowed") * 100 ? "The order is below this coupon's minimum" : null;
    }

    /** What the coupon takes off cart paise: its amount, or its percentage up to its maximum. */
    static long discount(JsonObject c, long cart) {
        double off = "PERCENTAGE".equals(c.get("discountType").getAsString()) ? cart * num(c, "amount") / 100 : num(c, "amount") * 100;
        if ("PERCENTAGE".equals(c.get("discountType").getAsString()) && num(c, "maxAmount") > 0) off = Math.min(off, num(c, "maxAmount") * 100);
        return Math.min(cart, Math.round(off));
    }

    /** The organisation's coupon the user can use on the courses that takes the most off cart paise, or null. */
    static JsonObject best(StubServer s, JsonObject user, List<Long> courseIds, long cart) {
        return s.store.find("coupons", c -> c.get("orgId").equals(user.get("orgId")) && refusal(c, user, courseIds, cart) == null).stream()
                .max(Comparator.comparingLong(c -> discount(c, cart))).orElse(null);
    }

    /** {"data": {"redemptionId"}}: the coupon's discount on the courses, held for the order; else the server's refusal. */
    private static JsonElement apply(StubServer s, StubServer.Req req) {
        String code = req.str("couponCode");
        JsonObject c = code == null ? null : s.store.findOne("coupons", o -> o.get("orgId").getAsLong() == orgId(req) && o.get("code").getAsString().equalsIgnoreCase(code));
        if (c == null) throw new ApiError(404, "No such coupon");
        List<Long> courseIds = new ArrayList<>();
        long cart = 0;
        for (String id : String.valueOf(req.str("courseIds")).split(",")) {
            JsonObject course = s.store.get("storeCourses", Long.parseLong(id.trim()));
            if (course == null || course.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such course " + id);
            courseIds.add(course.get("id").getAsLong());
            cart += StoreRoutes.payable(course);
        }
        String refused = refusal(c, req.user, courseIds, cart);
        if (refused != null) throw new ApiError(refused.startsWith("No such") ? 404 : 400, refused);
        JsonObject r = new JsonObject();
        r.addProperty("userId", req.userId());
        r.add("code", c.get("code"));
        r.add("courseIds", StubServer.GSON.toJsonTree(courseIds));
        r.addProperty("discount", discount(c, cart));
        r.addProperty("status", "applied");
        return data("redemptionId", new JsonPrimitive(s.store.insert("couponRedemptions", r).get("id").getAsString()));
    }

    /** The caller's coupon applied at a checkout is let go, unless an order already holds it. */
    private static JsonElement removeApplied(StubServer s, StubServer.Req req) {
        JsonObject removed = new JsonObject();
        removed.addProperty("status", "removed");
        for (JsonObject r : s.store.find("couponRedemptions", r -> r.get("userId").getAsLong() == req.userId()
                && r.get("code").getAsString().equalsIgnoreCase(req.param("code")) && "applied".equals(r.get("status").getAsString()))) {
            s.store.update("couponRedemptions", r.get("id").getAsLong(), removed);
        }
        return StubServer.message(true, "Coupon removed");
    }
}
