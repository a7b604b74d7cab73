// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the homes: a student joins a batch with its code; the sticky card of the store course the
// user last looked at ("recentCourseId" on the user, set by the course details) until it is bought or closed; the
// organisation's roadblocks (full-screen announcements made in its admin: "roadblocks" on the organisation).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class HomesRoutes {
    private HomesRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/batches/{batchCode}/join", true, req -> join(s, req));
        s.route("GET", "/v1/home/sticky-card", true, req -> stickyCard(s, req));
        s.route("POST", "/v1/home/sticky-card/dismiss", true, req -> dismissCard(s, req));
        s.route("GET", "/v1/home/roadblocks", true, req -> roadblocks(s, req));
    }

    /**
     * The signed-in student joins the organisation's batch of that code (404 when there is none): {"data": {"redirect": 0,
     * "batchCode"}}, where redirect 0 means the student is in the batch and it can be opened.
     */
    private static JsonElement join(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        if (!"STUDENT".equals(req.user.get("role").getAsString())) throw new ApiError(400, "Only a student can join a batch");
        long batchId = batch.get("id").getAsLong();
        if (!StudentsRoutes.has(req.user, "batchIds", batchId)) {
            JsonArray ids = req.user.has("batchIds") ? req.user.getAsJsonArray("batchIds").deepCopy() : new JsonArray();
            ids.add(batchId);
            JsonObject fields = new JsonObject();
            fields.add("batchIds", ids);
            s.store.update("users", req.user.get("id").getAsLong(), fields);
        }
        JsonObject data = new JsonObject();
        data.addProperty("redirect", 0);
        data.addProperty("batchCode", batch.get("batchCode").getAsString());
        return StubServer.ok(data);
    }

    /** The course of the sticky card: the one last looked at, unless bought or its card was closed; else null. */
    private static JsonObject recentCourse(StubServer s, StubServer.Req req) {
        if (!req.user.has("recentCourseId")) return null;
        long courseId = req.user.get("recentCourseId").getAsLong();
        if (req.user.has("dismissedCourseId") && req.user.get("dismissedCourseId").getAsLong() == courseId) return null;
        if (StoreRoutes.purchaseOf(s, req.userId(), courseId) != null) return null;
        return s.store.findOne("storeCourses", c -> c.get("id").getAsLong() == courseId);
    }

    /**
     * {"data": {"bgColor", "card": {title, imageUrl, emblem1, cta, cta2}}} for the recent course, or {"data": null}:
     * cta opens the store, cta2 checks the course out (PAYMENT_CHECKOUT, its course info as JSON in paramFour), with the
     * coupon the student can use that takes the most off the price (its code also in paramFive).
     */
    private static JsonElement stickyCard(StubServer s, StubServer.Req req) {
        JsonObject c = recentCourse(s, req);
        if (c == null) return StubServer.ok(null);
        JsonObject coupon = CouponRoutes.best(s, req.user, List.of(c.get("id").getAsLong()), StoreRoutes.payable(c));
        double amount = (StoreRoutes.payable(c) - (coupon == null ? 0 : CouponRoutes.discount(coupon, StoreRoutes.payable(c)))) / 100.0;
        JsonObject info = new JsonObject();
        info.addProperty("courseName", c.get("name").getAsString());
        JsonArray ids = new JsonArray();
        ids.add(c.get("id"));
        info.add("courseList", ids);
        info.addProperty("courseStringArray", c.get("id").getAsString());
        info.addProperty("currentAmount", amount);
        JsonObject checkout = new JsonObject();
        checkout.addProperty("screen", "PAYMENT_CHECKOUT");
        checkout.addProperty("paramThree", "COURSE");
        if (coupon != null) {
            info.add("couponCode", coupon.get("code"));
            info.addProperty("isCouponApplied", 1);
            checkout.add("paramFive", coupon.get("code"));
        }
        checkout.addProperty("paramFour", info.toString());
        JsonObject store = new JsonObject();
        store.addProperty("screen", "SCREEN_STORE");
        JsonObject card = new JsonObject();
        card.add("title", c.get("name"));
        if (c.has("thumbnail")) card.add("imageUrl", c.get("thumbnail"));
        card.add("emblem1", cta("\u20b9" + Math.round(amount), null));
        card.add("cta", cta("View", store));
        card.add("cta2", cta("Buy now", checkout));
        JsonObject data = new JsonObject();
        data.addProperty("bgColor", "#1A237E");
        data.add("card", card);
        return StubServer.ok(data);
    }

    private static JsonObject cta(String text, JsonObject deeplink) {
        JsonObject cta = new JsonObject();
        cta.addProperty("text", text);
        if (deeplink != null) cta.add("deeplink", deeplink);
        return cta;
    }

    /** The card was closed: the recent course's card is not shown again. */
    private static JsonElement dismissCard(StubServer s, StubServer.Req req) {
        JsonObject c = recentCourse(s, req);
        if (c == null) throw new ApiError(404, "No card to close");
        JsonObject fields = new JsonObject();
        fields.add("dismissedCourseId", c.get("id"));
        s.store.update("users", req.userId(), fields);
        return StubServer.message(true, null);
    }

    /** {"data": [{roadblockCategoryId, creative, deeplink}]}: the organisation's roadblocks that the user's role sees. */
    private static JsonElement roadblocks(StubServer s, StubServer.Req req) {
        JsonObject org = s.store.require("organisations", req.user.get("orgId").getAsLong());
        return StubServer.ok(org.has("roadblocks") ? StartRoutes.forRole(org.getAsJsonArray("roadblocks"), req.user.get("role").getAsString()) : new JsonArray());
    }
}
