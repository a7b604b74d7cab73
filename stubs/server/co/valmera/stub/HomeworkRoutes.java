// Stub-server routes for a batch's homework: the list (each with the batch's active student count), create and
// update. Homework lives in "homework" ({batchId, topic, notes, submissionDate, startDate, allSelected,
// selectedStudents, unselectedStudents, studentIds, attachments, notifyAfterDeadline, lateSubmission, sendSms,
// createdBy}); studentIds are the batch's students it is set for, worked out from the selection.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

final class HomeworkRoutes {

    private static final String[] FIELDS = {"notes", "submissionDate", "startDate", "allSelected", "selectedStudents",
            "unselectedStudents", "attachments", "notifyAfterDeadline", "lateSubmission", "sendSms"};

    private HomeworkRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/batches/{batchCode}/homework", true, req -> list(s, req));
        s.route("POST", "/v1/batches/{batchCode}/homework", true, req -> create(s, req));
        s.route("PUT", "/v1/homework/{id}", true, req -> update(s, req));
    }

    /** The batch's active students. */
    private static List<JsonObject> members(StubServer s, long batchId) {
        return s.store.find("users", u -> "STUDENT".equals(u.get("role").getAsString())
                && StudentsRoutes.has(u, "batchIds", batchId) && !StudentsRoutes.has(u, "inactiveBatchIds", batchId));
    }

    private static JsonObject view(StubServer s, JsonObject h) {
        JsonObject o = h.deepCopy();
        o.addProperty("totalStudentsInBatch", members(s, h.get("batchId").getAsLong()).size());
        return o;
    }

    private static JsonElement list(StubServer s, StubServer.Req req) {
        long batchId = StudentsRoutes.batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        JsonArray out = new JsonArray();
        for (JsonObject h : s.store.find("homework", h -> h.get("batchId").getAsLong() == batchId)) out.add(view(s, h));
        return out;
    }

    private static boolean contains(JsonObject body, String field, long id) {
        if (!body.has(field) || !body.get(field).isJsonArray()) return false;
        for (JsonElement e : body.getAsJsonArray(field)) if (e.getAsLong() == id) return true;
        return false;
    }

    /** The checked fields of the request, with the ids of the batch's students the homework is set for. */
    private static JsonObject fields(StubServer s, StubServer.Req req, long batchId) {
        String topic = req.str("topic");
        if (topic == null || topic.trim().length() < 3) throw new ApiError(400, "Topic name should be at least 3 characters");
        long due = req.body.has("submissionDate") ? req.body.get("submissionDate").getAsLong() : -1;
        if (due <= 0) throw new ApiError(400, "Please select a submission date");
        long start = req.body.has("startDate") ? req.body.get("startDate").getAsLong() : -1;
        if (start > due) throw new ApiError(400, "Submission deadline should be after the start date and time");
        boolean all = !req.body.has("allSelected") || req.body.get("allSelected").getAsInt() == 1;
        JsonArray studentIds = new JsonArray();
        for (JsonObject u : members(s, batchId)) {
            long id = u.get("id").getAsLong();
            if (all ? !contains(req.body, "unselectedStudents", id) : contains(req.body, "selectedStudents", id)) studentIds.add(id);
        }
        if (studentIds.isEmpty()) throw new ApiError(400, "Please select students");
        JsonObject h = new JsonObject();
        h.addProperty("topic", topic.trim());
        for (String f : FIELDS) if (req.body.has(f)) h.add(f, req.body.get(f));
        h.add("studentIds", studentIds);
        return h;
    }

    private static JsonObject create(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        JsonObject h = fields(s, req, batch.get("id").getAsLong());
        h.add("batchId", batch.get("id"));
        h.addProperty("createdBy", req.userId());
        return view(s, s.store.insert("homework", h));
    }

    /** Updates a homework of a batch of the caller's organisation; else 404. */
    private static JsonObject update(StubServer s, StubServer.Req req) {
        JsonObject h = s.store.require("homework", req.longParam("id"));
        JsonObject batch = s.store.get("batches", h.get("batchId").getAsLong());
        if (batch == null || batch.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(404, "No such homework");
        return view(s, s.store.update("homework", h.get("id").getAsLong(), fields(s, req, batch.get("id").getAsLong())));
    }
}
