// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the organisation's admission enquiries: the list under the filters (statuses, follow-up
// kinds, assignees, sources, subjects, a date range of "dd MMM yyyy" days), create and update, status change, delete,
// and each enquiry's follow-ups (pending, or done and missed as its history; schedule; mark). Enquiries live in
// "enquiries" ({orgId, name, mobile, subject, source, notes, status, assignedLead, assignedLeadName, createdAt
// "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", recentFollowUpType, recentFollowUpTime}); follow-ups in "enquiryActivities"
// ({enquiryId, type call|demo|counselling, endTime "yyyy-MM-dd HH:mm:ss", status pending|done|missed}). An enquiry
// made with sendSms=1 uses one of the organisation's smsCredits when any is left. The tutorId query (the caretaker
// tutor acted for) is not needed here: every tutor of the organisation sees its enquiries.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class EnquiryRoutes {
    private static final String[] FIELDS = {"name", "mobile", "subject", "source", "notes", "status", "assignedLead",
            "assignedLeadName", "createdAt", "recentFollowUpType", "recentFollowUpTime"};
    private static final List<String> STATUSES = Arrays.asList("open", "interested", "converted", "closed");
    private static final List<String> TYPES = Arrays.asList("call", "demo", "counselling");

    private EnquiryRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/enquiries", true, req -> list(s, req));
        s.route("POST", "/v1/enquiries", true, req -> create(s, req));
        s.route("PUT", "/v1/enquiries/{id}", true, req -> update(s, req));
        s.route("DELETE", "/v1/enquiries/{id}", true, req -> delete(s, req));
        s.route("PUT", "/v1/enquiries/{id}/status", true, req -> status(s, req));
        s.route("GET", "/v1/enquiries/{id}/activities", true, req -> activities(s, req));
        s.route("POST", "/v1/enquiries/{id}/activities", true, req -> schedule(s, req));
        s.route("PUT", "/v1/enquiries/{id}/activities/{activityId}", true, req -> mark(s, req));
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject enquiry(StubServer s, StubServer.Req req) {
        if (!ProfileRoutes.isTutor(req)) throw new ApiError(403, "Only tutors manage enquiries");
        JsonObject e = s.store.get("enquiries", req.longParam("id"));
        if (e == null || e.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(404, "No such enquiry");
        return e;
    }

    /** True when the query names no choice for key, or names the enquiry's value of field among its comma-separated choices. */
    private static boolean picked(StubServer.Req req, String key, JsonObject e, String field) {
        String q = req.query(key);
        return q == null || q.isEmpty() || Arrays.asList(q.split(",")).contains(text(e, field));
    }

    private static Date day(String text, boolean end) {
        try {
            Date d = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(text);
            return end ? new Date(d.getTime() + 24L * 3600 * 1000 - 1) : d;
        } catch (ParseException ex) {
            throw new ApiError(400, "Bad date " + text);
        }
    }

    private static Date createdAt(JsonObject e) {
        try {
            return new Date(StubServer.isoMillis(text(e, "createdAt")));
        } catch (DateTimeParseException ex) {
            return new Date(0);
        }
    }

    /** The organisation's enquiries under the filters, newest first. */
    private static JsonElement list(StubServer s, StubServer.Req req) {
        if (!ProfileRoutes.isTutor(req)) throw new ApiError(403, "Only tutors manage enquiries");
        long orgId = req.user.get("orgId").getAsLong();
        Date from = req.query("startDate") == null ? null : day(req.query("startDate"), false);
        Date to = req.query("endDate") == null ? null : day(req.query("endDate"), true);
        List<JsonObject> rows = s.store.find("enquiries", e -> e.get("orgId").getAsLong() == orgId
                && picked(req, "statuses", e, "status") && picked(req, "followups", e, "recentFollowUpType")
                && picked(req, "assignee", e, "assignedLead") && picked(req, "sources", e, "source")
                && picked(req, "class_sub", e, "subject")
                && (from == null || !createdAt(e).before(from)) && (to == null || !createdAt(e).after(to)));
        rows.sort(Comparator.comparing((JsonObject e) -> e.get("id").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return out;
    }

    private static void copyFields(StubServer.Req req, JsonObject into) {
        for (String f : FIELDS) if (req.str(f) != null) into.addProperty(f, req.str(f));
        if (!STATUSES.contains(text(into, "status"))) throw new ApiError(400, "Unknown status");
    }

    private static void addFollowUp(StubServer s, long enquiryId, String type, String endTime) {
        if (!TYPES.contains(type)) throw new ApiError(400, "Unknown follow-up type");
        if (endTime == null || endTime.isEmpty()) throw new ApiError(400, "A follow-up needs a time");
        JsonObject a = new JsonObject();
        a.addProperty("enquiryId", enquiryId);
        a.addProperty("type", type);
        a.addProperty("endTime", endTime);
        a.addProperty("status", "pending");
        s.store.insert("enquiryActivities", a);
    }

    /** Makes an enquiry (open unless a status is given), with its first follow-up when a kind is given. */
    private static JsonElement create(StubServer s, StubServer.Req req) {
        if (!ProfileRoutes.isTutor(req)) throw new ApiError(403, "Only tutors manage enquiries");
        if (req.str("name") == null || req.str("name").trim().isEmpty()) throw new ApiError(400, "Name is required");
        if (req.str("mobile") == null || req.str("mobile").trim().isEmpty()) throw new ApiError(400, "Mobile is required");
        JsonObject e = new JsonObject();
        e.add("orgId", req.user.get("orgId"));
        e.addProperty("status", "open");
        copyFields(req, e);
        e = s.store.insert("enquiries", e);
        if (req.str("createdAt") != null) e.addProperty("createdAt", req.str("createdAt"));
        else {
            e.addProperty("createdAt", StubServer.isoDate(System.currentTimeMillis()));
        }
        if (req.str("recentFollowUpType") != null) {
            addFollowUp(s, e.get("id").getAsLong(), req.str("recentFollowUpType"), req.str("recentFollowUpTime"));
        }
        JsonObject org = s.store.get("organisations", req.user.get("orgId").getAsLong());
        long credits = org != null && org.has("smsCredits") ? org.get("smsCredits").getAsLong() : 0;
        if (req.body.has("sendSms") && req.body.get("sendSms").getAsInt() == 1 && credits > 0) {
            org.addProperty("smsCredits", credits - 1);
        }
        return e;
    }

    private static JsonElement update(StubServer s, StubServer.Req req) {
        JsonObject e = enquiry(s, req);
        JsonObject fields = e.deepCopy();
        copyFields(req, fields);
        return s.store.update("enquiries", e.get("id").getAsLong(), fields);
    }

    private static JsonElement delete(StubServer s, StubServer.Req req) {
        long id = enquiry(s, req).get("id").getAsLong();
        s.store.delete("enquiries", id);
        for (JsonObject a : s.store.find("enquiryActivities", a -> a.get("enquiryId").getAsLong() == id)) {
            s.store.delete("enquiryActivities", a.get("id").getAsLong());
        }
        return StubServer.message(true, "Enquiry deleted");
    }

    private static JsonElement status(StubServer s, StubServer.Req req) {
        JsonObject e = enquiry(s, req);
        JsonObject fields = new JsonObject();
        fields.addProperty("status", req.str("status"));
        if (!STATUSES.contains(text(fields, "status"))) throw new ApiError(400, "Unknown status");
        s.store.update("enquiries", e.get("id").getAsLong(), fields);
        return StubServer.message(true, "Status updated");
    }

    /** The pending follow-ups (history=1: the done and missed ones), by time, and the batches the enquirer has joined. */
    private static JsonElement activities(StubServer s, StubServer.Req req) {
        JsonObject e = enquiry(s, req);
        long id = e.get("id").getAsLong();
        boolean history = req.intQuery("history", 0) == 1;
        List<JsonObject> rows = s.store.find("enquiryActivities", a -> a.get("enquiryId").getAsLong() == id
                && "pending".equals(text(a, "status")) != history);
        rows.sort(Comparator.comparing(a -> text(a, "endTime")));
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        StringBuilder batches = new StringBuilder();
        JsonObject student = text(e, "mobile").isEmpty() ? null : s.userByPhone(text(e, "mobile"));
        if (student != null && student.has("batchIds")) {
            for (JsonElement b : student.getAsJsonArray("batchIds")) {
                JsonObject batch = s.store.get("batches", b.getAsLong());
                if (batch != null) batches.append(batches.length() == 0 ? "" : ", ").append(text(batch, "name"));
            }
        }
        JsonObject model = new JsonObject();
        model.addProperty("batchData", batches.toString());
        model.add("enquiryActivities", list);
        JsonObject out = new JsonObject();
        out.add("enquiryActivityModel", model);
        return out;
    }

    /** Schedules a follow-up; it becomes the enquiry's latest. */
    private static JsonElement schedule(StubServer s, StubServer.Req req) {
        JsonObject e = enquiry(s, req);
        addFollowUp(s, e.get("id").getAsLong(), req.str("type"), req.str("endTime"));
        JsonObject fields = new JsonObject();
        fields.addProperty("recentFollowUpType", req.str("type"));
        fields.addProperty("recentFollowUpTime", req.str("endTime"));
        s.store.update("enquiries", e.get("id").getAsLong(), fields);
        return StubServer.message(true, "Follow-up scheduled");
    }

    private static JsonElement mark(StubServer s, StubServer.Req req) {
        long id = enquiry(s, req).get("id").getAsLong();
        JsonObject a = s.store.get("enquiryActivities", req.longParam("activityId"));
        if (a == null || a.get("enquiryId").getAsLong() != id) throw new ApiError(404, "No such follow-up");
        String status = req.str("status");
        if (!"done".equals(status) && !"missed".equals(status)) throw new ApiError(400, "Mark a follow-up done or missed");
        JsonObject fields = new JsonObject();
        fields.addProperty("status", status);
        s.store.update("enquiryActivities", a.get("id").getAsLong(), fields);
        return StubServer.message(true, "Follow-up marked " + status);
    }
}
