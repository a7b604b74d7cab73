// Stub-server routes for a batch's students (list, add, remove, active/inactive, join requests) and a student's
// parents. A student belongs to a batch when the batch id is in the user's batchIds; inactiveBatchIds and
// requestedBatchIds mark the inactive students and the join requests. Batches live in the "batches" collection
// ({id, orgId, batchCode, name, ownerId}).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class StudentsRoutes {

    private StudentsRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/batches/{batchCode}/students", true, req -> listBatchStudents(s, req));
        s.route("GET", "/v1/courses/{courseId}/students", true, req -> listCourseStudents(s, req));
        s.route("POST", "/v1/batches/{batchCode}/students", true, req -> addStudents(s, req));
        s.route("DELETE", "/v1/batches/{batchCode}/students/{studentId}", true, req -> removeStudent(s, req));
        s.route("PUT", "/v1/batches/students/active-status", true, req -> setActive(s, req));
        s.route("PUT", "/v1/batches/{batchCode}/join-requests", true, req -> answerJoinRequests(s, req));
        s.route("POST", "/v1/students/{studentId}/parents", true, req -> addParent(s, req));
    }

    /** The batch with this code in the caller's organisation, or 404. */
    static JsonObject batchByCode(StubServer s, StubServer.Req req, String code) {
        JsonObject batch = s.store.findOne("batches", b -> b.get("batchCode").getAsString().equalsIgnoreCase(code)
                && b.get("orgId").getAsLong() == req.user.get("orgId").getAsLong());
        if (batch == null) throw new ApiError(404, "No such batch");
        return batch;
    }

    static boolean has(JsonObject user, String field, long id) {
        if (!user.has(field)) return false;
        for (JsonElement e : user.getAsJsonArray(field)) if (e.getAsLong() == id) return true;
        return false;
    }

    /** The user's id list with id added (add) or removed, written back to the store. */
    static void setIn(StubServer s, JsonObject user, String field, long id, boolean add) {
        JsonArray ids = new JsonArray();
        if (user.has(field)) for (JsonElement e : user.getAsJsonArray(field)) if (e.getAsLong() != id) ids.add(e);
        if (add) ids.add(id);
        JsonObject fields = new JsonObject();
        fields.add(field, ids);
        s.store.update("users", user.get("id").getAsLong(), fields);
    }

    private static JsonObject row(JsonObject u, boolean active) {
        JsonObject o = new JsonObject();
        o.add("id", u.get("id"));
        o.add("studentId", u.get("id"));
        o.add("name", u.get("name"));
        o.add("mobile", u.get("mobile"));
        o.add("email", u.get("email"));
        o.addProperty("signedUp", u.has("signedUp") ? u.get("signedUp").getAsInt() : 0);
        o.addProperty("isStudentActive", active ? 1 : 0);
        return o;
    }

    /** ?tab=requested lists join requests; otherwise ?isActive=1|0 picks active or inactive members. */
    private static JsonElement listBatchStudents(StubServer s, StubServer.Req req) {
        long batchId = batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        boolean requested = "requested".equals(req.query("tab"));
        int isActive = req.intQuery("isActive", -1);
        String search = req.query("search") == null ? "" : req.query("search").toLowerCase();
        List<JsonObject> members = s.store.find("users", u -> "STUDENT".equals(u.get("role").getAsString())
                && has(u, requested ? "requestedBatchIds" : "batchIds", batchId));
        int active = 0;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : members) {
            boolean isOn = !has(u, "inactiveBatchIds", batchId);
            if (isOn) active++;
            boolean matches = u.get("name").getAsString().toLowerCase().contains(search)
                    || u.get("mobile").getAsString().contains(search);
            if (matches && (requested || isActive == -1 || isOn == (isActive == 1))) rows.add(row(u, isOn));
        }
        return studentList(req, rows, active, members.size() - active);
    }

    private static JsonElement listCourseStudents(StubServer s, StubServer.Req req) {
        long courseId = req.longParam("courseId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : s.store.find("users", u -> has(u, "courseIds", courseId))) rows.add(row(u, true));
        return studentList(req, rows, rows.size(), 0);
    }

    private static JsonElement studentList(StubServer.Req req, List<JsonObject> rows, int active, int inactive) {
        int offset = Math.max(0, req.intQuery("offset", 0));
        int limit = req.intQuery("limit", 0);
        JsonArray students = new JsonArray();
        for (int i = offset; i < rows.size() && (limit <= 0 || i < offset + limit); i++) students.add(rows.get(i));
        JsonObject list = new JsonObject();
        list.add("students", students);
        list.addProperty("activeStudentsCount", active);
        list.addProperty("inactiveStudentsCount", inactive);
        JsonObject out = StubServer.message(true, "Students");
        out.add("studentsList", list);
        return out;
    }

    /** A contact's problem, or null when it can be added: a name of 3+ letters and a 10-digit mobile or an email. */
    private static String problem(JsonObject c) {
        String name = str(c, "name");
        String mobile = str(c, "mobile").replaceAll("[^0-9]", "");
        String email = str(c, "email");
        if (name.trim().length() < 3) return "Name should be at least 3 characters";
        if (mobile.isEmpty() && email.isEmpty()) return "Mobile number or email is required";
        if (!mobile.isEmpty() && mobile.length() != 10) return "Invalid mobile number";
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Invalid email";
        return null;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    /** The user with this mobile (last 10 digits) or, without a mobile, this email; null when none. */
    private static JsonObject findPerson(StubServer s, JsonObject c) {
        String mobile = str(c, "mobile");
        if (!mobile.isEmpty()) return s.userByPhone(mobile);
        String email = str(c, "email");
        return s.store.findOne("users", u -> email.equalsIgnoreCase(str(u, "email")));
    }

    private static JsonObject newUser(StubServer s, StubServer.Req req, JsonObject c, String role) {
        JsonObject u = new JsonObject();
        u.add("orgId", req.user.get("orgId"));
        u.addProperty("role", role);
        u.addProperty("name", str(c, "name").trim());
        u.addProperty("countryExt", "+91");
        u.addProperty("mobile", str(c, "mobile").replaceAll("[^0-9]", ""));
        u.addProperty("email", str(c, "email"));
        u.addProperty("signedUp", 0);
        u.addProperty("createdAt", System.currentTimeMillis());
        return s.store.insert("users", u);
    }

    /** Adds each contact to the batch (making a student account when none exists); refused ones come back listed. */
    private static synchronized JsonElement addStudents(StubServer s, StubServer.Req req) {
        long batchId = batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        if (!req.body.has("contacts") || req.body.getAsJsonArray("contacts").isEmpty()) throw new ApiError(400, "No contacts");
        JsonArray errors = new JsonArray();
        for (JsonElement e : req.body.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            String problem = problem(c);
            JsonObject user = problem == null ? findPerson(s, c) : null;
            if (problem == null && user != null && !"STUDENT".equals(user.get("role").getAsString())) problem = "Number belongs to a " + user.get("role").getAsString().toLowerCase();
            if (problem == null && user != null && has(user, "batchIds", batchId)) problem = "Already in this batch";
            if (problem != null) {
                JsonObject err = c.deepCopy();
                err.addProperty("error", problem);
                errors.add(err);
                continue;
            }
            if (user == null) user = newUser(s, req, c, "STUDENT");
            setIn(s, user, "batchIds", batchId, true);
        }
        JsonObject out = StubServer.message(true, errors.isEmpty() ? "Students added" : "Some contacts could not be added");
        out.add("errorList", errors);
        if (!errors.isEmpty()) {
            out.addProperty("header", errors.size() + " contact(s) could not be added");
            out.addProperty("footer", "Correct them and add again");
        }
        return out;
    }

    private static JsonElement removeStudent(StubServer s, StubServer.Req req) {
        long batchId = batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        JsonObject user = s.store.get("users", req.longParam("studentId"));
        if (user == null || !has(user, "batchIds", batchId)) throw new ApiError(404, "Student is not in this batch");
        setIn(s, user, "batchIds", batchId, false);
        setIn(s, s.store.get("users", user.get("id").getAsLong()), "inactiveBatchIds", batchId, false);
        return StubServer.message(true, "Student removed");
    }

    private static JsonElement setActive(StubServer s, StubServer.Req req) {
        long batchId = batchByCode(s, req, req.str("batchCode")).get("id").getAsLong();
        JsonObject user = req.body.has("studentId") ? s.store.get("users", req.body.get("studentId").getAsLong()) : null;
        if (user == null || !has(user, "batchIds", batchId)) throw new ApiError(404, "Student is not in this batch");
        setIn(s, user, "inactiveBatchIds", batchId, req.body.get("isActive").getAsInt() == 0);
        return StubServer.message(true, "Status updated");
    }

    /** type 1 accepts, 2 rejects; studentId answers one request, joinAllStudents=1 all of them. */
    private static synchronized JsonElement answerJoinRequests(StubServer s, StubServer.Req req) {
        long batchId = batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        boolean all = req.body.has("joinAllStudents") && req.body.get("joinAllStudents").getAsInt() == 1;
        long studentId = req.body.has("studentId") ? req.body.get("studentId").getAsLong() : -1;
        int type = req.body.has("type") ? req.body.get("type").getAsInt() : 0;
        if (type != 1 && type != 2) throw new ApiError(400, "Bad type");
        List<JsonObject> requests = s.store.find("users", u -> has(u, "requestedBatchIds", batchId)
                && (all || u.get("id").getAsLong() == studentId));
        if (requests.isEmpty()) throw new ApiError(404, "No such join request");
        for (JsonObject u : requests) {
            setIn(s, u, "requestedBatchIds", batchId, false);
            if (type == 1) setIn(s, s.store.get("users", u.get("id").getAsLong()), "batchIds", batchId, true);
        }
        return StubServer.message(true, type == 1 ? "Accepted" : "Rejected");
    }

    /** Links a parent (made when the number is new) to a student of the batch given by batchCode. */
    private static synchronized JsonElement addParent(StubServer s, StubServer.Req req) {
        // Without a batch code (a tutor adding from the student's profile) any student of the organisation will do.
        long batchId = req.str("batchCode") == null ? -1 : batchByCode(s, req, req.str("batchCode")).get("id").getAsLong();
        JsonObject student = s.store.get("users", req.longParam("studentId"));
        if (student == null || !"STUDENT".equals(student.get("role").getAsString())
                || student.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()
                || batchId != -1 && !has(student, "batchIds", batchId)) throw new ApiError(404, "Student is not in this batch");
        String problem = problem(req.body);
        if (problem != null) throw new ApiError(400, problem);
        JsonObject parent = findPerson(s, req.body);
        if (parent != null && !"PARENT".equals(parent.get("role").getAsString())) throw new ApiError(409, "Number belongs to a " + parent.get("role").getAsString().toLowerCase());
        if (parent == null) parent = newUser(s, req, req.body, "PARENT");
        long parentId = parent.get("id").getAsLong();
        if (has(student, "parentIds", parentId)) throw new ApiError(409, "Already a parent of this student");
        setIn(s, student, "parentIds", parentId, true);
        setIn(s, parent, "childIds", student.get("id").getAsLong(), true);
        return StubServer.message(true, "Parent added");
    }
}
