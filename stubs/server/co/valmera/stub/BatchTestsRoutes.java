// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the "batchtests" group: a batch's tests tab (the tests of a batch, newest first, 20 a
// page, filtered by name; a student sees only the tests assigned to them, with whether they attempted each), where a
// student's attempt opens (a ProProfs url the test carries, a native CMS test, or the test's practice page), and a
// student's (or a parent's child's) result of one test: score, grade, rank among the batch and the highest score
// (no attempt while marks are not uploaded).
// Tests are those of CreateTestRoutes ("tests"); marks are TestsRoutes' "results"; attempts made are kept in
// "attempts" ({batchTestId, studentId}).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BatchTestsRoutes {

    private static final int PAGE_SIZE = 20;

    private BatchTestsRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/batches/{batchCode}/tests", true, req -> batchTests(s, req));
        s.route("GET", "/v1/tests/{id}/link", true, req -> link(s, req));
        s.route("GET", "/v1/tests/{id}/result", true, req -> result(s, req));
        s.page("/v1/class-tests/", ex -> {
            if (!classTestPage(s, ex)) s.serve(ex);
        });
    }

    private static boolean isStudent(StubServer.Req req) {
        return "STUDENT".equals(req.user.get("role").getAsString());
    }

    private static boolean assigned(JsonObject test, long studentId) {
        for (JsonElement e : test.getAsJsonArray("studentIds")) if (e.getAsLong() == studentId) return true;
        return false;
    }

    private static JsonElement batchTests(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        long batchId = batch.get("id").getAsLong();
        String query = req.query("query") == null ? "" : req.query("query").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject t : s.store.find("tests", t -> t.get("batchId").getAsLong() == batchId)) {
            if (isStudent(req) && !assigned(t, req.userId())) continue;
            all.add(t);
        }
        all.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonArray page = new JsonArray();
        int from = (Math.max(1, req.intQuery("page", 1)) - 1) * PAGE_SIZE;
        int skipped = 0;
        for (JsonObject t : all) {
            String name = t.has("testName") && !t.get("testName").isJsonNull() ? t.get("testName").getAsString() : "";
            if (!name.toLowerCase(Locale.ROOT).contains(query)) continue;
            if (skipped++ < from) continue;
            if (page.size() == PAGE_SIZE) break;
            page.add(row(s, req, t, batch));
        }
        JsonObject data = new JsonObject();
        data.add("tests", page);
        data.addProperty("totalTests", all.size());
        return StubServer.ok(data);
    }

    /** A test as the app's TestBaseModel reads it. */
    private static JsonObject row(StubServer s, StubServer.Req req, JsonObject t, JsonObject batch) {
        long id = t.get("id").getAsLong();
        JsonObject row = new JsonObject();
        row.addProperty("batchTestId", id);
        row.add("testName", t.get("testName"));
        row.addProperty("testType", TestsRoutes.testMode(t));
        row.addProperty("onlineTestType", t.has("onlineTestType") ? t.get("onlineTestType").getAsInt() : 0);
        // testTime is an online test's end (a CMS test's start comes as startTestTime) and any other test's start.
        boolean online = TestsRoutes.testMode(t) == 1;
        row.add("startTime", online ? t.get("startTestTime") : t.get("testTime"));
        row.add("endTime", online ? t.get("testTime") : t.get("endTime"));
        row.add("batchId", batch.get("id"));
        row.add("batchCode", batch.get("batchCode"));
        row.add("batchName", batch.get("name"));
        JsonObject tutor = t.has("createdBy") ? s.store.get("users", t.get("createdBy").getAsLong()) : null;
        row.addProperty("tutorName", tutor == null ? "" : tutor.get("name").getAsString());
        row.addProperty("numberOfAttempts", t.has("numberOfAttempts") ? t.get("numberOfAttempts").getAsLong() : -1);
        if (isStudent(req)) {
            long sid = req.userId();
            boolean attempted = TestsRoutes.result(s, id, sid) != null
                    || s.store.findOne("attempts", a -> a.get("batchTestId").getAsLong() == id && a.get("studentId").getAsLong() == sid) != null;
            row.addProperty("isAttempted", attempted ? 1 : 0);
            row.addProperty("testDateType", TestsRoutes.result(s, id, sid) != null ? 2 : 1);
        }
        return row;
    }

    /** Where an assigned student's attempt opens; the attempt is recorded. */
    private static JsonElement link(StubServer s, StubServer.Req req) {
        JsonObject test = TestsRoutes.test(s, req, false);
        if (!isStudent(req)) throw new ApiError(403, "Only students can give the test");
        if (!assigned(test, req.userId())) throw new ApiError(403, "This test is not assigned to you");
        long id = test.get("id").getAsLong();
        // The first attempt completes the student's online or practice test: he earns the organisation's coins for it.
        if (s.store.findOne("attempts", a -> a.get("batchTestId").getAsLong() == id && a.get("studentId").getAsLong() == req.userId()) == null)
            FeesRoutes.earnCoins(s, req.userId(), "Complete a test");
        JsonObject attempt = new JsonObject();
        attempt.addProperty("batchTestId", id);
        attempt.addProperty("studentId", req.userId());
        s.store.insert("attempts", attempt);
        JsonObject link = new JsonObject();
        if (test.has("url")) {
            link.addProperty("onlineTestType", 1);
            link.add("url", test.get("url"));
        } else if (test.has("cmsTestId")) {
            link.addProperty("onlineTestType", test.has("onlineTestType") ? test.get("onlineTestType").getAsInt() : 2);
            link.addProperty("isNative", 1);
            link.add("testId", test.get("cmsTestId"));
            link.add("cmsAccessToken", s.store.require("cmsTests", test.get("cmsTestId").getAsLong()).get("examId"));
        } else {
            link.addProperty("onlineTestType", test.has("onlineTestType") ? test.get("onlineTestType").getAsInt() : 2);
            link.addProperty("isNative", 0);
            link.addProperty("url", "http://127.0.0.1:" + s.port() + ("practice".equals(test.get("testType").getAsString())
                    ? "/v1/tests/" + id + "/practice" : "/v1/class-tests/" + id));
        }
        return StubServer.ok(link);
    }

    /** GET /v1/class-tests/{id}: a class test's page, its name, time and marks; false for any other request. */
    private static boolean classTestPage(StubServer s, HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/v1/class-tests/".length());
        JsonObject test = "GET".equals(ex.getRequestMethod()) && id.matches("\\d+") ? s.store.get("tests", Long.parseLong(id)) : null;
        if (test == null || "practice".equals(test.get("testType").getAsString())) return false;
        String name = test.has("testName") && !test.get("testName").isJsonNull() ? test.get("testName").getAsString() : "";
        return StudentRoutes.page(ex, 200, new StringBuilder("<!DOCTYPE html><html><body><h3>")
                .append(GrowBundleRoutes.html(name)).append("</h3><p>Class test at ").append(test.get("testTime").getAsString())
                .append(test.has("totalMarks") ? ", " + test.get("totalMarks").getAsString() + " marks" : "").append("</p></body></html>"));
    }

    /** The student's marks in the test with grade and rank; no data until marks are uploaded. */
    private static JsonElement result(StubServer s, StubServer.Req req) {
        JsonObject test = TestsRoutes.test(s, req, false);
        long id = test.get("id").getAsLong();
        long sid = TestsRoutes.student(s, req).get("id").getAsLong();
        JsonObject mine = TestsRoutes.result(s, id, sid);
        JsonObject data = new JsonObject();
        data.addProperty("testId", id);
        data.addProperty("limit", 10);
        JsonObject out = StubServer.ok(data);
        out.addProperty("isAbsent", mine != null && mine.get("marks").isJsonNull() ? 1 : 0);
        if (mine == null || mine.get("marks").isJsonNull()) return out;
        double max = TestsRoutes.maxMarks(test);
        double marks = mine.get("marks").getAsDouble();
        double highest = marks;
        double sum = 0;
        int rank = 1;
        int appeared = 0;
        for (JsonObject r : s.store.find("results", r -> r.get("batchTestId").getAsLong() == id && !r.get("marks").isJsonNull())) {
            double m = r.get("marks").getAsDouble();
            highest = Math.max(highest, m);
            sum += m;
            appeared++;
            if (m > marks) rank++;
        }
        JsonObject attempt = new JsonObject();
        attempt.addProperty("scoredMarks", marks);
        attempt.addProperty("maxMarks", max);
        attempt.addProperty("studentObtainedGrade", TestsRoutes.grade(max > 0 ? marks / max * 100 : 0));
        attempt.addProperty("rank", rank);
        attempt.addProperty("maxScoredMarks", highest);
        attempt.addProperty("avgGrade", TestsRoutes.grade(max > 0 ? sum / appeared / max * 100 : 0));
        data.add("firstAttempt", attempt);
        return out;
    }
}
