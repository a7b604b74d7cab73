// Stub-server routes for a tutor's batch screen: a new batch, the batch's details (with its class timings), a subject
// added to it, the organisation's batch tabs, a batch video's status and the batch's announcements (list, create,
// edit, delete). Batches live in "batches" ({id, orgId, batchCode, name, ownerId, subjects?, coownerIds?,
// coownerSettings?}); announcements in "notices" ({batchId, description, createdByUser, tutorName, attachments});
// batch videos in "resources" ({batchId, youtubeKey, visible}; the organisation's free videos have no batchId).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class BatchesRoutes {

    private BatchesRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/batches", true, req -> createBatch(s, req));
        s.route("POST", "/v1/subjects", true, req -> addSubject(s, req));
        s.route("GET", "/v1/batches/{batchCode}/details", true, req -> details(s, req, StudentsRoutes.batchByCode(s, req, req.param("batchCode"))));
        s.route("GET", "/v1/batches/{batchCode}/tabs", true, req -> tabs(s, req));
        s.route("GET", "/v1/batches/{batchCode}/resources/{resourceId}/status", true, req -> resourceStatus(s, req));
        s.route("GET", "/v1/batches/{batchCode}/notices", true, req -> notices(s, req));
        s.route("POST", "/v1/batches/{batchCode}/notices", true, req -> createNotice(s, req));
        s.route("PUT", "/v1/notices/{id}", true, req -> editNotice(s, req));
        s.route("DELETE", "/v1/notices/{id}", true, req -> deleteNotice(s, req));
        s.route("PUT", "/v1/batches/{batchCode}", true, req -> updateBatch(s, req));
        s.route("GET", "/v1/batches/{batchCode}/resources", true, req -> resources(s, req, StudentsRoutes.batchByCode(s, req, req.param("batchCode"))));
        s.route("PUT", "/v1/resources/{id}", true, req -> updateResource(s, req));
        s.route("POST", "/v1/batches/{batchCode}/resources", true, req -> addVideo(s, req));
        s.route("GET", "/v1/youtube/videos/{id}", true, req -> youtubeVideo(req));
    }

    /** A tutor's new batch (name of 3+ characters), owned by the caller, with a code made from its name and id. */
    private static JsonObject createBatch(StubServer s, StubServer.Req req) {
        if (!"TUTOR".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only tutors can create batches");
        String name = req.str("name");
        if (name == null || name.trim().length() < 3) throw new ApiError(400, "Batch name should be at least 3 characters");
        JsonObject batch = new JsonObject();
        batch.add("orgId", req.user.get("orgId"));
        batch.addProperty("name", name.trim());
        batch.addProperty("ownerId", req.userId());
        batch.add("subjects", new JsonArray());
        long id = s.store.insert("batches", batch).get("id").getAsLong();
        String letters = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        JsonObject code = new JsonObject();
        code.addProperty("batchCode", letters.substring(0, Math.min(4, letters.length())) + id);
        return details(s, req, s.store.update("batches", id, code));
    }

    private static JsonObject details(StubServer s, StubServer.Req req, JsonObject batch) {
        long batchId = batch.get("id").getAsLong();
        JsonObject owner = s.store.get("users", batch.get("ownerId").getAsLong());
        JsonObject o = new JsonObject();
        o.addProperty("batchId", batchId);
        o.add("batchCode", batch.get("batchCode"));
        o.add("name", batch.get("name"));
        o.addProperty("createdDate", StubServer.isoDate(batch.get("createdAt").getAsLong()));
        o.add("ownerId", batch.get("ownerId"));
        o.addProperty("isArchived", batch.has("isArchived") ? batch.get("isArchived").getAsInt() : 0);
        o.addProperty("ownerUserId", batch.get("ownerId").getAsString());
        o.addProperty("ownerName", owner == null ? "" : owner.get("name").getAsString());
        o.addProperty("ownerPremiumStatus", owner != null && owner.has("premiumStatus") ? owner.get("premiumStatus").getAsInt() : 0);
        o.addProperty("shareMessage", "Join my batch " + batch.get("name").getAsString() + " with the code " + batch.get("batchCode").getAsString());
        o.addProperty("currentStudentsCount", s.store.find("users", u -> StudentsRoutes.has(u, "batchIds", batchId)
                && !StudentsRoutes.has(u, "inactiveBatchIds", batchId)).size());
        // A co-owner gets the rights the owner gave (none until given); the owner has every right.
        JsonObject rights = new JsonObject();
        boolean isOwner = req.userId() == batch.get("ownerId").getAsLong();
        for (String p : new String[]{"attendancePermission", "studentManagementPermission", "announcementPermission", "batchEditPermission",
                "resourceManagementPermission", "testPermission", "homeworkManagementPermission"}) {
            JsonObject given = batch.has("coownerSettings") ? batch.getAsJsonObject("coownerSettings") : new JsonObject();
            rights.addProperty(p, isOwner ? 1 : given.has(p) ? given.get(p).getAsInt() : 0);
        }
        o.add("batchCoownerSettings", rights);
        JsonArray timings = new JsonArray();
        for (JsonObject c : s.store.find("classes", c -> c.get("batchId").getAsLong() == batchId)) timings.add(c);
        o.add("timings", timings);
        return o;
    }

    /** The organisation's batch tabs ({tabId, label, isActive, order}), as its settings hold them. */
    private static JsonObject tabs(StubServer s, StubServer.Req req) {
        StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        JsonObject org = s.store.require("organisations", req.user.get("orgId").getAsLong());
        JsonObject data = new JsonObject();
        data.add("tabs", org.has("batchTabs") ? org.get("batchTabs") : new JsonArray());
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject resourceStatus(StubServer s, StubServer.Req req) {
        long batchId = StudentsRoutes.batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        long id = req.longParam("resourceId");
        JsonObject res = s.store.findOne("resources", r -> r.get("id").getAsLong() == id && ofBatch(r, batchId));
        if (res == null) throw new ApiError(404, "No such video in this batch");
        boolean visible = !res.has("visible") || res.get("visible").getAsInt() == 1;
        JsonObject status = new JsonObject();
        status.addProperty("videoStatus", visible ? 1 : 0);
        JsonObject o = StubServer.message(true, visible ? "Video available" : "This video is hidden by the tutor");
        o.add("youtubeKey", res.get("youtubeKey"));
        o.add("resourceStatusData", status);
        return o;
    }

    private static JsonElement notices(StubServer s, StubServer.Req req) {
        long batchId = StudentsRoutes.batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        JsonArray out = new JsonArray();
        for (JsonObject n : s.store.find("notices", n -> n.get("batchId").getAsLong() == batchId)) out.add(view(n));
        return out;
    }

    private static JsonObject view(JsonObject n) {
        JsonObject o = n.deepCopy();
        o.addProperty("time", new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(n.get("createdAt").getAsLong())));
        return o;
    }

    private static String description(StubServer.Req req) {
        String d = req.str("description");
        if (d == null || d.trim().isEmpty()) throw new ApiError(400, "Announcement cannot be empty");
        return d.trim();
    }

    private static JsonObject createNotice(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        JsonObject n = new JsonObject();
        n.add("batchId", batch.get("id"));
        n.addProperty("description", description(req));
        n.addProperty("createdByUser", req.userId());
        n.add("tutorName", req.user.get("name"));
        n.add("attachments", req.body.has("attachments") ? req.body.get("attachments") : new JsonArray());
        n.addProperty("isEditable", 1);
        return view(s.store.insert("notices", n));
    }

    /** The notice, if it belongs to a batch of the caller's organisation; else 404. */
    private static JsonObject notice(StubServer s, StubServer.Req req) {
        JsonObject n = s.store.require("notices", req.longParam("id"));
        JsonObject batch = s.store.get("batches", n.get("batchId").getAsLong());
        if (batch == null || batch.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(404, "No such announcement");
        return n;
    }

    private static JsonObject editNotice(StubServer s, StubServer.Req req) {
        JsonObject n = notice(s, req);
        JsonObject fields = new JsonObject();
        fields.addProperty("description", description(req));
        if (req.body.has("attachments")) fields.add("attachments", req.body.get("attachments"));
        return view(s.store.update("notices", n.get("id").getAsLong(), fields));
    }

    private static JsonObject deleteNotice(StubServer s, StubServer.Req req) {
        s.store.delete("notices", notice(s, req).get("id").getAsLong());
        return StubServer.message(true, "Announcement deleted");
    }

    /** Renames a batch (the owner only); its details come back. */
    private static JsonObject updateBatch(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        if (batch.get("ownerId").getAsLong() != req.userId()) throw new ApiError(403, "Only the batch owner can edit it");
        String name = req.str("name");
        if (name == null || name.trim().length() < 3) throw new ApiError(400, "Batch name should be at least 3 characters");
        JsonObject fields = new JsonObject();
        fields.addProperty("name", name.trim());
        if (req.body.has("subjects")) fields.add("subjects", addSubjects(s, batch, req.body.getAsJsonArray("subjects")));
        return details(s, req, s.store.update("batches", batch.get("id").getAsLong(), fields));
    }

    /** The batch's subjects ({id, name}) with the named ones it lacks added, each stored in "subjects" ({batchId, name}). */
    private static JsonArray addSubjects(StubServer s, JsonObject batch, JsonArray names) {
        JsonArray subjects = batch.has("subjects") ? batch.getAsJsonArray("subjects").deepCopy() : new JsonArray();
        for (JsonElement n : names) {
            String name = n.getAsString().trim();
            boolean has = name.isEmpty();
            for (JsonElement e : subjects) has |= e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name);
            if (has) continue;
            JsonObject subject = new JsonObject();
            subject.add("batchId", batch.get("id"));
            subject.addProperty("name", name);
            s.store.insert("subjects", subject);
            JsonObject row = new JsonObject();
            row.add("id", subject.get("id"));
            row.addProperty("name", name);
            subjects.add(row);
        }
        return subjects;
    }

    /** Adds a subject ({batchId, name}) the batch lacks and answers it ({id, name}). */
    private static JsonObject addSubject(StubServer s, StubServer.Req req) {
        long batchId = req.body.has("batchId") ? req.body.get("batchId").getAsLong() : -1;
        JsonObject batch = s.store.findOne("batches", b -> b.get("id").getAsLong() == batchId
                && b.get("orgId").getAsLong() == req.user.get("orgId").getAsLong());
        if (batch == null) throw new ApiError(404, "No such batch");
        String name = req.str("name") == null ? "" : req.str("name").trim();
        if (name.isEmpty()) throw new ApiError(400, "Enter a subject name");
        int had = batch.has("subjects") ? batch.getAsJsonArray("subjects").size() : 0;
        JsonArray names = new JsonArray();
        names.add(name);
        JsonObject fields = new JsonObject();
        fields.add("subjects", addSubjects(s, batch, names));
        if (fields.getAsJsonArray("subjects").size() == had) throw new ApiError(400, "The batch already has this subject");
        s.store.update("batches", batchId, fields);
        return fields.getAsJsonArray("subjects").get(had).getAsJsonObject();
    }

    private static boolean ofBatch(JsonObject resource, long batchId) {
        return resource.has("batchId") && resource.get("batchId").getAsLong() == batchId;
    }

    /** The batch's videos; those hidden (visible 0) only for tutors. */
    private static JsonArray resources(StubServer s, StubServer.Req req, JsonObject batch) {
        long batchId = batch.get("id").getAsLong();
        JsonArray out = new JsonArray();
        for (JsonObject r : s.store.find("resources", r -> ofBatch(r, batchId) && StudyMaterialRoutes.shownTo(req, r))) out.add(r);
        return out;
    }

    /** A tutor renames a batch video or a free video or shows/hides it; the batch's (or the free) videos come back. */
    private static JsonArray updateResource(StubServer s, StubServer.Req req) {
        StudyMaterialRoutes.requireTutor(req);
        JsonObject r = s.store.require("resources", req.longParam("id"));
        JsonObject batch = r.has("batchId") ? s.store.get("batches", r.get("batchId").getAsLong()) : null;
        JsonObject owner = r.has("batchId") ? batch : r;
        if (owner == null || owner.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(404, "No such video");
        JsonObject fields = new JsonObject();
        String name = req.str("name");
        if (name != null) {
            if (name.trim().isEmpty()) throw new ApiError(400, "Enter a valid name");
            fields.addProperty("name", name.trim());
        }
        if (req.body.has("visible")) fields.addProperty("visible", req.body.get("visible").getAsInt() == 1 ? 1 : 0);
        s.store.update("resources", r.get("id").getAsLong(), fields);
        return batch == null ? StudyMaterialRoutes.freeVideos(s, req) : resources(s, req, batch);
    }

    /** Adds a YouTube video (name of 5+ characters, 11-character key) to the batch; what to share comes back. */
    private static JsonObject addVideo(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        String name = req.str("name");
        String key = req.str("youtubeKey");
        if (name == null || name.trim().length() < 5) throw new ApiError(400, "The title needs at least 5 characters");
        if (key == null || !key.matches("[A-Za-z0-9_-]{11}")) throw new ApiError(400, "Invalid YouTube video");
        JsonObject r = new JsonObject();
        r.add("batchId", batch.get("id"));
        r.addProperty("name", name.trim());
        r.addProperty("youtubeKey", key);
        r.addProperty("visible", 1);
        r.add("tagIds", req.body.has("tagIds") ? req.body.get("tagIds") : new JsonArray());
        s.store.insert("resources", r);
        JsonObject share = new JsonObject();
        share.addProperty("eventSource", "BATCH_VIDEO_ADDED");
        return share;
    }

    /**
     * A YouTube video's details as far as they can be known here, without YouTube: its thumbnail address follows from
     * the id; the title is left for the tutor to type, the duration unknown (0) and it is not live.
     */
    private static JsonObject youtubeVideo(StubServer.Req req) {
        String id = req.param("id");
        if (!id.matches("[A-Za-z0-9_-]{11}")) throw new ApiError(404, "No such video");
        JsonObject medium = new JsonObject();
        medium.addProperty("url", "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg");
        JsonObject thumbnails = new JsonObject();
        thumbnails.add("medium", medium);
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", "");
        snippet.add("thumbnails", thumbnails);
        snippet.addProperty("liveBroadcastContent", "none");
        JsonObject details = new JsonObject();
        details.addProperty("duration", "PT0S");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("snippet", snippet);
        o.add("contentDetails", details);
        return o;
    }
}
