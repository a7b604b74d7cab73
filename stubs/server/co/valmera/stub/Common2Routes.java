// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the customer-feedback form, the chat interest categories (community groups) and the
// store's category tree, the organisation's resource tags.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Common2Routes {
    /** The one feedback form every user is asked once: questions with their options (ids unique in the form). */
    private static final String FORM_ID = "app-experience";
    private static final String[][] QUESTIONS = {
            {"How do you like the app?", "1:Love it", "2:It is fine", "3:Not much"},
            {"What do you use most?", "4:Live classes", "5:Tests", "6:Study material"},
    };
    /** Community groups a user can join: id and name. */
    private static final String[][] CATEGORIES = {
            {"1", "Exam tips"}, {"2", "Study groups"}, {"3", "Careers"}, {"4", "Announcements"},
    };

    private Common2Routes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/feedback/customer", true, req -> feedback(s, req));
        s.route("POST", "/v1/feedback/customer/{id}", true, req -> submitFeedback(s, req));
        s.route("GET", "/v1/chat/categories", true, req -> categories(s, req));
        s.route("POST", "/v1/chat/categories", true, req -> saveCategories(s, req));
        s.route("GET", "/v1/store/categories", true, req -> storeCategories(s, req));
        s.route("POST", "/v1/tags", true, req -> addTag(s, req));
    }

    private static long userId(StubServer.Req req) {
        return req.user.get("id").getAsLong();
    }

    private static JsonObject answered(StubServer s, StubServer.Req req) {
        return s.store.findOne("feedbackResponses",
                r -> r.get("userId").getAsLong() == userId(req) && r.get("formId").getAsString().equals(FORM_ID));
    }

    /** The form until the user has answered it, then none. */
    private static JsonElement feedback(StubServer s, StubServer.Req req) {
        JsonObject out = StubServer.message(true, null);
        if (answered(s, req) != null) return out;
        JsonArray questions = new JsonArray();
        for (String[] q : QUESTIONS) {
            JsonObject question = new JsonObject();
            question.addProperty("question", q[0]);
            JsonArray options = new JsonArray();
            for (int i = 1; i < q.length; i++) {
                JsonObject option = new JsonObject();
                option.addProperty("id", Integer.parseInt(q[i].split(":")[0]));
                option.addProperty("text", q[i].split(":", 2)[1]);
                options.add(option);
            }
            question.add("options", options);
            questions.add(question);
        }
        JsonObject form = new JsonObject();
        form.addProperty("id", FORM_ID);
        form.addProperty("title", "Tell us about your experience");
        form.add("questions", questions);
        JsonObject deeplink = new JsonObject();
        deeplink.addProperty("screen", "SCREEN_HOME");
        form.add("deeplink", deeplink);
        out.add("customerFeedbackModel", form);
        return out;
    }

    /** Each answer names a question of the form and options of that question; at least one answer; once only. */
    private static JsonElement submitFeedback(StubServer s, StubServer.Req req) {
        if (!FORM_ID.equals(req.params.get("id"))) throw new ApiError(404, "No such feedback form");
        if (answered(s, req) != null) throw new ApiError(409, "Feedback already given");
        JsonArray answers = req.body.has("answers") && req.body.get("answers").isJsonArray()
                ? req.body.getAsJsonArray("answers") : new JsonArray();
        if (answers.size() == 0) throw new ApiError(400, "Answer at least one question");
        for (JsonElement e : answers) {
            JsonObject a = e.getAsJsonObject();
            int q = a.get("question").getAsInt();
            if (q < 0 || q >= QUESTIONS.length) throw new ApiError(400, "Unknown question " + q);
            JsonArray options = a.getAsJsonArray("options");
            if (options == null || options.size() == 0) throw new ApiError(400, "Pick an option for question " + q);
            for (JsonElement o : options) {
                boolean known = false;
                for (int i = 1; i < QUESTIONS[q].length; i++) {
                    known |= QUESTIONS[q][i].startsWith(o.getAsInt() + ":");
                }
                if (!known) throw new ApiError(400, "Unknown option " + o + " for question " + q);
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("userId", userId(req));
        response.addProperty("formId", FORM_ID);
        response.add("answers", answers);
        s.store.insert("feedbackResponses", response);
        return StubServer.message(true, "Thanks for your feedback");
    }

    private static Set<Integer> selected(StubServer s, StubServer.Req req) {
        Set<Integer> ids = new HashSet<>();
        JsonObject stored = s.store.findOne("chatCategories", c -> c.get("userId").getAsLong() == userId(req));
        if (stored != null) for (JsonElement e : stored.getAsJsonArray("categoryIds")) ids.add(e.getAsInt());
        return ids;
    }

    private static JsonObject categoryList(Set<Integer> selected) {
        JsonArray list = new JsonArray();
        for (String[] c : CATEGORIES) {
            JsonObject category = new JsonObject();
            category.addProperty("id", Integer.parseInt(c[0]));
            category.addProperty("name", c[1]);
            category.addProperty("selected", selected.contains(Integer.parseInt(c[0])));
            list.add(category);
        }
        JsonObject data = new JsonObject();
        data.addProperty("title", "Pick the groups you want to join");
        data.add("categories", list);
        return data;
    }

    private static JsonElement categories(StubServer s, StubServer.Req req) {
        return StubServer.ok(categoryList(selected(s, req)));
    }

    /** Replaces the user's groups; at least one, all known. The message names the groups joined. */
    private static JsonElement saveCategories(StubServer s, StubServer.Req req) {
        JsonArray ids = req.body.has("categoryIds") && req.body.get("categoryIds").isJsonArray()
                ? req.body.getAsJsonArray("categoryIds") : new JsonArray();
        if (ids.size() == 0) throw new ApiError(400, "Pick at least one group");
        Set<Integer> picked = new HashSet<>();
        List<String> names = new ArrayList<>();
        for (JsonElement e : ids) picked.add(e.getAsInt());
        for (String[] c : CATEGORIES) if (picked.contains(Integer.parseInt(c[0]))) names.add(c[1]);
        if (names.size() != picked.size()) throw new ApiError(400, "Unknown group");
        JsonObject stored = s.store.findOne("chatCategories", c -> c.get("userId").getAsLong() == userId(req));
        JsonObject fields = new JsonObject();
        fields.addProperty("userId", userId(req));
        fields.add("categoryIds", ids);
        if (stored == null) s.store.insert("chatCategories", fields);
        else s.store.update("chatCategories", stored.get("id").getAsLong(), fields);
        JsonObject out = StubServer.ok(categoryList(picked));
        out.addProperty("message", "You joined " + String.join(", ", names));
        JsonObject deeplink = new JsonObject();
        deeplink.addProperty("screen", "SCREEN_CHATS");
        out.add("deeplink", deeplink);
        return out;
    }

    /**
     * The organisation's store categories under parentId (a stored category of this organisation, else 404), by
     * name. A category with sub-categories links to their listing, a leaf one to its courses.
     */
    private static JsonElement storeCategories(StubServer s, StubServer.Req req) {
        long orgId = req.user.get("orgId").getAsLong();
        String param = req.query.get("parentId");
        if (param == null || !param.matches("\\d+")) throw new ApiError(400, "parentId is required");
        long parentId = Long.parseLong(param);
        JsonObject parent = s.store.get("storeCategories", parentId);
        if (parent == null || parent.get("orgId").getAsLong() != orgId) throw new ApiError(404, "No such category");
        List<JsonObject> children = s.store.find("storeCategories",
                c -> c.has("parentId") && c.get("parentId").getAsLong() == parentId);
        children.sort((a, b) -> a.get("name").getAsString().compareToIgnoreCase(b.get("name").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject c : children) {
            long id = c.get("id").getAsLong();
            boolean hasChildren = s.store.findOne("storeCategories",
                    o -> o.has("parentId") && o.get("parentId").getAsLong() == id) != null;
            JsonObject deeplink = new JsonObject();
            deeplink.addProperty("screen", hasChildren ? "SCREEN_CATEGORY_LISTING" : "SCREEN_COURSE_LISTING");
            deeplink.addProperty("paramOne", String.valueOf(id));
            deeplink.addProperty("paramThree", c.get("name").getAsString());
            JsonObject category = new JsonObject();
            category.addProperty("id", id);
            category.addProperty("name", c.get("name").getAsString());
            category.add("deeplink", deeplink);
            list.add(category);
        }
        JsonObject data = new JsonObject();
        data.add("categoryList", list);
        return StubServer.ok(data);
    }

    /** Tutors only; a name (trimmed) not already taken in the organisation, whatever its case. */
    private static JsonElement addTag(StubServer s, StubServer.Req req) {
        if (!"TUTOR".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only tutors can add tags");
        long orgId = req.user.get("orgId").getAsLong();
        String name = req.body.has("name") ? req.body.get("name").getAsString().trim() : "";
        if (name.isEmpty()) throw new ApiError(400, "Tag name is required");
        if (s.store.findOne("tags", t -> t.get("orgId").getAsLong() == orgId
                && t.get("name").getAsString().equalsIgnoreCase(name)) != null) {
            throw new ApiError(409, "Tag " + name + " already exists");
        }
        JsonObject tag = new JsonObject();
        tag.addProperty("orgId", orgId);
        tag.addProperty("name", name);
        s.store.insert("tags", tag);
        JsonObject out = new JsonObject();
        out.add("id", tag.get("id"));
        out.addProperty("name", name);
        return StubServer.ok(out);
    }
}
