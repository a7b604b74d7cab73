// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the notifications group: a tutor's notifications to batches, courses or every student of
// the organisation (create, edit, schedule, delete), the received / sent / scheduled lists, marking one read, and
// the SMS count of a text. Notifications live in "notifications" ({orgId, createdBy, type, message, recipients,
// recipientIds, scheduledAt, sendSMS, deeplinkForEdit, imageUrl, imageName, createdAt, readBy}).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class NotificationRoutes {
    private static final int PAGE_SIZE = 20;
    private static final int SMS_LENGTH = 160;

    private NotificationRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/notifications", true, req -> list(s, req));
        s.route("POST", "/v1/notifications", true, req -> create(s, req));
        s.route("PUT", "/v1/notifications/{id}", true, req -> update(s, req));
        s.route("DELETE", "/v1/notifications/{id}", true, req -> delete(s, req));
        s.route("PUT", "/v1/notifications/{id}/read", true, req -> read(s, req));
        s.route("GET", "/v1/notifications/unread-count", true, req -> unreadCount(s, req));
        s.route("POST", "/v1/notifications/sms-count", true, NotificationRoutes::smsCount);
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    /** Sent once its scheduled time (if any) has passed. */
    private static boolean isSent(JsonObject n) {
        String at = n.has("scheduledAt") ? n.get("scheduledAt").getAsString() : "";
        if (at.isEmpty()) return true;
        try {
            return StubServer.isoMillis(at) <= System.currentTimeMillis();
        } catch (DateTimeParseException e) {
            return true;
        }
    }

    private static boolean has(JsonObject o, String field, long id) {
        if (!o.has(field) || !o.get(field).isJsonArray()) return false;
        for (JsonElement e : o.getAsJsonArray(field)) if (e.getAsLong() == id) return true;
        return false;
    }

    private static boolean sentBy(JsonObject n, StubServer.Req req) {
        return n.get("orgId").getAsLong() == orgId(req) && n.get("createdBy").getAsLong() == req.userId();
    }

    /** ?type=RECEIVED|SENT|SCHEDULED&page=: the user's notifications of that kind, newest first, with the scheduled count. */
    private static JsonElement list(StubServer s, StubServer.Req req) {
        String type = req.query("type") == null ? "RECEIVED" : req.query("type");
        long me = req.userId();
        List<JsonObject> rows = s.store.find("notifications", n -> switch (type) {
            case "SENT" -> sentBy(n, req) && isSent(n);
            case "SCHEDULED" -> sentBy(n, req) && !isSent(n);
            default -> isSent(n) && has(n, "recipientIds", me);
        });
        rows.sort(Comparator.comparing((JsonObject n) -> n.get("id").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonElement n : Store.page(rows, req.page(), PAGE_SIZE)) out.add(view(s, n.getAsJsonObject(), me));
        JsonObject response = new JsonObject();
        response.add("notifications", out);
        response.addProperty("totalCount", rows.size());
        response.addProperty("scheduledCount", s.store.find("notifications", n -> sentBy(n, req) && !isSent(n)).size());
        return response;
    }

    /** {"data": {"count"}}: the user's received notifications that he has not read. */
    private static JsonElement unreadCount(StubServer s, StubServer.Req req) {
        long me = req.userId();
        JsonObject data = new JsonObject();
        data.addProperty("count", s.store.find("notifications", n -> isSent(n) && has(n, "recipientIds", me) && !has(n, "readBy", me)).size());
        return StubServer.ok(data);
    }

    private static JsonObject view(StubServer s, JsonObject n, long me) {
        JsonObject row = n.deepCopy();
        row.remove("recipientIds");
        row.remove("readBy");
        row.addProperty("_id", String.valueOf(n.get("id").getAsLong()));
        String created = StubServer.isoDate(n.get("createdAt").getAsLong());
        row.addProperty("createdAt", created);
        row.addProperty("notificationDate", n.get("scheduledAt").getAsString().isEmpty() ? created : n.get("scheduledAt").getAsString());
        JsonObject tutor = s.store.get("users", n.get("createdBy").getAsLong());
        row.addProperty("tutorName", tutor == null ? "" : tutor.get("name").getAsString());
        row.addProperty("isRead", has(n, "readBy", me) ? 1 : 0);
        return row;
    }

    private static List<Long> ids(JsonObject body, String field) {
        List<Long> out = new ArrayList<>();
        if (body.has(field) && body.get(field).isJsonArray()) for (JsonElement e : body.getAsJsonArray(field)) out.add(e.getAsLong());
        return out;
    }

    private static int flag(JsonObject body, String field) {
        return body.has(field) && !body.get(field).isJsonNull() ? body.get(field).getAsInt() : 0;
    }

    /** The organisation's students (and their parents) the body names: batches, courses, or all who have the app. */
    private static JsonArray recipientIds(StubServer s, StubServer.Req req, JsonObject body) {
        List<Long> batches = ids(body, "batchIdArr");
        List<Long> courses = ids(body, "courseIdArr");
        List<Long> unBatches = ids(body, "unselectedBatchIdArr");
        List<Long> unCourses = ids(body, "unselectCourseIdArr");
        boolean allBatches = flag(body, "allBatches") == 1;
        boolean allCourses = flag(body, "allCourses") == 1;
        boolean everyone = flag(body, "appDownloads") == 1;
        JsonArray out = new JsonArray();
        for (JsonObject u : s.store.find("users", u -> u.get("orgId").getAsLong() == orgId(req)
                && "STUDENT".equals(u.get("role").getAsString()))) {
            boolean in = everyone;
            for (JsonElement b : u.has("batchIds") ? u.getAsJsonArray("batchIds") : new JsonArray()) {
                long id = b.getAsLong();
                in |= batches.contains(id) || (allBatches && !unBatches.contains(id));
            }
            for (JsonElement c : u.has("courseIds") ? u.getAsJsonArray("courseIds") : new JsonArray()) {
                long id = c.getAsLong();
                in |= courses.contains(id) || (allCourses && !unCourses.contains(id));
            }
            if (!in) continue;
            out.add(u.get("id").getAsLong());
            if (u.has("parentIds")) out.addAll(u.getAsJsonArray("parentIds"));
        }
        return out;
    }

    private static JsonObject fields(StubServer.Req req) {
        JsonObject body = req.body;
        String title = body.has("notificationType") ? body.get("notificationType").getAsString().trim() : "";
        if (title.length() < 3) throw new ApiError(400, "Title must have at least 3 characters");
        String at = body.has("scheduledAt") && !body.get("scheduledAt").isJsonNull() ? body.get("scheduledAt").getAsString() : "";
        if (!at.isEmpty()) {
            try {
                if (StubServer.isoMillis(at) <= System.currentTimeMillis()) throw new ApiError(400, "Scheduled time has passed");
            } catch (DateTimeParseException e) {
                throw new ApiError(400, "Bad scheduledAt");
            }
        }
        JsonObject n = new JsonObject();
        n.addProperty("type", title);
        n.addProperty("message", req.str("notificationText") == null ? "" : req.str("notificationText"));
        n.addProperty("scheduledAt", at);
        n.addProperty("sendSMS", flag(body, "sendSMS"));
        n.addProperty("deeplinkForEdit", req.str("deeplinkForEdit"));
        n.addProperty("imageUrl", req.str("imageUrl"));
        n.addProperty("imageName", req.str("imageName"));
        return n;
    }

    private static JsonElement create(StubServer s, StubServer.Req req) {
        if (!"TUTOR".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only tutors send notifications");
        JsonObject n = fields(req);
        JsonArray to = recipientIds(s, req, req.body);
        n.addProperty("orgId", orgId(req));
        n.addProperty("createdBy", req.userId());
        n.addProperty("recipients", req.str("recipients") == null ? "" : req.str("recipients"));
        n.add("recipientIds", to);
        n.add("readBy", new JsonArray());
        JsonObject stored = s.store.insert("notifications", n);
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("message", "Notification sent to " + to.size() + " users");
        out.addProperty("id", stored.get("id").getAsLong());
        return out;
    }

    private static JsonObject own(StubServer s, StubServer.Req req) {
        JsonObject n = s.store.get("notifications", req.longParam("id"));
        if (n == null || !sentBy(n, req)) throw new ApiError(404, "Notification not found");
        return n;
    }

    /** Only a scheduled notification can be edited; its recipients stay. */
    private static JsonElement update(StubServer s, StubServer.Req req) {
        JsonObject n = own(s, req);
        if (isSent(n)) throw new ApiError(400, "A sent notification can't be edited");
        s.store.update("notifications", n.get("id").getAsLong(), fields(req));
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("message", "Notification updated");
        return out;
    }

    private static JsonElement delete(StubServer s, StubServer.Req req) {
        s.store.delete("notifications", own(s, req).get("id").getAsLong());
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.addProperty("message", "Notification deleted");
        return out;
    }

    private static JsonElement read(StubServer s, StubServer.Req req) {
        JsonObject n = s.store.get("notifications", req.longParam("id"));
        long me = req.userId();
        if (n == null || !has(n, "recipientIds", me)) throw new ApiError(404, "Notification not found");
        if (!has(n, "readBy", me)) {
            JsonArray readBy = n.getAsJsonArray("readBy").deepCopy();
            readBy.add(me);
            JsonObject change = new JsonObject();
            change.add("readBy", readBy);
            s.store.update("notifications", n.get("id").getAsLong(), change);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        return out;
    }

    /** {text}: how many 160-character SMS the text takes and how full the last one is. */
    private static JsonElement smsCount(StubServer.Req req) {
        String text = req.str("text") == null ? "" : req.str("text");
        int count = text.isEmpty() ? 0 : (text.length() + SMS_LENGTH - 1) / SMS_LENGTH;
        int used = text.length() - Math.max(0, count - 1) * SMS_LENGTH;
        JsonObject out = new JsonObject();
        out.addProperty("smsLength", count);
        out.addProperty("smsPercentage", count == 0 ? 0f : used * 100f / SMS_LENGTH);
        JsonArray info = new JsonArray();
        info.add("One SMS holds " + SMS_LENGTH + " characters.");
        info.add("This text takes " + count + " SMS per recipient.");
        out.add("infoMessageList", info);
        return out;
    }
}
