// Stub-server routes for a tutor creating and assigning a test: a batch's settings (owner), the subjects, chapters and
// topics a test is picked from, the caller's batches, creating class/online tests (plain or with sections), practice
// tests, and question-paper uploads. Batches live in "batches" ({id, orgId, batchCode, name, ownerId, subjects:[{id,
// name}], createdAt}); chapters in "chapters" ({id, subjectId, name}); topics in "topics" ({id, chapterId, tutorId, name,
// onlineTestType, previewUrl, url (a ProProfs test) or cmsTestId (a native test of "cmsTests")}); created tests in
// "tests"; uploaded files in "files" (signed in or, for the sign-up form's photo, with no owner; their bytes are served at
// their url). A practice test's page lists its question papers.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class CreateTestRoutes {

    private CreateTestRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/batches/{batchCode}/settings", true, req -> batchSettings(s, req));
        s.route("GET", "/v1/tests/subjects", true, req -> subjects(s, req));
        s.route("GET", "/v1/tests/chapters", true, req -> nameIdList(s.store.find("chapters",
                c -> c.get("subjectId").getAsInt() == req.intQuery("subjectId", -1))));
        s.route("GET", "/v1/tests/topics", true, req -> topics(s, req));
        s.route("GET", "/v1/batches", true, req -> batches(s, req));
        s.route("POST", "/v1/tests", true, req -> createTest(s, req, false));
        s.route("POST", "/v1/tests/sectioned", true, req -> createTest(s, req, true));
        s.route("POST", "/v1/tests/practice", true, req -> createPracticeTest(s, req));
        s.route("POST", "/v1/uploads", true, req -> upload(s, req));
        s.page("/v1/uploads/", ex -> {
            if (!uploadedFile(s, ex)) s.serve(ex);
        });
        s.page("/v1/tests/", ex -> {
            if (!practicePage(s, ex)) s.serve(ex);
        });
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    private static JsonObject batchById(StubServer s, StubServer.Req req, long id) {
        JsonObject batch = s.store.findOne("batches", b -> b.get("id").getAsLong() == id && b.get("orgId").getAsLong() == orgId(req));
        if (batch == null) throw new ApiError(404, "No such batch");
        return batch;
    }

    /** {batchSettings:{owner:[{id}], batchCoownerSettings:[]}}: the batch's owner. */
    private static JsonElement batchSettings(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        JsonObject owner = new JsonObject();
        owner.add("id", batch.get("ownerId"));
        JsonArray owners = new JsonArray();
        owners.add(owner);
        JsonObject settings = new JsonObject();
        settings.add("owner", owners);
        settings.add("batchCoownerSettings", new JsonArray());
        JsonObject out = new JsonObject();
        out.add("batchSettings", settings);
        return out;
    }

    private static JsonObject nameIdList(List<JsonObject> items) {
        JsonArray list = new JsonArray();
        for (JsonObject o : items) {
            JsonObject row = new JsonObject();
            row.add("id", o.get("id"));
            row.add("name", o.get("name"));
            list.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return StubServer.ok(data);
    }

    /** The subjects the batch (?batchId=) teaches. */
    private static JsonElement subjects(StubServer s, StubServer.Req req) {
        JsonObject batch = batchById(s, req, req.intQuery("batchId", -1));
        List<JsonObject> subjects = new ArrayList<>();
        if (batch.has("subjects")) for (JsonElement e : batch.getAsJsonArray("subjects")) subjects.add(e.getAsJsonObject());
        return nameIdList(subjects);
    }

    /** A chapter's topics, split into the caller's own (tutorTopics) and everyone else's (otherTopics). */
    private static JsonElement topics(StubServer s, StubServer.Req req) {
        int chapterId = req.intQuery("chapterId", -1);
        JsonArray mine = new JsonArray();
        JsonArray others = new JsonArray();
        for (JsonObject t : s.store.find("topics", t -> t.get("chapterId").getAsInt() == chapterId)) {
            (t.get("tutorId").getAsLong() == req.userId() ? mine : others).add(t);
        }
        JsonObject topics = new JsonObject();
        topics.add("tutorTopics", mine);
        topics.add("otherTopics", others);
        JsonObject out = new JsonObject();
        out.add("topics", topics);
        return out;
    }

    private static JsonObject batchRow(JsonObject b) {
        JsonObject row = new JsonObject();
        row.add("batchId", b.get("id"));
        row.add("batchCode", b.get("batchCode"));
        row.add("name", b.get("name"));
        row.add("ownerId", b.get("ownerId"));
        return row;
    }

    /**
     * The organisation's batches not archived (a student's: those he is in; a parent's: those his child is in) whose name
     * holds ?query=, 20 a page (?page=, 1-based).
     */
    private static JsonElement batches(StubServer s, StubServer.Req req) {
        String query = req.query("query") == null ? "" : req.query("query").toLowerCase();
        String role = req.user.get("role").getAsString();
        boolean member = "STUDENT".equals(role) || "PARENT".equals(role);
        boolean childless = "PARENT".equals(role) && (!req.user.has("childIds") || req.user.getAsJsonArray("childIds").isEmpty());
        JsonObject student = member && !childless ? TestsRoutes.student(s, req) : null;
        JsonArray rows = new JsonArray();
        for (JsonElement b : s.store.list("batches", b -> b.get("orgId").getAsLong() == orgId(req)
                && (!member || student != null && StudentsRoutes.has(student, "batchIds", b.get("id").getAsLong()))
                && !(b.has("isArchived") && b.get("isArchived").getAsInt() == 1)
                && b.get("name").getAsString().toLowerCase().contains(query), req.page(), 20)) rows.add(batchRow(b.getAsJsonObject()));
        JsonObject out = new JsonObject();
        out.add("data", rows);
        return out;
    }

    private static List<Long> ids(JsonObject body, String field) {
        List<Long> out = new ArrayList<>();
        if (body.has(field) && body.get(field).isJsonArray()) for (JsonElement e : body.getAsJsonArray(field)) out.add(e.getAsLong());
        return out;
    }

    /** The batch's students the test goes to: all but unselectedIdArray when isAllSelected is 1, else selectedIdArray. */
    static JsonArray assignees(StubServer s, JsonObject body, long batchId) {
        boolean all = body.has("isAllSelected") && body.get("isAllSelected").getAsInt() == 1;
        List<Long> chosen = ids(body, all ? "unselectedIdArray" : "selectedIdArray");
        JsonArray out = new JsonArray();
        for (JsonObject u : s.store.find("users", u -> "STUDENT".equals(u.get("role").getAsString())
                && StudentsRoutes.has(u, "batchIds", batchId))) {
            long id = u.get("id").getAsLong();
            if (chosen.contains(id) != all) out.add(id);
        }
        return out;
    }

    /**
     * Stores a class or online test for the batch (?batchCode in the body) and answers its batchTestId. Offline tests need
     * a name and a test time; with sections, the section marks must add up to no more than totalMarks (their sum when
     * totalMarks is absent).
     */
    private static JsonElement createTest(StubServer s, StubServer.Req req, boolean sectioned) {
        JsonObject body = req.body;
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.str("batchCode"));
        if (batch.get("ownerId").getAsLong() != req.userId()) throw new ApiError(403, "Only the batch owner can assign tests");
        boolean offline = "offline".equals(req.str("testType"));
        if (offline && (req.str("testName") == null || req.str("testName").trim().length() < 4)) throw new ApiError(400, "Test name is required");
        if (req.str("testTime") == null || req.str("testTime").isEmpty()) throw new ApiError(400, "Test time is required");
        JsonObject test = body.deepCopy();
        if (!offline && body.has("testId")) {
            // An online test picked from a chapter's topics is that topic's test: its name, source and address.
            JsonObject topic = s.store.require("topics", body.get("testId").getAsLong());
            test.add("testName", topic.get("name"));
            for (String f : new String[]{"onlineTestType", "url", "cmsTestId"}) if (topic.has(f)) test.add(f, topic.get(f));
        }
        test.add("batchId", batch.get("id"));
        test.addProperty("createdBy", req.userId());
        test.add("studentIds", assignees(s, body, batch.get("id").getAsLong()));
        if (sectioned && body.has("sections")) {
            int sum = 0;
            for (JsonElement e : body.getAsJsonArray("sections")) sum += e.getAsJsonObject().get("marks").getAsInt();
            if (!body.has("totalMarks")) test.addProperty("totalMarks", sum);
            else if (sum > body.get("totalMarks").getAsInt()) throw new ApiError(400, "Section marks exceed the total marks");
        }
        long id = s.store.insert("tests", test).get("id").getAsLong();
        JsonObject share = new JsonObject();
        share.addProperty("eventSource", offline ? "class_test" : "online_test");
        JsonObject created = new JsonObject();
        created.addProperty("batchTestId", id);
        created.add("appShareabilityData", share);
        JsonObject out = StubServer.message(true, "Test assigned");
        out.add("createTest", created);
        return out;
    }

    /** Stores a practice test (question files and marking) for ?batchId and answers where it opens. */
    private static JsonElement createPracticeTest(StubServer s, StubServer.Req req) {
        JsonObject body = req.body;
        JsonObject batch = batchById(s, req, body.get("batchId").getAsLong());
        if (!body.has("attachments") || body.getAsJsonArray("attachments").isEmpty()) throw new ApiError(400, "Add the question paper");
        if (body.get("totalQuestions").getAsInt() <= 0) throw new ApiError(400, "Number of questions must be positive");
        JsonObject test = body.deepCopy();
        test.addProperty("testType", "practice");
        test.addProperty("createdBy", req.userId());
        test.add("studentIds", assignees(s, body, batch.get("id").getAsLong()));
        long id = s.store.insert("tests", test).get("id").getAsLong();
        JsonObject data = new JsonObject();
        data.addProperty("batchTestId", id);
        data.addProperty("testId", id);
        data.addProperty("webViewUrl", "http://127.0.0.1:" + s.port() + "/v1/tests/" + id + "/practice");
        return StubServer.ok(data);
    }

    /** Stores an uploaded file ({fileName, format, content base64}) and answers it as an attachment with its url. */
    static JsonElement upload(StubServer s, StubServer.Req req) {
        byte[] bytes = Base64.getDecoder().decode(req.str("content") == null ? "" : req.str("content"));
        if (bytes.length == 0) throw new ApiError(400, "Empty file");
        JsonObject file = new JsonObject();
        file.addProperty("fileName", req.str("fileName"));
        file.addProperty("format", req.str("format"));
        file.addProperty("size", bytes.length);
        if (req.user != null) file.addProperty("ownerId", req.userId());
        file.addProperty("content", Base64.getEncoder().encodeToString(bytes));
        long id = s.store.insert("files", file).get("id").getAsLong();
        JsonObject data = new JsonObject();
        data.addProperty("url", "http://127.0.0.1:" + s.port() + "/v1/uploads/" + id);
        data.add("fileName", file.get("fileName"));
        data.add("format", file.get("format"));
        return StubServer.ok(data);
    }

    /** GET /v1/uploads/{id}: the uploaded file's bytes; false for any other request on the prefix. */
    private static boolean uploadedFile(StubServer s, HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/v1/uploads/".length());
        JsonObject file = "GET".equals(ex.getRequestMethod()) && id.matches("\\d+") ? s.store.get("files", Long.parseLong(id)) : null;
        if (file == null) return false;
        String type = URLConnection.guessContentTypeFromName(file.get("fileName").getAsString());
        StubServer.send(ex, 200, type == null ? "application/octet-stream" : type, Base64.getDecoder().decode(file.get("content").getAsString()));
        return true;
    }

    /** GET /v1/tests/{id}/practice: the practice test's page, its question papers and marking; false for any other request. */
    private static boolean practicePage(StubServer s, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JsonObject test = "GET".equals(ex.getRequestMethod()) && parts.length == 5 && parts[3].matches("\\d+") && "practice".equals(parts[4])
                ? s.store.get("tests", Long.parseLong(parts[3])) : null;
        if (test == null || !"practice".equals(test.get("testType").getAsString())) return false;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h3>Practice test</h3><p>")
                .append(test.get("totalQuestions").getAsInt()).append(" questions, +").append(test.get("correctMarks")).append(" / -")
                .append(test.get("incorrectMarks")).append("</p><ul>");
        for (JsonElement e : test.getAsJsonArray("attachments")) {
            JsonObject paper = e.getAsJsonObject();
            String url = paper.get("attachment").getAsString();
            String name = paper.has("fileName") && !paper.get("fileName").isJsonNull() ? paper.get("fileName").getAsString() : url;
            html.append("<li><a href=\"").append(GrowBundleRoutes.html(url)).append("\">").append(GrowBundleRoutes.html(name)).append("</a></li>");
        }
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
