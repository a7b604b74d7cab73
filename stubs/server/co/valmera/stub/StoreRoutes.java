// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the store: courses (listing with search, categories, filters and paging; details;
// purchase), recommending a course to students, online (course) batches. Courses and their batches are made in the
// organisation's admin, not in the app: they live in "storeCourses" ({id, orgId, name, description, price, discount
// (rupees), lifetime, expiryDateValue, expiryDateType, categoryIds, tabCategoryId, thumbnail, tncUrl, shareUrl}) and
// "storeBatches" ({id, courseId, batchCode, name}). A purchase needs the payment for the course (StubServer.takePayment);
// its receipt is a page the server serves.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class StoreRoutes {
    private StoreRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/store/courses", true, req -> courses(s, req));
        s.route("GET", "/v1/store/filters", true, req -> courseFilters(s, req));
        s.route("GET", "/v1/store/categories/sub", true, req -> subCategories(s, req));
        s.route("GET", "/v1/store/courses/{id}", true, req -> courseDetails(s, req));
        s.route("POST", "/v1/store/courses/{id}/purchase", true, req -> purchase(s, req));
        s.route("GET", "/v1/store/recommend/filters", true, req -> recommendFilters(s, req));
        s.route("GET", "/v1/store/courses/{id}/recommend/users", true, req -> recommendUsers(s, req));
        s.route("POST", "/v1/store/courses/{id}/recommend", true, req -> recommend(s, req));
        s.route("DELETE", "/v1/store/batches/{batchCode}", true, req -> deleteBatch(s, req));
        s.page("/pages/store/receipts/", ex -> receipt(s, ex));
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    private static void tutorsOnly(StubServer.Req req) {
        if (!"TUTOR".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only tutors can do this");
    }

    private static JsonObject course(StubServer s, StubServer.Req req) {
        long id = req.longParam("id");
        JsonObject c = s.store.findOne("storeCourses",
                o -> o.get("id").getAsLong() == id && o.get("orgId").getAsLong() == orgId(req));
        if (c == null) throw new ApiError(404, "No such course");
        return c;
    }

    /** "[3,7]" or "3" as a set of strings. */
    private static Set<String> set(String value) {
        Set<String> out = new HashSet<>();
        for (String v : value.replace("[", "").replace("]", "").split(",")) if (!v.trim().isEmpty()) out.add(v.trim());
        return out;
    }

    private static float num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : 0f;
    }

    /** What the buyer pays, in paise. */
    static long payable(JsonObject c) {
        return Math.round((num(c, "price") - num(c, "discount")) * 100);
    }

    static JsonObject purchaseOf(StubServer s, long userId, long courseId) {
        return s.store.findOne("storePurchases",
                p -> p.get("userId").getAsLong() == userId && p.get("courseId").getAsLong() == courseId);
    }

    private static boolean matches(JsonObject c, String key, String value) {
        switch (key) {
            case "tabCategoryId":
                return value.equals(c.has("tabCategoryId") ? c.get("tabCategoryId").getAsString() : null);
            case "categoryId":
                Set<String> wanted = set(value);
                if (c.has("categoryIds")) for (JsonElement e : c.getAsJsonArray("categoryIds")) if (wanted.contains(e.getAsString())) return true;
                return false;
            case "price":
                List<String> bounds = new ArrayList<>(List.of(value.replace("[", "").replace("]", "").split(",")));
                float price = num(c, "price") - num(c, "discount");
                return bounds.size() == 2 && price >= Float.parseFloat(bounds.get(0)) && price <= Float.parseFloat(bounds.get(1));
            case "validity":
                return set(value).contains(String.valueOf((int) num(c, "lifetime")));
            default:
                return true;
        }
    }

    /** Courses of the organisation matching the search (name) and each query or filter parameter, by name, paged. */
    private static JsonElement courses(StubServer s, StubServer.Req req) {
        String search = req.query("search") == null ? "" : req.query("search").trim().toLowerCase();
        List<JsonObject> found = s.store.find("storeCourses", c -> {
            if (c.get("orgId").getAsLong() != orgId(req)) return false;
            if (!c.get("name").getAsString().toLowerCase().contains(search)) return false;
            for (var q : req.query.entrySet()) if (!matches(c, q.getKey(), q.getValue())) return false;
            return true;
        });
        found.sort(Comparator.comparing(c -> c.get("name").getAsString().toLowerCase()));
        JsonArray courses = new JsonArray();
        for (JsonElement e : Store.page(found, req.page(), req.limit())) {
            JsonObject c = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("id", c.get("id"));
            row.add("name", c.get("name"));
            row.addProperty("price", num(c, "price"));
            row.addProperty("discount", num(c, "discount"));
            row.addProperty("totalPayableAmount", payable(c));
            row.addProperty("isPurchased", purchaseOf(s, req.userId(), c.get("id").getAsLong()) == null ? 0 : 1);
            row.addProperty("isOwn", 1);
            row.addProperty("isReselling", 0);
            courses.add(row);
        }
        JsonObject list = new JsonObject();
        list.add("courses", courses);
        list.addProperty("totalCount", found.size());
        String tab = req.query("tabCategoryId");
        JsonObject category = tab == null || !tab.matches("\\d+") ? null : s.store.get("storeCategories", Long.parseLong(tab));
        if (category != null) list.add("categoryIdHeader", category.get("name"));
        JsonObject out = StubServer.message(true, null);
        out.add("courseList", list);
        return out;
    }

    private static JsonObject option(int id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    private static JsonObject filters(JsonArray filters) {
        JsonObject data = new JsonObject();
        data.add("filters", filters);
        return StubServer.ok(data);
    }

    /** A price range up to the dearest course of the tab (or organisation) and the validity kinds it has. */
    private static JsonElement courseFilters(StubServer s, StubServer.Req req) {
        String tab = req.query("tabCategoryId");
        List<JsonObject> courses = s.store.find("storeCourses", c -> c.get("orgId").getAsLong() == orgId(req)
                && (tab == null || tab.equals("-1") || matches(c, "tabCategoryId", tab)));
        JsonArray list = new JsonArray();
        if (courses.isEmpty()) return filters(list);
        JsonObject price = new JsonObject();
        price.addProperty("key", "price");
        price.addProperty("type", "range");
        price.addProperty("title", "Price");
        price.addProperty("minValue", 0);
        price.addProperty("maxValue", (int) Math.ceil(courses.stream().mapToDouble(c -> num(c, "price") - num(c, "discount")).max().orElse(0)));
        list.add(price);
        JsonArray kinds = new JsonArray();
        if (courses.stream().anyMatch(c -> num(c, "lifetime") == 1)) kinds.add(option(1, "Lifetime"));
        if (courses.stream().anyMatch(c -> num(c, "lifetime") != 1)) kinds.add(option(0, "Limited period"));
        JsonObject validity = new JsonObject();
        validity.addProperty("key", "validity");
        validity.addProperty("type", "multiselect");
        validity.addProperty("title", "Validity");
        validity.add("options", kinds);
        list.add(validity);
        return filters(list);
    }

    /** The sub-categories of the given store categories of the organisation, by name. */
    private static JsonElement subCategories(StubServer s, StubServer.Req req) {
        Set<String> parents = set(req.query("categoryIds") == null ? "" : req.query("categoryIds"));
        List<JsonObject> children = s.store.find("storeCategories", c -> c.get("orgId").getAsLong() == orgId(req)
                && c.has("parentId") && parents.contains(c.get("parentId").getAsString()));
        children.sort(Comparator.comparing(c -> c.get("name").getAsString().toLowerCase()));
        JsonArray list = new JsonArray();
        for (JsonObject c : children) {
            JsonObject row = new JsonObject();
            row.add("id", c.get("id"));
            row.add("name", c.get("name"));
            list.add(row);
        }
        return StubServer.ok(list);
    }

    private static JsonElement courseDetails(StubServer s, StubServer.Req req) {
        JsonObject c = course(s, req);
        long courseId = c.get("id").getAsLong();
        JsonObject d = c.deepCopy();
        d.addProperty("price", num(c, "price"));
        d.addProperty("discount", num(c, "discount"));
        d.addProperty("totalPayableAmount", payable(c));
        JsonArray batches = new JsonArray();
        for (JsonObject b : s.store.find("storeBatches", b -> b.get("courseId").getAsLong() == courseId)) batches.add(b);
        d.add("batches", batches);
        JsonObject purchase = purchaseOf(s, req.userId(), courseId);
        d.addProperty("isPurchased", purchase == null ? 0 : 1);
        JsonObject viewed = new JsonObject();
        viewed.addProperty("recentCourseId", courseId);
        s.store.update("users", req.userId(), viewed);
        d.addProperty("expiryDate", expiryOf(c, purchase));
        if (purchase != null) {
            d.add("receiptDate", purchase.get("receiptDate"));
            d.addProperty("receiptUrl", "http://127.0.0.1:" + s.port() + "/pages/store/receipts/" + purchase.get("id").getAsLong() + "/receipt.txt");
        }
        return StubServer.ok(d);
    }

    /** When the buyer's access ends (ms): never (0) for a lifetime course, now without a purchase, else its validity after the purchase. */
    static long expiryOf(JsonObject c, JsonObject purchase) {
        if (purchase == null) return System.currentTimeMillis();
        if (num(c, "lifetime") == 1) return 0;
        ZonedDateTime bought = Instant.parse(purchase.get("receiptDate").getAsString()).atZone(ZoneOffset.UTC);
        ChronoUnit[] units = {ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS, ChronoUnit.YEARS};
        return bought.plus((long) num(c, "expiryDateValue"), units[(int) num(c, "expiryDateType")]).toInstant().toEpochMilli();
    }

    /** The gateway's payment for the course in its price must have come (takePayment); once per course. */
    private static JsonElement purchase(StubServer s, StubServer.Req req) {
        JsonObject c = course(s, req);
        long courseId = c.get("id").getAsLong();
        String paymentId = req.str("paymentId");
        if (purchaseOf(s, req.userId(), courseId) != null) throw new ApiError(409, "Course already purchased");
        if (paymentId == null || s.takePayment(String.valueOf(courseId), paymentId, payable(c)) == null) throw new ApiError(402, "Payment not received");
        JsonObject purchase = new JsonObject();
        purchase.addProperty("userId", req.userId());
        purchase.addProperty("courseId", courseId);
        purchase.addProperty("paymentId", paymentId);
        purchase.addProperty("receiptDate", StubServer.isoDate(System.currentTimeMillis()));
        s.store.insert("storePurchases", purchase);
        return StubServer.message(true, "Course purchased");
    }

    /** /pages/store/receipts/{purchase id}/receipt.txt: the purchase's receipt, its course, buyer, payment and amount. */
    private static void receipt(StubServer s, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JsonObject p = parts.length > 4 && parts[4].matches("\\d+") ? s.store.get("storePurchases", Long.parseLong(parts[4])) : null;
        String text = "No such receipt";
        if (p != null) {
            JsonObject c = s.store.get("storeCourses", p.get("courseId").getAsLong());
            JsonObject paid = s.store.findOne("payments", o -> o.get("paymentId").equals(p.get("paymentId")));
            text = receiptText(s, String.valueOf(p.get("id").getAsLong()), "Course: " + c.get("name").getAsString(), p,
                    paid.get("amount").getAsLong(), p.get("receiptDate").getAsString());
        }
        StubServer.send(ex, p == null ? 404 : 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** A receipt's text: its number, what was bought, the buyer and payment of [paid] (userId, paymentId), the amount and date. */
    static String receiptText(StubServer s, String number, String item, JsonObject paid, long paise, String date) {
        return "Receipt " + number + "\n" + item + "\nBuyer: " + s.store.get("users", paid.get("userId").getAsLong()).get("name").getAsString()
                + "\nPayment: " + paid.get("paymentId").getAsString() + "\nAmount: " + String.format("%.2f", paise / 100.0) + "\nDate: " + date + "\n";
    }

    /** Students can be narrowed down to the batches of the organisation. */
    private static JsonElement recommendFilters(StubServer s, StubServer.Req req) {
        tutorsOnly(req);
        JsonArray options = new JsonArray();
        for (JsonObject b : s.store.find("batches", b -> b.get("orgId").getAsLong() == orgId(req))) {
            options.add(option(b.get("id").getAsInt(), b.get("name").getAsString()));
        }
        JsonArray list = new JsonArray();
        if (options.size() > 0) {
            JsonObject batch = new JsonObject();
            batch.addProperty("key", "batchId");
            batch.addProperty("type", "multiselect");
            batch.addProperty("title", "Batches");
            batch.add("options", options);
            list.add(batch);
        }
        return filters(list);
    }

    private static boolean inBatches(JsonObject user, String filter) {
        if (filter == null) return true;
        Set<String> wanted = set(filter);
        if (user.has("batchIds")) for (JsonElement e : user.getAsJsonArray("batchIds")) if (wanted.contains(e.getAsString())) return true;
        return false;
    }

    /** The organisation's students matching the search (name or mobile) and batch filter, by name, paged. */
    private static JsonElement recommendUsers(StubServer s, StubServer.Req req) {
        tutorsOnly(req);
        course(s, req);
        String search = req.query("search") == null ? "" : req.query("search").trim().toLowerCase();
        List<JsonObject> students = s.store.find("users", u -> u.get("orgId").getAsLong() == orgId(req)
                && "STUDENT".equals(u.get("role").getAsString())
                && (u.get("name").getAsString().toLowerCase().contains(search) || u.get("mobile").getAsString().contains(search))
                && inBatches(u, req.query("batchId")));
        students.sort(Comparator.comparing(u -> u.get("name").getAsString().toLowerCase()));
        JsonArray list = new JsonArray();
        for (JsonElement e : Store.page(students, req.page(), req.limit())) {
            JsonObject u = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("id", u.get("id"));
            row.add("name", u.get("name"));
            row.add("mobile", u.get("mobile"));
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("count", students.size());
        return StubServer.ok(data);
    }

    /** A title, a message of at most 200 characters and at least one student of the organisation. */
    private static JsonElement recommend(StubServer s, StubServer.Req req) {
        tutorsOnly(req);
        JsonObject c = course(s, req);
        String title = req.str("title") == null ? "" : req.str("title").trim();
        String message = req.str("message") == null ? "" : req.str("message").trim();
        if (title.isEmpty()) throw new ApiError(400, "Title is required");
        if (message.isEmpty() || message.length() > 200) throw new ApiError(400, "Message must have 1 to 200 characters");
        JsonArray ids = req.body.has("userIds") ? req.body.getAsJsonArray("userIds") : new JsonArray();
        if (ids.size() == 0) throw new ApiError(400, "Pick at least one student");
        for (JsonElement id : ids) {
            JsonObject u = s.store.get("users", id.getAsLong());
            if (u == null || u.get("orgId").getAsLong() != orgId(req) || !"STUDENT".equals(u.get("role").getAsString())) {
                throw new ApiError(400, "Unknown student " + id);
            }
        }
        JsonObject r = new JsonObject();
        r.add("courseId", c.get("id"));
        r.addProperty("byUserId", req.userId());
        r.addProperty("title", title);
        r.addProperty("message", message);
        r.add("sendSms", req.body.get("sendSms"));
        r.add("userIds", ids);
        s.store.insert("recommendations", r);
        return StubServer.message(true, "Recommended to " + ids.size() + " students");
    }

    /** Tutors delete a batch of one of the organisation's courses. */
    private static JsonElement deleteBatch(StubServer s, StubServer.Req req) {
        tutorsOnly(req);
        String code = req.param("batchCode");
        JsonObject b = s.store.findOne("storeBatches", o -> code.equals(o.get("batchCode").getAsString()));
        JsonObject c = b == null ? null : s.store.get("storeCourses", b.get("courseId").getAsLong());
        if (c == null || c.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such batch");
        s.store.delete("storeBatches", b.get("id").getAsLong());
        return StubServer.message(true, "Batch deleted");
    }
}
