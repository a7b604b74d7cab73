// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of grow videos and bundle purchases.
// Grow videos: the organisation's templates live in "growTemplates" ({id, orgId, name, previewUrl, fields: [{key,
// label}]}); a tutor's video made from a filled template goes to "growVideos" ({id, userId, templateId, title, url,
// shareText, categoryType}). Rendering a video is not rebuilt here: a made video plays its template's preview. A home
// card ("cards") holding a template names it (templateId).
// Bundles: a store course names the courses sold with it in "bundleCourseIds"; an order ("storeOrders" {id, userId,
// courseIds, amount, status, gatewayCode, methodCode}) is paid once the payment gateway captured a payment for it
// (StubServer.takePayment), verified by the app or on the order's complete page that the checkout opens. A course's
// contents, made in the organisation's admin, live in "storeContents" ({courseId, name, url, type (2 video, 3
// document), isSamplingEnabled, samplingDuration (seconds), isEncrypted}); its batches' page lists them.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GrowBundleRoutes {
    private GrowBundleRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/grow/my-videos", true, req -> myVideos(s, req));
        s.route("DELETE", "/v1/grow/my-videos/{id}", true, req -> deleteVideo(s, req));
        s.route("GET", "/v1/grow/templates/{id}/recipients", true, req -> recipients(s, req));
        s.route("GET", "/v1/grow/templates/{id}/form", true, req -> form(s, req));
        s.route("POST", "/v1/grow/templates/{id}/videos", true, req -> createVideo(s, req));
        s.route("GET", "/v1/store/user-state", true, req -> userState(req));
        s.route("GET", "/v1/store/courses/{id}/bundles", true, req -> bundles(s, req));
        s.route("GET", "/v1/store/courses/{id}/pricing", true, req -> pricing(s, req));
        s.route("POST", "/v1/store/orders", true, req -> createOrder(s, req));
        s.route("POST", "/v1/store/orders/{id}/verify", true, req -> verify(s, req));
        s.route("GET", "/v1/store/gateways", true, req -> gateways(s, req));
        s.page("/pages/store/batches/", ex -> batchPage(s, ex));
        s.page("/pages/store/orders/", ex -> orderPage(s, ex));
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject template(StubServer s, StubServer.Req req) {
        JsonObject t = s.store.get("growTemplates", req.longParam("id"));
        if (t == null || t.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such template");
        return t;
    }

    /** The caller's videos, newest first, paged: {list: {myVideosList, count}}. */
    private static JsonElement myVideos(StubServer s, StubServer.Req req) {
        List<JsonObject> found = s.store.find("growVideos", v -> v.get("userId").getAsLong() == req.userId());
        found.sort(Comparator.comparing((JsonObject v) -> v.get("id").getAsLong()).reversed());
        JsonArray rows = new JsonArray();
        for (JsonElement e : Store.page(found, req.page(), req.limit())) {
            JsonObject v = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("videoId", v.get("id").getAsString());
            row.add("videoTitle", v.get("title"));
            row.add("videoUrl", v.get("url"));
            row.add("thumbnailUrl", v.get("thumbnailUrl"));
            row.add("shareText", v.get("shareText"));
            row.add("categoryType", v.get("categoryType"));
            rows.add(row);
        }
        JsonObject list = new JsonObject();
        list.add("myVideosList", rows);
        list.addProperty("count", found.size());
        JsonObject out = new JsonObject();
        out.add("list", list);
        return out;
    }

    private static JsonElement deleteVideo(StubServer s, StubServer.Req req) {
        long id = req.longParam("id");
        JsonObject v = s.store.get("growVideos", id);
        if (v == null || v.get("userId").getAsLong() != req.userId()) throw new ApiError(404, "No such video");
        s.store.delete("growVideos", id);
        return StubServer.message(true, "Video deleted");
    }

    /** The organisation's batches or store courses a template's video can be made for, as [{id, name}]. */
    private static JsonElement recipients(StubServer s, StubServer.Req req) {
        template(s, req);
        String coll = "course".equals(req.query("type")) ? "storeCourses" : "batches";
        JsonArray out = new JsonArray();
        for (JsonObject o : s.store.find(coll, o -> o.get("orgId").getAsLong() == orgId(req))) {
            JsonObject row = new JsonObject();
            row.add("id", o.get("id"));
            row.add("name", o.get("name"));
            out.add(row);
        }
        return out;
    }

    /** The template's fields, those naming the batch, course or tutor filled in. */
    private static JsonElement form(StubServer s, StubServer.Req req) {
        JsonObject t = template(s, req);
        JsonObject batch = req.query("batchCode") == null ? null : s.store.get("batches", Long.parseLong(req.query("batchCode")));
        JsonObject course = req.query("courseId") == null ? null : s.store.get("storeCourses", Long.parseLong(req.query("courseId")));
        JsonArray fields = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("fields")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            String key = text(f, "key");
            String value = "batchName".equals(key) && batch != null ? text(batch, "name")
                    : "courseName".equals(key) && course != null ? text(course, "name")
                    : "tutorName".equals(key) ? text(req.user, "name") : null;
            f.addProperty("value", value);
            fields.add(f);
        }
        JsonObject form = new JsonObject();
        form.addProperty("templateId", t.get("id").getAsString());
        form.add("templateName", t.get("name"));
        form.addProperty("batchCode", req.query("batchCode"));
        form.addProperty("courseId", req.query("courseId"));
        form.add("fields", fields);
        JsonObject out = new JsonObject();
        out.add("videoTemplateFormModel", form);
        return out;
    }

    /** Makes the caller's video from the filled form; every field of the template needs a value. */
    private static JsonElement createVideo(StubServer s, StubServer.Req req) {
        JsonObject t = template(s, req);
        JsonObject values = req.body.has("fields") ? req.body.getAsJsonObject("fields") : new JsonObject();
        List<String> parts = new ArrayList<>();
        for (JsonElement e : t.getAsJsonArray("fields")) {
            String key = text(e.getAsJsonObject(), "key");
            String value = text(values, key);
            if (value == null || value.trim().isEmpty()) throw new ApiError(400, text(e.getAsJsonObject(), "label") + " is required");
            parts.add(value.trim());
        }
        JsonObject v = new JsonObject();
        v.addProperty("userId", req.userId());
        v.add("templateId", t.get("id"));
        v.addProperty("title", text(t, "name") + (parts.isEmpty() ? "" : " - " + parts.get(0)));
        // No video is rendered from the filled values; the url is the template's preview URL, so
        // every video made from one template plays the same clip, and only its title and share
        // text carry the values entered.
        v.add("url", t.get("previewUrl"));
        v.addProperty("shareText", String.join(", ", parts));
        v.addProperty("categoryType", req.str("categoryType"));
        s.store.insert("growVideos", v);
        JsonObject out = StubServer.message(true, "Video made");
        out.addProperty("videoId", v.get("id").getAsString());
        return out;
    }

    private static JsonElement userState(StubServer.Req req) {
        JsonObject out = new JsonObject();
        out.addProperty("state", text(req.user, "state"));
        return out;
    }

    private static JsonObject course(StubServer s, StubServer.Req req, long id) {
        JsonObject c = s.store.get("storeCourses", id);
        if (c == null || c.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such course");
        return c;
    }

    private static float num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsFloat() : 0f;
    }

    /** What the buyer pays for a course, in paise. */
    private static long payable(JsonObject c) {
        return Math.round((num(c, "price") - num(c, "discount")) * 100);
    }

    private static Set<Long> bundleIds(JsonObject c) {
        Set<Long> ids = new LinkedHashSet<>();
        if (c.has("bundleCourseIds")) for (JsonElement e : c.getAsJsonArray("bundleCourseIds")) ids.add(e.getAsLong());
        return ids;
    }

    private static JsonElement bundles(StubServer s, StubServer.Req req) {
        JsonObject main = course(s, req, req.longParam("id"));
        JsonArray rows = new JsonArray();
        for (long id : bundleIds(main)) {
            JsonObject c = course(s, req, id);
            JsonObject row = new JsonObject();
            row.add("id", c.get("id"));
            row.add("name", c.get("name"));
            row.add("description", c.get("description"));
            row.addProperty("price", payable(c));
            row.add("thumbnail", c.get("thumbnail"));
            rows.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("bundleCourses", rows);
        return out;
    }

    /** The main course and those picked of its bundle; a course not in its bundle answers 400. */
    private static List<JsonObject> selection(StubServer s, StubServer.Req req, JsonObject main, Iterable<Long> picked) {
        List<JsonObject> courses = new ArrayList<>();
        courses.add(main);
        Set<Long> allowed = bundleIds(main);
        for (long id : picked) {
            if (id == main.get("id").getAsLong()) continue;
            if (!allowed.contains(id)) throw new ApiError(400, "Course " + id + " is not sold with this course");
            courses.add(course(s, req, id));
        }
        return courses;
    }

    private static long total(List<JsonObject> courses) {
        long total = 0;
        for (JsonObject c : courses) total += payable(c);
        return total;
    }

    private static JsonElement pricing(StubServer s, StubServer.Req req) {
        JsonObject main = course(s, req, req.longParam("id"));
        List<Long> picked = new ArrayList<>();
        String ids = req.query("courseIds");
        if (ids != null) for (String id : ids.split(",")) if (!id.trim().isEmpty()) picked.add(Long.parseLong(id.trim()));
        List<JsonObject> courses = selection(s, req, main, picked);
        JsonArray rows = new JsonArray();
        for (JsonObject c : courses) rows.add(row(text(c, "name"), payable(c)));
        long total = total(courses);
        rows.add(row("Total", total));
        JsonObject coupon = new JsonObject();
        coupon.add("code", null);
        coupon.add("priceDetails", rows);
        JsonObject button = new JsonObject();
        button.addProperty("text", String.format("Pay \u20B9%.2f", total / 100.0));
        button.addProperty("value", total);
        JsonObject label = new JsonObject();
        label.add("submitButton", button);
        JsonObject data = new JsonObject();
        data.add("couponsList", new JsonArray());
        data.getAsJsonArray("couponsList").add(coupon);
        data.add("label", label);
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private static JsonObject row(String title, long amount) {
        JsonObject row = new JsonObject();
        row.addProperty("title", title);
        row.addProperty("amount", amount);
        return row;
    }

    /**
     * Creates the order for the courses (the first is the main course), less the discount of a coupon applied at the
     * checkout (redemptionId), or updates the caller's unpaid order given.
     */
    private static JsonElement createOrder(StubServer s, StubServer.Req req) {
        JsonArray ids = req.body.has("courseIds") ? req.body.getAsJsonArray("courseIds") : new JsonArray();
        if (ids.size() == 0) throw new ApiError(400, "No course to buy");
        List<Long> picked = new ArrayList<>();
        for (JsonElement e : ids) picked.add(e.getAsLong());
        JsonObject main = null;
        for (long id : picked) {
            Set<Long> sold = bundleIds(course(s, req, id));
            sold.add(id);
            if (sold.containsAll(picked)) {
                main = course(s, req, id);
                break;
            }
        }
        if (main == null) throw new ApiError(400, "These courses are not sold together");
        List<JsonObject> courses = selection(s, req, main, picked);
        long total = total(courses);
        String redemptionId = req.str("redemptionId");
        JsonObject redemption = redemptionId == null || !redemptionId.matches("\\d+") ? null : s.store.get("couponRedemptions", Long.parseLong(redemptionId));
        if (redemptionId != null && (redemption == null || redemption.get("userId").getAsLong() != req.userId() || !"applied".equals(text(redemption, "status"))))
            throw new ApiError(400, "The coupon is no longer applied");
        if (redemption != null) total -= redemption.get("discount").getAsLong();
        String amount = req.str("amount");
        if (amount != null && Long.parseLong(amount) != total) throw new ApiError(409, "The price has changed, please try again");
        JsonArray courseIds = new JsonArray();
        for (JsonObject c : courses) courseIds.add(c.get("id"));
        JsonObject fields = new JsonObject();
        fields.addProperty("userId", req.userId());
        fields.add("courseIds", courseIds);
        fields.addProperty("amount", total);
        fields.addProperty("status", "created");
        fields.addProperty("gatewayCode", req.str("gatewayCode"));
        fields.addProperty("methodCode", req.str("methodCode"));
        if (redemption != null) fields.add("redemptionId", redemption.get("id"));
        String orderId = req.str("orderId");
        JsonObject order = orderId == null || !orderId.matches("\\d+") ? null : s.store.get("storeOrders", Long.parseLong(orderId));
        if (order != null && order.get("userId").getAsLong() == req.userId() && "created".equals(text(order, "status"))) {
            s.store.update("storeOrders", order.get("id").getAsLong(), fields);
        } else {
            order = s.store.insert("storeOrders", fields);
        }
        if (redemption != null) {
            JsonObject ordered = new JsonObject();
            ordered.addProperty("status", "ordered");
            s.store.update("couponRedemptions", redemption.get("id").getAsLong(), ordered);
        }
        JsonObject out = StubServer.message(true, "Order created");
        out.addProperty("orderId", order.get("id").getAsString());
        out.addProperty("amount", total);
        out.add("gatewayCode", order.get("gatewayCode"));
        String page = "http://127.0.0.1:" + s.port() + "/pages/store/orders/" + order.get("id").getAsString();
        out.addProperty("completeUrl", page + "/complete?orderId=" + order.get("id").getAsString());
        out.addProperty("errorUrl", page + "/error");
        return out;
    }

    /** {"response": {showModal, defaultGatewayCode, methods}}: the organisation's gateways ("paymentGateways"). */
    private static JsonElement gateways(StubServer s, StubServer.Req req) {
        JsonObject org = s.store.require("organisations", orgId(req));
        JsonArray codes = org.getAsJsonArray("paymentGateways");
        if (codes.isEmpty()) throw new ApiError(404, "No payment gateway");
        JsonArray methods = new JsonArray();
        for (JsonElement code : codes) {
            JsonObject m = new JsonObject();
            m.add("name", code);
            m.add("gatewayCode", code);
            methods.add(m);
        }
        JsonObject response = new JsonObject();
        response.addProperty("showModal", codes.size() > 1 ? 1 : 0);
        response.add("defaultGatewayCode", codes.get(0));
        response.add("methods", methods);
        JsonObject out = new JsonObject();
        out.add("response", response);
        return out;
    }

    /** Marks the order paid once a payment for it of its amount was captured; the buyer then has each course. */
    private static JsonElement verify(StubServer s, StubServer.Req req) {
        JsonObject order = s.store.get("storeOrders", req.longParam("id"));
        if (order == null || order.get("userId").getAsLong() != req.userId()) throw new ApiError(404, "No such order");
        pay(s, order, req.str("paymentId"));
        String state = req.str("state");
        if (state != null && !state.trim().isEmpty()) {
            JsonObject fields = new JsonObject();
            fields.addProperty("state", state.trim());
            s.store.update("users", req.userId(), fields);
        }
        return StubServer.message(true, "Payment verified");
    }

    /** Marks the order paid once its payment was captured (else 402); its buyer then has each course. */
    private static synchronized void pay(StubServer s, JsonObject order, String paymentId) {
        if (!"created".equals(text(order, "status"))) throw new ApiError(409, "Order already paid");
        if (paymentId == null || s.takePayment(order.get("id").getAsString(), paymentId, order.get("amount").getAsLong()) == null)
            throw new ApiError(402, "Payment not received");
        long userId = order.get("userId").getAsLong();
        JsonObject paid = new JsonObject();
        paid.addProperty("status", "paid");
        paid.addProperty("paymentId", paymentId);
        s.store.update("storeOrders", order.get("id").getAsLong(), paid);
        JsonObject redemption = order.has("redemptionId") ? s.store.get("couponRedemptions", order.get("redemptionId").getAsLong()) : null;
        JsonObject coupon = redemption == null ? null : s.store.findOne("coupons", c -> c.get("code").equals(redemption.get("code")));
        if (coupon != null) {
            JsonObject use = new JsonObject();
            use.addProperty("userId", userId);
            use.add("orderId", order.get("id"));
            JsonObject usages = new JsonObject();
            usages.add("usages", coupon.getAsJsonArray("usages").deepCopy());
            usages.getAsJsonArray("usages").add(use);
            s.store.update("coupons", coupon.get("id").getAsLong(), usages);
        }
        for (JsonElement id : order.getAsJsonArray("courseIds")) {
            JsonObject purchase = new JsonObject();
            purchase.addProperty("userId", userId);
            purchase.add("courseId", id);
            purchase.addProperty("paymentId", paymentId);
            purchase.addProperty("receiptDate", StubServer.isoDate(System.currentTimeMillis()));
            s.store.insert("storePurchases", purchase);
        }
    }

    /**
     * /pages/store/orders/{id}/complete?gatewayPaymentId=: the checkout's page once paid, which takes the payment for
     * the order (as verify does) and says what was bought; /pages/store/orders/{id}/error: the page of a checkout given
     * up, the order left unpaid.
     */
    private static void orderPage(StubServer s, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JsonObject order = parts.length == 6 && parts[4].matches("\\d+") ? s.store.get("storeOrders", Long.parseLong(parts[4])) : null;
        Map<String, String> query = new HashMap<>();
        StubServer.parseForm(ex.getRequestURI().getRawQuery(), query);
        int status = 200;
        String body;
        if (order == null) {
            status = 404;
            body = "No such order";
        } else if ("error".equals(parts[5])) {
            body = "The payment was not completed; nothing was bought.";
        } else {
            try {
                pay(s, order, query.get("gatewayPaymentId"));
                List<String> names = new ArrayList<>();
                for (JsonElement id : order.getAsJsonArray("courseIds")) names.add(text(s.store.get("storeCourses", id.getAsLong()), "name"));
                body = "Payment received. You have bought " + html(String.join(", ", names)) + ".";
            } catch (ApiError e) {
                status = e.code;
                body = html(e.getMessage());
            }
        }
        StubServer.send(ex, status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The batch's course with its name, description and contents; its buttons call the app through the "mobile" bridge:
     * a sampled content's preview while the course is not bought, each content's download once it is (the page's
     * script asks the server, with the app's token, which applies).
     */
    private static void batchPage(StubServer s, HttpExchange ex) throws IOException {
        String code = ex.getRequestURI().getPath().substring("/pages/store/batches/".length());
        JsonObject batch = s.store.findOne("storeBatches", b -> code.equals(text(b, "batchCode")));
        JsonObject course = batch == null ? null : s.store.get("storeCourses", batch.get("courseId").getAsLong());
        StringBuilder contents = new StringBuilder("<ul>");
        if (course != null) for (JsonObject c : s.store.find("storeContents", c -> c.get("courseId").getAsLong() == course.get("id").getAsLong())) {
            JsonObject content = new JsonObject();
            for (String field : new String[]{"id", "name", "url", "courseId", "type", "isSamplingEnabled", "samplingDuration"}) {
                if (c.has(field)) content.add(field, c.get(field));
            }
            String json = html(content.toString());
            contents.append("<li data-name=\"").append(html(text(c, "name"))).append("\">").append(html(text(c, "name")));
            if (num(c, "isSamplingEnabled") == 1) contents.append(" <button class=\"preview\" data-content=\"").append(json)
                    .append("\" onclick=\"mobile.openPlayer(this.dataset.content)\">Preview</button>");
            contents.append(" <button class=\"download\" data-content=\"").append(json).append("\" onclick=\"mobile.handleContentDownload(this.dataset.content, ")
                    .append(num(c, "isEncrypted") == 1).append(")\">Download</button></li>");
        }
        String body = course == null ? "<p>No such batch</p>"
                : "<h3>" + html(text(course, "name")) + "</h3><p>" + html(text(batch, "name")) + "</p><p>" + html(text(course, "description"))
                + "</p>" + contents + "</ul><p>State: <span id=\"state\"></span></p>"
                + "<button onclick=\"mobile.updateSelectedState(prompt('State'));mobile.getDefaultState()\">Change state</button>"
                + "<script>function fetchDefaultState(j){document.getElementById('state').innerText=JSON.parse(j).stateSelected||''}"
                + "mobile.getDefaultState();"
                + "fetch('/v1/store/courses/" + course.get("id").getAsLong() + "',{headers:{Authorization:mobile.getAccessToken()}}).then(function(r){return r.json()})"
                + ".then(function(d){document.querySelectorAll(d.data.isPurchased==1?'.preview':'.download').forEach(function(b){b.remove()})})</script>";
        StubServer.send(ex, course == null ? 404 : 200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
