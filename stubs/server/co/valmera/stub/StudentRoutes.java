// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the student screens: the onboarding (KYC) survey. Surveys live in the "surveys"
// collection ({id, orgId, headerInfo{title, instruction}, questions[{id, title, type, isRequired, options[{id, text}]}]});
// a student's picks and texts in "surveyAnswers" ({surveyId, userId, selected{questionId: [optionId]}, text{...},
// submitted}); a survey marked "blocking" keeps the student on it until submitted. A native test's instructions are
// made from its "cmsTests" entry ({id, examId, durationMinutes,
// questions, marks{positive, negative}, answers: the key, a letter A-D a question}), with the address the test is taken
// at: its page, a form of the questions for the student's attempt (the one his test link recorded in "attempts", named by
// a random key), whose answers are marked and kept as his result of the batch test ("results").
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class StudentRoutes {

    private StudentRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/surveys/active", true, req -> active(s, req));
        s.route("GET", "/v1/surveys/{id}", true, req -> StubServer.ok(surveyFor(s, req)));
        s.route("POST", "/v1/surveys/{id}/questions/{questionId}/select", true, req -> select(s, req));
        s.route("POST", "/v1/surveys/{id}/submit", true, req -> submit(s, req));
        s.route("GET", "/v1/cms/exams/{examId}/tests/{testId}/instructions", true, req -> instructions(s, req));
        s.page("/v1/cms/exams/", ex -> {
            if (!testPage(s, ex)) s.serve(ex);
        });
    }

    /**
     * {"data": {"deeplink": {screen SCREEN_KYC, paramOne: id, paramTwo: "true" when blocking}}}: the organisation's first
     * survey the student has not submitted, or {"data": {}} when none is left.
     */
    private static JsonElement active(StubServer s, StubServer.Req req) {
        JsonObject data = new JsonObject();
        for (JsonObject survey : s.store.find("surveys", o -> o.get("orgId").getAsLong() == req.user.get("orgId").getAsLong())) {
            long id = survey.get("id").getAsLong();
            if (s.store.findOne("surveyAnswers", a -> a.get("surveyId").getAsLong() == id && a.get("userId").getAsLong() == req.userId()
                    && a.get("submitted").getAsBoolean()) != null) continue;
            JsonObject deeplink = new JsonObject();
            deeplink.addProperty("screen", "SCREEN_KYC");
            deeplink.addProperty("paramOne", String.valueOf(id));
            deeplink.addProperty("paramTwo", String.valueOf(survey.has("blocking") && survey.get("blocking").getAsBoolean()));
            data.add("deeplink", deeplink);
            break;
        }
        return StubServer.ok(data);
    }

    private static JsonObject survey(StubServer s, StubServer.Req req) {
        JsonObject survey = s.store.require("surveys", req.longParam("id"));
        if (survey.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(404, "No such survey");
        return survey;
    }

    /** The caller's answers to the survey, created empty on first use. */
    private static JsonObject answers(StubServer s, StubServer.Req req, JsonObject survey) {
        long surveyId = survey.get("id").getAsLong();
        JsonObject a = s.store.findOne("surveyAnswers",
                o -> o.get("surveyId").getAsLong() == surveyId && o.get("userId").getAsLong() == req.userId());
        if (a != null) return a;
        a = new JsonObject();
        a.addProperty("surveyId", surveyId);
        a.addProperty("userId", req.userId());
        a.add("selected", new JsonObject());
        a.add("text", new JsonObject());
        a.addProperty("submitted", false);
        return s.store.insert("surveyAnswers", a);
    }

    private static JsonObject question(JsonObject survey, String questionId) {
        for (JsonElement q : survey.getAsJsonArray("questions")) {
            if (q.getAsJsonObject().get("id").getAsString().equals(questionId)) return q.getAsJsonObject();
        }
        throw new ApiError(404, "No such question");
    }

    /** The question with each option marked isSelected as the caller picked it. */
    private static JsonObject withPicks(JsonObject question, JsonObject answers) {
        JsonObject q = question.deepCopy();
        JsonArray picked = answers.getAsJsonObject("selected").getAsJsonArray(q.get("id").getAsString());
        if (q.has("options")) {
            for (JsonElement o : q.getAsJsonArray("options")) {
                JsonObject option = o.getAsJsonObject();
                option.addProperty("isSelected", picked != null && picked.contains(option.get("id")));
            }
        }
        return q;
    }

    private static JsonObject surveyFor(StubServer s, StubServer.Req req) {
        JsonObject survey = survey(s, req);
        JsonObject answers = answers(s, req, survey);
        JsonObject out = survey.deepCopy();
        out.addProperty("id", survey.get("id").getAsString());
        JsonArray questions = new JsonArray();
        for (JsonElement q : survey.getAsJsonArray("questions")) questions.add(withPicks(q.getAsJsonObject(), answers));
        out.add("questions", questions);
        return out;
    }

    /** A single-select pick replaces the question's pick; a multi-select pick toggles the option. */
    private static JsonElement select(StubServer s, StubServer.Req req) {
        JsonObject survey = survey(s, req);
        JsonObject question = question(survey, req.param("questionId"));
        String optionId = req.str("optionId");
        boolean known = false;
        for (JsonElement o : question.getAsJsonArray("options")) known |= o.getAsJsonObject().get("id").getAsString().equals(optionId);
        if (!known) throw new ApiError(400, "No such option");
        JsonObject answers = answers(s, req, survey);
        JsonObject selected = answers.getAsJsonObject("selected");
        JsonArray picked = selected.has(req.param("questionId")) ? selected.getAsJsonArray(req.param("questionId")) : new JsonArray();
        JsonArray now = new JsonArray();
        if ("multi_select".equals(question.get("type").getAsString())) {
            for (JsonElement p : picked) if (!p.getAsString().equals(optionId)) now.add(p);
            if (now.size() == picked.size()) now.add(optionId);
        } else {
            now.add(optionId);
        }
        selected.add(req.param("questionId"), now);
        return StubServer.ok(withPicks(question, answers));
    }

    /** Every required question needs a pick or a non-blank text; the answers given replace the stored ones. */
    private static JsonElement submit(StubServer s, StubServer.Req req) {
        JsonObject survey = survey(s, req);
        JsonObject selected = req.body.has("selectedOptions") ? req.body.getAsJsonObject("selectedOptions") : new JsonObject();
        JsonObject text = req.body.has("textAnswers") ? req.body.getAsJsonObject("textAnswers") : new JsonObject();
        for (JsonElement e : survey.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            String id = q.get("id").getAsString();
            boolean answered = (selected.has(id) && selected.getAsJsonArray(id).size() > 0)
                    || (text.has(id) && !text.get(id).getAsString().isBlank());
            if (q.has("isRequired") && q.get("isRequired").getAsBoolean() && !answered) {
                throw new ApiError(400, "Answer: " + q.get("title").getAsString());
            }
        }
        JsonObject answers = answers(s, req, survey);
        JsonObject fields = new JsonObject();
        fields.add("selected", selected.deepCopy());
        fields.add("text", text.deepCopy());
        fields.addProperty("submitted", true);
        s.store.update("surveyAnswers", answers.get("id").getAsLong(), fields);
        int count = 0;
        for (Map.Entry<String, JsonElement> e : selected.entrySet()) if (e.getValue().getAsJsonArray().size() > 0) count++;
        for (Map.Entry<String, JsonElement> e : text.entrySet()) if (!e.getValue().getAsString().isBlank()) count++;
        return StubServer.message(true, "Thanks! " + count + " answers saved");
    }

    private static JsonElement instructions(StubServer s, StubServer.Req req) {
        JsonObject test = s.store.require("cmsTests", req.longParam("testId"));
        if (!test.get("examId").getAsString().equals(req.param("examId"))) throw new ApiError(404, "No such test in this exam");
        JsonObject marks = test.getAsJsonObject("marks");
        String text = test.get("questions").getAsInt() + " questions in " + test.get("durationMinutes").getAsInt()
                + " minutes. A right answer gives " + marks.get("positive").getAsString() + " marks, a wrong one takes away "
                + marks.get("negative").getAsString() + ".";
        long id = test.get("id").getAsLong();
        JsonObject attempt = null;
        for (JsonObject a : s.store.find("attempts", a -> a.get("studentId").getAsLong() == req.userId())) {
            JsonObject batchTest = s.store.get("tests", a.get("batchTestId").getAsLong());
            if (batchTest != null && batchTest.has("cmsTestId") && batchTest.get("cmsTestId").getAsLong() == id) attempt = a;
        }
        String url = "http://127.0.0.1:" + s.port() + "/v1/cms/exams/" + req.param("examId") + "/tests/" + id;
        if (attempt != null) {
            JsonObject key = new JsonObject();
            key.addProperty("key", UUID.randomUUID().toString());
            s.store.update("attempts", attempt.get("id").getAsLong(), key);
            url += "?attempt=" + key.get("key").getAsString();
        }
        JsonObject data = new JsonObject();
        data.addProperty("testInstructions", text);
        data.addProperty("testUrl", url);
        JsonObject out = new JsonObject();
        out.add("testInstructionsData", data);
        return out;
    }

    /**
     * /v1/cms/exams/{examId}/tests/{id}?attempt=key: GET gives the test's page, its questions (A-D each) in a form that is
     * sent when the time is up; POST marks the sent answers against the key (unanswered ones count nothing) and keeps the
     * score as the attempt's result, the first sent one. False for any other request.
     */
    private static boolean testPage(StubServer s, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JsonObject test = parts.length == 7 && "tests".equals(parts[5]) && parts[6].matches("\\d+") ? s.store.get("cmsTests", Long.parseLong(parts[6])) : null;
        if (test == null || !test.get("examId").getAsString().equals(parts[4])) return false;
        Map<String, String> form = new HashMap<>();
        StubServer.parseForm(ex.getRequestURI().getRawQuery(), form);
        StubServer.parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        String key = form.getOrDefault("attempt", "");
        JsonObject attempt = s.store.findOne("attempts", a -> a.has("key") && a.get("key").getAsString().equals(key));
        int questions = test.get("questions").getAsInt();
        JsonObject marks = test.getAsJsonObject("marks");
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body>");
        if ("POST".equals(ex.getRequestMethod())) {
            if (attempt == null) return page(ex, 404, html.append("<p>This attempt is not known.</p></body></html>"));
            String answers = test.has("answers") ? test.get("answers").getAsString() : "";
            int right = 0, wrong = 0;
            for (int i = 1; i <= questions; i++) {
                String picked = form.getOrDefault("q" + i, "");
                if (picked.isEmpty()) continue;
                if (i <= answers.length() && picked.equalsIgnoreCase(answers.substring(i - 1, i))) right++;
                else wrong++;
            }
            double score = right * marks.get("positive").getAsDouble() - wrong * marks.get("negative").getAsDouble();
            long batchTestId = attempt.get("batchTestId").getAsLong();
            long studentId = attempt.get("studentId").getAsLong();
            if (TestsRoutes.result(s, batchTestId, studentId) == null) {
                JsonObject result = new JsonObject();
                result.addProperty("batchTestId", batchTestId);
                result.addProperty("studentId", studentId);
                result.addProperty("marks", score);
                s.store.insert("results", result);
                JsonObject max = new JsonObject();
                max.addProperty("maxMarks", questions * marks.get("positive").getAsDouble());
                if (!s.store.get("tests", batchTestId).has("totalMarks")) s.store.update("tests", batchTestId, max);
            }
            return page(ex, 200, html.append("<p>Submitted: ").append(right).append(" right, ").append(wrong).append(" wrong, ")
                    .append(score).append(" marks.</p></body></html>"));
        }
        html.append("<p>").append(questions).append(" questions in ").append(test.get("durationMinutes").getAsInt())
                .append(" minutes. A right answer gives ").append(marks.get("positive").getAsString()).append(" marks, a wrong one takes away ")
                .append(marks.get("negative").getAsString()).append(".</p><form method=\"post\"><input type=\"hidden\" name=\"attempt\" value=\"")
                .append(key.replaceAll("[^0-9a-f-]", "")).append("\">");
        for (int i = 1; i <= questions; i++) {
            html.append("<p>Question ").append(i);
            for (String option : new String[]{"A", "B", "C", "D"}) {
                html.append(" <label><input type=\"radio\" name=\"q").append(i).append("\" value=\"").append(option).append("\">")
                        .append(option).append("</label>");
            }
            html.append("</p>");
        }
        html.append("<button type=\"submit\">Submit</button></form><script>setTimeout(function () { document.forms[0].submit(); }, ")
                .append(test.get("durationMinutes").getAsInt() * 60000L).append(");</script></body></html>");
        return page(ex, 200, html);
    }

    static boolean page(HttpExchange ex, int status, StringBuilder html) throws IOException {
        StubServer.send(ex, status, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
