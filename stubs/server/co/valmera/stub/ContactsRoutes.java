// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the "contacts" group: faculty of a batch or a course and payment or enquiry caretakers
// added from the phone's contacts (a user per number, made when none exists, with the batch or course in
// facultyBatchIds / facultyCourseIds, or the kind in caretakerKinds), and the free tests of a folder: the online tests
// the tutor made (see CreateTestRoutes' "tests") imported into a folder with a timeline ("freeTests" {orgId,
// parentFolderId, testId, name, typeOfTest, noOfAttempts, epochStartTime, epochEndTime}).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

final class ContactsRoutes {

    private ContactsRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/batches/{batchCode}/faculty", true, req -> addPeople(s, req, "TUTOR", "facultyBatchIds",
                StudentsRoutes.batchByCode(s, req, req.param("batchCode")).get("id").getAsLong()));
        s.route("POST", "/v1/courses/{courseId}/faculty", true, req -> addPeople(s, req, "TUTOR", "facultyCourseIds",
                req.longParam("courseId")));
        s.route("POST", "/v1/caretakers/{kind}", true, req -> addPeople(s, req, "CARETAKER", "caretakerKinds",
                "payment".equals(req.param("kind")) ? 1 : "enquiry".equals(req.param("kind")) ? 2 : -1));
        s.route("GET", "/v1/free-tests", true, req -> freeTests(s, req));
        s.route("POST", "/v1/free-tests", true, req -> importTest(s, req));
        s.route("PUT", "/v1/free-tests/{id}", true, req -> updateTest(s, req));
    }

    /** Each contact (a name and a 10-digit mobile) gets the role's account and the id in field; the added come back. */
    private static synchronized JsonElement addPeople(StubServer s, StubServer.Req req, String role, String field, long id) {
        if (id < 0) throw new ApiError(404, "No such kind");
        if (!req.body.has("contacts") || req.body.getAsJsonArray("contacts").isEmpty()) throw new ApiError(400, "No contacts");
        JsonArray added = new JsonArray();
        for (JsonElement e : req.body.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            String name = c.has("name") && !c.get("name").isJsonNull() ? c.get("name").getAsString().trim() : "";
            String mobile = c.has("mobile") && !c.get("mobile").isJsonNull() ? c.get("mobile").getAsString().replaceAll("[^0-9]", "") : "";
            if (name.length() < 3 || mobile.length() != 10) continue;
            JsonObject user = s.userByPhone(mobile);
            if (user != null && !role.equals(user.get("role").getAsString())) continue;
            if (user == null) {
                user = new JsonObject();
                user.add("orgId", req.user.get("orgId"));
                user.addProperty("role", role);
                user.addProperty("name", name);
                user.addProperty("countryExt", "+91");
                user.addProperty("mobile", mobile);
                user = s.store.insert("users", user);
            }
            StudentsRoutes.setIn(s, user, field, id, true);
            JsonObject nameId = new JsonObject();
            nameId.add("id", user.get("id"));
            nameId.add("name", user.get("name"));
            added.add(nameId);
        }
        if (added.isEmpty()) throw new ApiError(400, "None of the contacts could be added");
        JsonObject data = new JsonObject();
        data.add("added", added);
        return StubServer.ok(data);
    }

    private static String folder(String folderId) {
        return folderId == null ? "" : folderId;
    }

    private static boolean isOrgs(StubServer.Req req, JsonObject o) {
        return o.get("orgId").getAsLong() == req.user.get("orgId").getAsLong();
    }

    /** The folder's free tests, and the caller's online tests that the folder does not hold yet (to import). */
    private static JsonElement freeTests(StubServer s, StubServer.Req req) {
        String folderId = folder(req.query("folderId"));
        JsonArray tests = new JsonArray();
        Set<Long> held = new HashSet<>();
        for (JsonObject t : s.store.find("freeTests", t -> isOrgs(req, t) && t.get("parentFolderId").getAsString().equals(folderId))) {
            JsonObject row = t.deepCopy();
            row.addProperty("type", "test");
            tests.add(row);
            held.add(t.get("testId").getAsLong());
        }
        JsonArray importable = new JsonArray();
        for (JsonObject t : s.store.find("tests", t -> "online".equals(t.has("testType") ? t.get("testType").getAsString() : "")
                && t.get("createdBy").getAsLong() == req.userId() && !held.contains(t.get("id").getAsLong()))) {
            JsonObject row = new JsonObject();
            row.add("id", t.get("id"));
            row.add("name", t.get("testName"));
            row.addProperty("type", "test");
            row.addProperty("typeOfTest", t.has("onlineTestType") ? t.get("onlineTestType").getAsInt() : 2);
            row.addProperty("noOfAttempts", -1);
            importable.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("tests", tests);
        data.add("importable", importable);
        return StubServer.ok(data);
    }

    /** The timeline fields of the body: attempts (-1 unlimited or 1 and more) and an end after the start. */
    private static JsonObject timeline(StubServer.Req req) {
        JsonObject fields = new JsonObject();
        int attempts = req.body.has("noOfAttempts") ? req.body.get("noOfAttempts").getAsInt() : -1;
        if (attempts == 0 || attempts < -1) throw new ApiError(400, "Attempts must be unlimited or at least 1");
        fields.addProperty("noOfAttempts", attempts);
        for (String f : new String[]{"epochStartTime", "epochEndTime"}) {
            if (req.body.has(f) && !req.body.get(f).isJsonNull()) fields.add(f, req.body.get(f));
        }
        if (fields.has("epochStartTime") && fields.has("epochEndTime")
                && fields.get("epochEndTime").getAsLong() <= fields.get("epochStartTime").getAsLong()) {
            throw new ApiError(400, "The end time must come after the start time");
        }
        return fields;
    }

    private static synchronized JsonElement importTest(StubServer s, StubServer.Req req) {
        long testId = req.body.has("testId") ? req.body.get("testId").getAsLong() : -1;
        JsonObject test = s.store.get("tests", testId);
        if (test == null || test.get("createdBy").getAsLong() != req.userId()) throw new ApiError(404, "No such test");
        String folderId = folder(req.str("parentFolderId"));
        if (s.store.findOne("freeTests", t -> isOrgs(req, t) && t.get("testId").getAsLong() == testId
                && t.get("parentFolderId").getAsString().equals(folderId)) != null) throw new ApiError(409, "The test is already in this folder");
        JsonObject row = timeline(req);
        row.add("orgId", req.user.get("orgId"));
        row.addProperty("parentFolderId", folderId);
        row.addProperty("testId", testId);
        row.add("name", test.get("testName"));
        row.addProperty("typeOfTest", test.has("onlineTestType") ? test.get("onlineTestType").getAsInt() : 2);
        s.store.insert("freeTests", row);
        return StubServer.message(true, "Test imported");
    }

    private static synchronized JsonElement updateTest(StubServer s, StubServer.Req req) {
        JsonObject row = s.store.require("freeTests", req.longParam("id"));
        if (!isOrgs(req, row)) throw new ApiError(404, "No such free test");
        s.store.update("freeTests", row.get("id").getAsLong(), timeline(req));
        return StubServer.message(true, "Timeline updated");
    }
}
