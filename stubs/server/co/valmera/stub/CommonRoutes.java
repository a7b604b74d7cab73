// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the common screens: custom grading, credit info (how coins are earned), leaderboards.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CommonRoutes {
    private static final String[] GRADES = {"F", "E", "D", "C", "B", "A"};

    private CommonRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/settings/grading", true, req -> StubServer.ok(grading(s, req).getAsJsonObject("grades")));
        s.route("POST", "/v1/settings/grading", true, req -> saveGrading(s, req));
        s.route("GET", "/v1/credits/info", true, req -> creditInfo(s, req));
        s.route("GET", "/v1/tests/{testId}/leaderboard", true, req -> leaderboard(s, req));
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    /** The organisation's stored grading; until one is saved, ten-point steps with F below 40. */
    private static JsonObject grading(StubServer s, StubServer.Req req) {
        JsonObject stored = s.store.findOne("gradingSettings", g -> g.get("orgId").getAsLong() == orgId(req));
        if (stored != null) return stored;
        JsonObject grades = new JsonObject();
        int[] mins = {0, 40, 50, 60, 70, 80};
        for (int i = 0; i < GRADES.length; i++) {
            grades.add(GRADES[i], range(mins[i], i + 1 < mins.length ? mins[i + 1] : 100));
        }
        JsonObject g = new JsonObject();
        g.addProperty("orgId", orgId(req));
        g.add("grades", grades);
        return g;
    }

    private static JsonObject range(int min, int max) {
        JsonObject r = new JsonObject();
        r.addProperty("min", min);
        r.addProperty("max", max);
        return r;
    }

    /**
     * Tutors only. Grades given run from F (min 0) upwards without gaps, each min below its max; the top one given
     * ends at 100. Grades left out (below a zero minimum in the app) are dropped.
     */
    private static JsonElement saveGrading(StubServer s, StubServer.Req req) {
        if (!"TUTOR".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only tutors can set grades");
        JsonObject grades = req.body.has("grades") && req.body.get("grades").isJsonObject()
                ? req.body.getAsJsonObject("grades") : null;
        if (grades == null || grades.size() == 0) throw new ApiError(400, "grades are required");
        Integer expectedMin = null;
        int top = -1;
        for (String g : GRADES) {
            if (!grades.has(g)) continue;
            JsonObject r = grades.getAsJsonObject(g);
            int min = r.get("min").getAsInt();
            int max = r.get("max").getAsInt();
            if (min >= max) throw new ApiError(400, "Grade " + g + ": min must be below max");
            if (expectedMin != null && min != expectedMin) throw new ApiError(400, "Grade ranges must be continuous");
            expectedMin = max;
            top = max;
        }
        if (top != 100) throw new ApiError(400, "The top grade must end at 100");
        JsonObject stored = s.store.findOne("gradingSettings", g -> g.get("orgId").getAsLong() == orgId(req));
        JsonObject fields = new JsonObject();
        fields.add("grades", grades.deepCopy());
        if (stored == null) {
            fields.addProperty("orgId", orgId(req));
            s.store.insert("gradingSettings", fields);
        } else {
            s.store.update("gradingSettings", stored.get("id").getAsLong(), fields);
        }
        return StubServer.message(true, "Grades saved");
    }

    /** One item per coin rule of the organisation's settings, and its coin terms. */
    private static JsonElement creditInfo(StubServer s, StubServer.Req req) {
        JsonObject settings = s.store.require("organisations", orgId(req)).getAsJsonObject("settings");
        JsonArray items = new JsonArray();
        if (settings.has("coinRules")) {
            for (JsonElement e : settings.getAsJsonArray("coinRules")) {
                JsonObject rule = e.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("title", rule.get("action").getAsString());
                item.addProperty("description", "Earn " + rule.get("coins").getAsInt() + " coins");
                items.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("creditInfoItems", items);
        data.add("termsText", settings.get("coinTerms"));
        return StubServer.ok(data);
    }

    /**
     * The best attempt of each user at the test within the scope: BATCH (the batch test, when given, with its marks), INSTITUTE
     * (the caller's organisation) or COURSE (the course content). Highest score first; equal scores share a rank.
     */
    private static JsonElement leaderboard(StubServer s, StubServer.Req req) {
        String scope = req.query("scope") == null ? "BATCH" : req.query("scope");
        long testId = req.longParam("testId");
        int batchTestId = req.intQuery("batchTestId", -1);
        int contentId = req.intQuery("contentId", -1);
        List<JsonObject> attempts = s.store.find("testAttempts", a -> {
            switch (scope) {
                case "COURSE":
                    return a.has("contentId") && a.get("contentId").getAsInt() == contentId;
                case "INSTITUTE":
                    return a.get("testId").getAsLong() == testId && a.get("orgId").getAsLong() == orgId(req);
                default:
                    return a.get("testId").getAsLong() == testId
                            && (batchTestId == -1 || (a.has("batchTestId") && a.get("batchTestId").getAsInt() == batchTestId));
            }
        });
        if ("BATCH".equals(scope) && batchTestId != -1) {
            // A batch test's uploaded marks (an offline test's only record) count as its students' attempts.
            for (JsonObject r : s.store.find("results", r -> r.get("batchTestId").getAsInt() == batchTestId && !r.get("marks").isJsonNull())) {
                JsonObject a = new JsonObject();
                a.add("userId", r.get("studentId"));
                a.add("score", r.get("marks"));
                attempts.add(a);
            }
        }
        List<JsonObject> best = new ArrayList<>();
        for (JsonObject a : attempts) {
            JsonObject same = null;
            for (JsonObject b : best) if (b.get("userId").getAsLong() == a.get("userId").getAsLong()) same = b;
            if (same == null) best.add(a);
            else if (a.get("score").getAsDouble() > same.get("score").getAsDouble()) best.set(best.indexOf(same), a);
        }
        best.sort(Comparator.comparingDouble((JsonObject a) -> a.get("score").getAsDouble()).reversed());
        int limit = req.intQuery("limit", -1);
        JsonArray list = new JsonArray();
        StringBuilder share = new StringBuilder("Leaderboard");
        int rank = 0;
        double last = Double.NaN;
        for (int i = 0; i < best.size() && (limit <= 0 || i < limit); i++) {
            JsonObject a = best.get(i);
            double score = a.get("score").getAsDouble();
            if (score != last) rank = i + 1;
            last = score;
            JsonObject user = s.store.get("users", a.get("userId").getAsLong());
            JsonObject entry = new JsonObject();
            entry.addProperty("rank", rank);
            entry.addProperty("name", user == null ? "" : user.get("name").getAsString());
            entry.addProperty("score", score);
            list.add(entry);
            share.append('\n').append(rank).append(". ").append(entry.get("name").getAsString()).append(" - ").append(score);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("shareText", share.toString());
        return StubServer.ok(data);
    }
}
