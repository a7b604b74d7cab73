// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the "tests" group: a student's (or a parent's child's) reports dashboard and each batch's
// tests with the marks scored; a student's monthly attendance (the sheets of "attendance", see ClassesRoutes) and
// their rating of a class; a tutor's view of a test (stats with grades A-F by percentage: 90, 75, 60, 45, 33),
// marks upload, editing and deleting; a student's or parent's view of a result; and ("classFeedback": {attendanceId, studentId, rating, feedback}). Tests live in "tests" (see CreateTestRoutes: testType "online"/"offline"/"practice",
// batchId, studentIds, testTime, totalMarks); marks in "results" ({batchTestId, studentId, marks (null: absent)}).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TestsRoutes {

    private TestsRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/reports/dashboard", true, req -> dashboard(s, req));
        s.route("GET", "/v1/reports/batches/{batchCode}/tests", true, req -> studentBatchTests(s, req));
        s.route("GET", "/v1/batches/{batchId}/attendance/student", true, req -> studentAttendance(s, req));
        s.route("POST", "/v1/batches/{batchId}/attendance/{id}/feedback", true, req -> rateClass(s, req));
        s.route("GET", "/v1/tests/{id}/stats", true, req -> stats(s, req));
        s.route("POST", "/v1/tests/{id}/marks", true, req -> uploadMarks(s, req));
        s.route("PUT", "/v1/tests/{id}/sections", true, req -> updateSections(s, req));
        s.route("PUT", "/v1/tests/{id}", true, req -> updateTest(s, req));
        s.route("PUT", "/v1/tests/practice/{id}", true, req -> updatePracticeTest(s, req));
        s.route("DELETE", "/v1/tests/{id}", true, req -> deleteTest(s, req));
    }

    /** The student the reports are about: the caller, or a parent's first child. */
    static JsonObject student(StubServer s, StubServer.Req req) {
        if ("PARENT".equals(req.user.get("role").getAsString()) && req.user.has("childIds") && !req.user.getAsJsonArray("childIds").isEmpty()) {
            return s.store.require("users", req.user.getAsJsonArray("childIds").get(0).getAsLong());
        }
        if (!"STUDENT".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only students and parents have reports");
        return req.user;
    }

    /** The app's TestMode value of a stored test: online 1, offline 2, practice 3. */
    static int testMode(JsonObject test) {
        String type = test.has("testType") ? test.get("testType").getAsString() : "offline";
        return "online".equals(type) ? 1 : "practice".equals(type) ? 3 : 2;
    }

    static List<JsonObject> testsOf(StubServer s, long studentId) {
        return s.store.find("tests", t -> t.has("studentIds") && t.getAsJsonArray("studentIds").contains(new JsonPrimitive(studentId)));
    }

    static JsonObject result(StubServer s, long batchTestId, long studentId) {
        return s.store.findOne("results", r -> r.get("batchTestId").getAsLong() == batchTestId && r.get("studentId").getAsLong() == studentId);
    }

    static double maxMarks(JsonObject test) {
        return test.has("totalMarks") ? test.get("totalMarks").getAsDouble() : test.has("maxMarks") ? test.get("maxMarks").getAsDouble() : 0;
    }

    private static JsonElement dashboard(StubServer s, StubServer.Req req) {
        JsonObject student = student(s, req);
        JsonArray batches = new JsonArray();
        if (student.has("batchIds")) for (JsonElement id : student.getAsJsonArray("batchIds")) {
            JsonObject b = s.store.get("batches", id.getAsLong());
            if (b == null) continue;
            JsonObject row = new JsonObject();
            row.add("batchId", b.get("id"));
            row.add("batchCode", b.get("batchCode"));
            row.add("name", b.get("name"));
            batches.add(row);
        }
        JsonObject out = new JsonObject();
        out.addProperty("totalTests", testsOf(s, student.get("id").getAsLong()).size());
        out.add("batchList", batches);
        return out;
    }

    private static JsonElement studentBatchTests(StubServer s, StubServer.Req req) {
        JsonObject student = student(s, req);
        long studentId = student.get("id").getAsLong();
        long batchId = StudentsRoutes.batchByCode(s, req, req.param("batchCode")).get("id").getAsLong();
        JsonArray rows = new JsonArray();
        for (JsonObject t : testsOf(s, studentId)) {
            if (t.get("batchId").getAsLong() != batchId) continue;
            JsonObject row = new JsonObject();
            row.add("batchTestId", t.get("id"));
            row.add("testName", t.get("testName"));
            row.addProperty("testType", testMode(t));
            row.add("testTime", t.get("testTime"));
            JsonObject r = result(s, t.get("id").getAsLong(), studentId);
            if (r != null) row.add("scoredMarks", r.get("marks"));
            row.addProperty("maxMarks", maxMarks(t));
            rows.add(row);
        }
        return StubServer.ok(rows);
    }

    private static JsonObject feedbackOf(StubServer s, long sheetId, long studentId) {
        return s.store.findOne("classFeedback", f -> f.get("attendanceId").getAsLong() == sheetId && f.get("studentId").getAsLong() == studentId);
    }

    /**
     * The student's (?studentId= for a tutor) marked classes of the batch: all-time and ?month=&year= totals, and the
     * month's classes, newest first, 20 a page (?page=).
     */
    private static JsonElement studentAttendance(StubServer s, StubServer.Req req) {
        long batchId = req.longParam("batchId");
        String role = req.user.get("role").getAsString();
        long studentId = "TUTOR".equals(role) && req.query("studentId") != null ? Long.parseLong(req.query("studentId"))
                : student(s, req).get("id").getAsLong();
        String key = String.valueOf(studentId);
        String month = String.format("%04d-%02d", req.intQuery("year", 0), req.intQuery("month", 0));
        List<JsonObject> sheets = s.store.find("attendance", a -> a.get("batchId").getAsLong() == batchId && a.getAsJsonObject("entries").has(key));
        sheets.sort((a, b) -> b.get("date").getAsString().compareTo(a.get("date").getAsString()));
        int present = 0, monthTotal = 0, monthPresent = 0;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject sheet : sheets) {
            int isPresent = sheet.getAsJsonObject("entries").get(key).getAsInt();
            present += isPresent;
            if (!sheet.get("date").getAsString().startsWith(month)) continue;
            monthTotal++;
            monthPresent += isPresent;
            JsonObject row = new JsonObject();
            row.add("id", sheet.get("id"));
            row.add("date", sheet.get("date"));
            row.add("topicName", sheet.get("topic"));
            row.addProperty("isPresent", isPresent);
            JsonObject f = feedbackOf(s, sheet.get("id").getAsLong(), studentId);
            row.addProperty("rating", f == null ? 0 : f.get("rating").getAsInt());
            if (f != null) row.add("feedback", f.get("feedback"));
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("totalPresentCount", present);
        data.addProperty("totalAttendance", sheets.size());
        data.addProperty("monthPresentCount", monthPresent);
        data.addProperty("monthTotalCount", monthTotal);
        data.add("studentAttendances", Store.page(rows, req.page(), 20));
        return StubServer.ok(data);
    }

    /** A student who attended a class rates it once, 1 to 5 stars, with optional feedback. */
    private static JsonElement rateClass(StubServer s, StubServer.Req req) {
        if (!"STUDENT".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only students rate classes");
        JsonObject sheet = s.store.require("attendance", req.longParam("id"));
        String key = String.valueOf(req.userId());
        if (sheet.get("batchId").getAsLong() != req.longParam("batchId") || !sheet.getAsJsonObject("entries").has(key)) throw new ApiError(404, "No such class");
        if (sheet.getAsJsonObject("entries").get(key).getAsInt() != 1) throw new ApiError(400, "Only a class you attended can be rated");
        int rating = req.body.has("rating") ? req.body.get("rating").getAsInt() : 0;
        if (rating < 1 || rating > 5) throw new ApiError(400, "Select a rating");
        if (feedbackOf(s, sheet.get("id").getAsLong(), req.userId()) != null) throw new ApiError(400, "You have rated this class");
        JsonObject f = new JsonObject();
        f.add("attendanceId", sheet.get("id"));
        f.addProperty("studentId", req.userId());
        f.addProperty("rating", rating);
        f.add("feedback", req.body.get("feedback"));
        s.store.insert("classFeedback", f);
        return StubServer.message(true, "Thanks for your feedback");
    }

    /** The test (?id) in the caller's organisation; with [owner], only its batch owner may change it. */
    static JsonObject test(StubServer s, StubServer.Req req, boolean owner) {
        JsonObject test = s.store.require("tests", req.longParam("id"));
        JsonObject batch = s.store.require("batches", test.get("batchId").getAsLong());
        if (batch.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(404, "No such test");
        if (owner && batch.get("ownerId").getAsLong() != req.userId()) throw new ApiError(403, "Only the batch owner can change this test");
        return test;
    }

    static String grade(double percent) {
        return percent >= 90 ? "A" : percent >= 75 ? "B" : percent >= 60 ? "C" : percent >= 45 ? "D" : percent >= 33 ? "E" : "F";
    }

    private static JsonElement stats(StubServer s, StubServer.Req req) {
        JsonObject test = test(s, req, false);
        long id = test.get("id").getAsLong();
        double max = maxMarks(test);
        List<JsonObject> rows = new ArrayList<>();
        int appeared = 0;
        double sum = 0;
        int[] grades = new int[6];
        for (JsonElement sid : test.getAsJsonArray("studentIds")) {
            JsonObject u = s.store.require("users", sid.getAsLong());
            JsonObject r = result(s, id, sid.getAsLong());
            JsonObject row = new JsonObject();
            row.add("studentId", sid);
            row.add("name", u.get("name"));
            row.addProperty("isAbsent", r != null && r.get("marks").isJsonNull() ? 1 : 0);
            if (r != null && !r.get("marks").isJsonNull()) {
                double m = r.get("marks").getAsDouble();
                appeared++;
                sum += m;
                String g = grade(max > 0 ? m / max * 100 : 0);
                grades[g.charAt(0) - 'A']++;
                row.addProperty("marks", m);
                row.addProperty("grade", g);
            }
            rows.add(row);
        }
        boolean asc = !"false".equals(req.query("sortAsc"));
        Comparator<JsonObject> order = "scoredMarks".equals(req.query("sortBy"))
                ? Comparator.comparingDouble(o -> o.has("marks") ? o.get("marks").getAsDouble() : -1)
                : Comparator.comparing(o -> o.get("name").getAsString());
        rows.sort(asc ? order : order.reversed());
        JsonObject g = new JsonObject();
        for (int i = 0; i < 6; i++) g.addProperty(String.valueOf((char) ('a' + i)), grades[i]);
        JsonObject details = new JsonObject();
        details.addProperty("testId", id);
        details.add("batchId", test.get("batchId"));
        if (test.has("totalQuestions")) {
            details.add("numberOfQuestions", test.get("totalQuestions"));
            JsonObject marks = new JsonObject();
            marks.add("positive", test.get("correctMarks"));
            marks.add("negative", test.get("incorrectMarks"));
            details.add("marks", marks);
        }
        JsonObject out = new JsonObject();
        out.addProperty("appearedStudents", appeared);
        out.addProperty("totalStudents", test.getAsJsonArray("studentIds").size());
        out.addProperty("maxMarks", max);
        out.addProperty("avgMarks", appeared == 0 ? 0 : sum / appeared);
        if (appeared > 0) out.addProperty("avgGrade", grade(max > 0 ? sum / appeared / max * 100 : 0));
        out.add("grades", g);
        out.addProperty("isEditable", s.store.find("results", r -> r.get("batchTestId").getAsLong() == id).isEmpty() ? 1 : 0);
        out.addProperty("isAllSelected", test.has("isAllSelected") ? test.get("isAllSelected").getAsInt() : 1);
        out.add("selectedStudentsIds", test.has("selectedIdArray") ? test.get("selectedIdArray") : new JsonArray());
        out.add("unselectedStudentsIds", test.has("unselectedIdArray") ? test.get("unselectedIdArray") : new JsonArray());
        out.addProperty("isSectionsEnabled", test.has("isSectionEnabled") ? test.get("isSectionEnabled").getAsInt() : 0);
        out.add("testDetails", details);
        out.add("students", Store.page(rows, req.page(), 20));
        return StubServer.ok(out);
    }

    /** Marks (0 to positiveMarks) or absence for assigned students; answers isPartial while some have neither. */
    private static JsonElement uploadMarks(StubServer s, StubServer.Req req) {
        JsonObject test = test(s, req, true);
        long id = test.get("id").getAsLong();
        double max = req.body.get("positiveMarks").getAsDouble();
        if (max <= 0) throw new ApiError(400, "Maximum marks must be positive");
        JsonArray assigned = test.getAsJsonArray("studentIds");
        for (JsonElement e : req.body.getAsJsonArray("marks")) {
            JsonObject m = e.getAsJsonObject();
            if (!assigned.contains(m.get("studentId"))) throw new ApiError(400, "Student " + m.get("studentId") + " is not in this test");
            boolean absent = m.has("isAbsent") && m.get("isAbsent").getAsInt() == 1;
            if (!absent && (!m.has("marks") || m.get("marks").isJsonNull() || m.get("marks").getAsDouble() < 0 || m.get("marks").getAsDouble() > max)) {
                throw new ApiError(400, "Marks must be between 0 and " + max);
            }
        }
        if (!test.has("totalMarks")) test.addProperty("maxMarks", max);
        for (JsonElement e : req.body.getAsJsonArray("marks")) {
            JsonObject m = e.getAsJsonObject();
            long sid = m.get("studentId").getAsLong();
            JsonObject r = result(s, id, sid);
            if (r == null) {
                r = new JsonObject();
                r.addProperty("batchTestId", id);
                r.addProperty("studentId", sid);
                s.store.insert("results", r);
            }
            boolean absent = m.has("isAbsent") && m.get("isAbsent").getAsInt() == 1;
            // A student's test is completed once his marks are first entered: he earns the organisation's coins for it.
            if (!absent && (!r.has("marks") || r.get("marks").isJsonNull())) FeesRoutes.earnCoins(s, sid, "Complete a test");
            r.add("marks", absent ? JsonNull.INSTANCE : m.get("marks"));
        }
        int missing = 0;
        for (JsonElement sid : assigned) if (result(s, id, sid.getAsLong()) == null) missing++;
        JsonObject out = StubServer.message(true, "Marks uploaded");
        out.addProperty("isPartial", missing > 0 ? 1 : 0);
        return out;
    }

    private static JsonElement updateSections(StubServer s, StubServer.Req req) {
        JsonObject test = test(s, req, true);
        JsonObject fields = new JsonObject();
        for (String k : new String[]{"sections", "totalMarks", "numberOfQuestions"}) if (req.body.has(k)) fields.add(k, req.body.get(k));
        fields.addProperty("isSectionEnabled", req.body.has("sections") && !req.body.getAsJsonArray("sections").isEmpty() ? 1 : 0);
        s.store.update("tests", test.get("id").getAsLong(), fields);
        return StubServer.message(true, "Sections saved");
    }

    /** New time, attempts, result settings and students; a CMS test's attempts can't go down. */
    private static JsonElement updateTest(StubServer s, StubServer.Req req) {
        JsonObject test = test(s, req, true);
        if (req.str("testTime") == null || req.str("testTime").isEmpty()) throw new ApiError(400, "Test time is required");
        if (test.has("numberOfAttempts") && req.body.has("numberOfAttempts")
                && req.body.get("numberOfAttempts").getAsLong() < test.get("numberOfAttempts").getAsLong()) throw new ApiError(400, "Attempts can't be reduced");
        JsonObject fields = new JsonObject();
        for (String k : new String[]{"testTime", "startTestTime", "resultVisibilityTime", "numberOfAttempts", "isResultVisible",
                "isAllSelected", "selectedIdArray", "unselectedIdArray", "sendSMS"}) if (req.body.has(k)) fields.add(k, req.body.get(k));
        fields.add("studentIds", CreateTestRoutes.assignees(s, req.body, test.get("batchId").getAsLong()));
        s.store.update("tests", test.get("id").getAsLong(), fields);
        return StubServer.message(true, "Test updated");
    }

    private static JsonElement updatePracticeTest(StubServer s, StubServer.Req req) {
        JsonObject test = test(s, req, true);
        if (req.body.has("totalQuestions") && req.body.get("totalQuestions").getAsInt() <= 0) throw new ApiError(400, "Number of questions must be positive");
        JsonObject fields = new JsonObject();
        for (String k : new String[]{"attachments", "correctMarks", "incorrectMarks", "maxMarks", "totalQuestions", "isAllSelected",
                "selectedIdArray", "unselectedIdArray"}) if (req.body.has(k)) fields.add(k, req.body.get(k));
        fields.add("studentIds", CreateTestRoutes.assignees(s, req.body, test.get("batchId").getAsLong()));
        s.store.update("tests", test.get("id").getAsLong(), fields);
        JsonObject data = new JsonObject();
        data.add("batchTestId", test.get("id"));
        data.add("testId", test.get("id"));
        data.addProperty("webViewUrl", "http://127.0.0.1:" + s.port() + "/v1/tests/" + test.get("id").getAsLong() + "/practice");
        return StubServer.ok(data);
    }

    private static JsonElement deleteTest(StubServer s, StubServer.Req req) {
        JsonObject test = test(s, req, true);
        long id = test.get("id").getAsLong();
        for (JsonObject r : s.store.find("results", r -> r.get("batchTestId").getAsLong() == id)) s.store.delete("results", r.get("id").getAsLong());
        s.store.delete("tests", id);
        return StubServer.message(true, "Test deleted");
    }
}
