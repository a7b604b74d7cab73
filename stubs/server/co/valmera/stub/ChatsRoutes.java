// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the chats group: the timetable (events and the batches' tests by day with search, kinds and
// paging; create, edit, delete).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

final class ChatsRoutes {
    private static final int PAGE_SIZE = 20;
    /** Timetable kinds: 1 class, 2 test (a batch's test), 3 event (all made here are events). */
    private static final int TYPE_TEST = 2;
    private static final int TYPE_EVENT = 3;

    private ChatsRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/timetable", true, req -> timetable(s, req));
        s.route("POST", "/v1/timetable/events", true, req -> createEvent(s, req));
        s.route("PUT", "/v1/timetable/events/{id}", true, req -> updateEvent(s, req));
        s.route("DELETE", "/v1/timetable/events/{id}", true, req -> deleteEvent(s, req));
        s.route("GET", "/v1/chats/conversations", true, req -> conversations(s, req));
        s.route("GET", "/v1/chats/conversations/{id}", true, req -> conversation(s, req));
        s.route("GET", "/v1/chats/tutors", true, req -> tutors(s, req));
        s.route("GET", "/v1/chats/events", true, req -> events(s, req));
        s.route("PUT", "/v1/chats/conversations/{id}/messages/{messageId}/status", true, req -> messageStatus(s, req));
        s.route("POST", "/v1/chats/direct", true, req -> direct(s, req));
        s.route("GET", "/v1/chats/conversations/{id}/messages", true, req -> messages(s, req, memberConversation(s, req, req.param("id"))));
        s.route("POST", "/v1/chats/conversations/{id}/messages", true, req -> send(s, req));
    }

    private static boolean isMember(JsonObject c, long userId) {
        for (JsonElement m : c.getAsJsonArray("memberIds")) if (m.getAsLong() == userId) return true;
        return false;
    }

    private static JsonObject other(StubServer s, JsonObject c, long userId) {
        for (JsonElement m : c.getAsJsonArray("memberIds")) {
            if (m.getAsLong() != userId) return s.store.get("users", m.getAsLong());
        }
        return null;
    }

    /** The conversation as the given user sees it: the other person's name for a direct chat. */
    static JsonObject view(StubServer s, JsonObject c, long userId) {
        JsonObject row = new JsonObject();
        row.addProperty("conversationId", String.valueOf(c.get("id").getAsLong()));
        row.addProperty("conversationType", c.get("type").getAsInt());
        JsonObject person = c.get("type").getAsInt() == 1 ? other(s, c, userId) : null;
        row.addProperty("conversationName", person != null ? person.get("name").getAsString() : c.get("name").getAsString());
        row.addProperty("conversationImage", person != null && person.has("imageUrl") ? person.get("imageUrl").getAsString() : "");
        row.addProperty("isOnline", 0);
        JsonObject unread = c.has("unread") ? c.getAsJsonObject("unread") : new JsonObject();
        row.addProperty("unreadMessageCount", unread.has(String.valueOf(userId)) ? unread.get(String.valueOf(userId)).getAsInt() : 0);
        if (c.has("lastMessage")) row.add("lastMessageDetails", c.get("lastMessage"));
        if (c.get("type").getAsInt() == 2) row.add("permissions", GroupChatRoutes.permissions(c, userId));
        return row;
    }

    private static String lastAt(JsonObject c) {
        return c.has("lastMessage") ? c.getAsJsonObject("lastMessage").get("lastMessageId").getAsString() : "";
    }

    /**
     * ?section=chats|groups|tutors&type=1|2&query=&tutorId=&page=: the user's conversations (a caretaker's, those of the
     * tutor he looks after that tutorId names), newest message first.
     */
    private static JsonElement conversations(StubServer s, StubServer.Req req) {
        String section = req.query("section") == null ? "chats" : req.query("section");
        String query = req.query("query") == null ? "" : req.query("query").toLowerCase(Locale.ROOT);
        boolean groupsOnly = "groups".equals(section) || req.intQuery("type", 1) == 2;
        long tutorId = req.intQuery("tutorId", -1);
        boolean caretaker = req.user.has("caretakerOf") && req.user.getAsJsonArray("caretakerOf").contains(new JsonPrimitive(tutorId));
        long me = caretaker ? tutorId : req.userId();
        List<JsonObject> list = s.store.find("conversations", c -> {
            if (c.get("orgId").getAsLong() != orgId(req) || !isMember(c, me)) return false;
            if (groupsOnly && c.get("type").getAsInt() != 2) return false;
            if ("tutors".equals(section)) {
                JsonObject person = c.get("type").getAsInt() == 1 ? other(s, c, me) : null;
                if (person == null || !"TUTOR".equals(person.get("role").getAsString())) return false;
            }
            return query.isEmpty() || view(s, c, me).get("conversationName").getAsString().toLowerCase(Locale.ROOT).contains(query);
        });
        list.sort(Comparator.comparing(ChatsRoutes::lastAt).reversed());
        JsonArray rows = new JsonArray();
        for (JsonElement c : Store.page(list, req.page(), PAGE_SIZE)) rows.add(view(s, c.getAsJsonObject(), me));
        JsonObject data = new JsonObject();
        data.add("conversationList", rows);
        data.addProperty("totalCount", list.size());
        if ("chats".equals(section) && ProfileRoutes.isTutor(req)) {
            JsonObject link = new JsonObject();
            link.addProperty("screen", "SCREEN_STUDENT_GROUPS");
            JsonObject groups = new JsonObject();
            groups.addProperty("title", "Student groups");
            groups.add("deeplink", link);
            data.add("studentGroups", groups);
            JsonObject option = new JsonObject();
            option.addProperty("text", "New group");
            option.addProperty("icon", "");
            JsonObject create = new JsonObject();
            create.addProperty("screen", "SCREEN_CREATE_GROUP");
            option.add("deeplink", create);
            JsonArray options = new JsonArray();
            options.add(option);
            data.add("options", options);
        }
        JsonObject out = StubServer.ok(data);
        out.addProperty("message", "groups".equals(section) ? "Groups" : "tutors".equals(section) ? "Tutors" : "Messages");
        return out;
    }

    static JsonObject memberConversation(StubServer s, StubServer.Req req, String id) {
        JsonObject c;
        try {
            c = s.store.get("conversations", Long.parseLong(id));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null || !isMember(c, req.userId())) throw new ApiError(404, "No such conversation");
        return c;
    }

    private static JsonElement conversation(StubServer s, StubServer.Req req) {
        JsonObject c = memberConversation(s, req, req.param("id"));
        JsonArray rows = new JsonArray();
        rows.add(view(s, c, req.userId()));
        JsonObject data = new JsonObject();
        data.add("conversationList", rows);
        return StubServer.ok(data);
    }

    /**
     * The tutors one chats under or with: a caretaker's those he looks after (caretakerOf), a learner's those of his (or
     * his children's) batches, another tutor's all of the organisation's.
     */
    private static JsonElement tutors(StubServer s, StubServer.Req req) {
        JsonArray rows = new JsonArray();
        Set<Long> batches = visibleBatches(s, req);
        Set<Long> owners = new HashSet<>();
        if (batches != null) for (long b : batches) {
            JsonObject batch = s.store.get("batches", b);
            if (batch != null) owners.add(batch.get("ownerId").getAsLong());
        }
        for (JsonObject t : s.store.find("users", u -> "TUTOR".equals(u.get("role").getAsString()) && u.get("orgId").getAsLong() == orgId(req)
                && (req.user.has("caretakerOf") ? req.user.getAsJsonArray("caretakerOf").contains(u.get("id"))
                : batches == null || owners.contains(u.get("id").getAsLong())))) {
            JsonObject row = new JsonObject();
            row.addProperty("id", String.valueOf(t.get("id").getAsLong()));
            row.addProperty("tutorId", String.valueOf(t.get("id").getAsLong()));
            row.add("name", t.get("name"));
            row.addProperty("imageUrl", t.has("imageUrl") ? t.get("imageUrl").getAsString() : "");
            rows.add(row);
        }
        return StubServer.ok(rows);
    }

    /** Tells each member about a changed conversation ("add", "permissions", "delete"). */
    static void notifyMembers(StubServer s, JsonObject c, String type) {
        for (JsonElement m : c.getAsJsonArray("memberIds")) {
            JsonObject event = new JsonObject();
            event.addProperty("userId", m.getAsLong());
            event.addProperty("kind", "conversation");
            event.addProperty("type", type);
            event.addProperty("conversationId", String.valueOf(c.get("id").getAsLong()));
            event.add("conversation", view(s, c, m.getAsLong()));
            s.store.insert("chatEvents", event);
        }
    }

    /** ?after=id: the user's chat events after that one. */
    private static JsonElement events(StubServer s, StubServer.Req req) {
        long after = Long.parseLong(req.query("after") == null ? "-1" : req.query("after"));
        JsonArray rows = new JsonArray();
        for (JsonObject e : s.store.find("chatEvents", x -> x.get("userId").getAsLong() == req.userId() && x.get("id").getAsLong() > after)) {
            rows.add(e);
        }
        return StubServer.ok(rows);
    }

    /** {"status": "receive" | "read"}: reading clears the user's unread count. */
    private static JsonElement messageStatus(StubServer s, StubServer.Req req) {
        JsonObject c = memberConversation(s, req, req.param("id"));
        if ("read".equals(req.str("status"))) {
            JsonObject unread = c.has("unread") ? c.getAsJsonObject("unread") : new JsonObject();
            unread.addProperty(String.valueOf(req.userId()), 0);
            JsonObject fields = new JsonObject();
            fields.add("unread", unread);
            s.store.update("conversations", c.get("id").getAsLong(), fields);
        }
        return StubServer.message(true, null);
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    private static String required(StubServer.Req req, String field) {
        String value = req.str(field);
        if (value == null || value.trim().isEmpty()) throw new ApiError(400, field + " is required");
        return value.trim();
    }

    /** "yyyy-MM-dd HH:mm:ss", checked. */
    private static String dateTime(StubServer.Req req) {
        String date = required(req, "date");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setLenient(false);
        try {
            f.parse(date);
        } catch (ParseException e) {
            throw new ApiError(400, "Bad date");
        }
        return date;
    }

    private static void requireTutor(StubServer.Req req) {
        if (!ProfileRoutes.isTutor(req)) throw new ApiError(403, "Only tutors manage the timetable");
    }

    private static JsonObject ownEvent(StubServer s, StubServer.Req req) {
        requireTutor(req);
        JsonObject event = s.store.get("timetableEvents", req.longParam("id"));
        if (event == null || event.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such event");
        return event;
    }

    /** {name, batchIds:[...], date, notify}: the batches must be the organisation's. */
    private static JsonElement createEvent(StubServer s, StubServer.Req req) {
        requireTutor(req);
        String name = required(req, "name");
        String date = dateTime(req);
        if (!req.body.has("batchIds") || req.body.getAsJsonArray("batchIds").size() == 0) throw new ApiError(400, "Select a batch");
        List<String> names = new ArrayList<>();
        for (JsonElement id : req.body.getAsJsonArray("batchIds")) {
            JsonObject batch = s.store.get("batches", id.getAsLong());
            if (batch == null || batch.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such batch");
            names.add(batch.get("name").getAsString());
        }
        JsonObject event = new JsonObject();
        event.addProperty("orgId", orgId(req));
        event.addProperty("createdBy", req.userId());
        event.addProperty("name", name);
        event.addProperty("type", TYPE_EVENT);
        event.add("batchIds", req.body.getAsJsonArray("batchIds"));
        event.addProperty("batchName", String.join(", ", names));
        event.addProperty("date", date);
        event.addProperty("notify", req.body.has("notify") ? req.body.get("notify").getAsInt() : 0);
        s.store.insert("timetableEvents", event);
        req.status = 201;
        return StubServer.message(true, "Event created");
    }

    private static JsonElement updateEvent(StubServer s, StubServer.Req req) {
        JsonObject event = ownEvent(s, req);
        JsonObject fields = new JsonObject();
        fields.addProperty("name", required(req, "name"));
        fields.addProperty("date", dateTime(req));
        if (req.body.has("notify")) fields.add("notify", req.body.get("notify"));
        s.store.update("timetableEvents", event.get("id").getAsLong(), fields);
        return StubServer.message(true, "Event updated");
    }

    private static JsonElement deleteEvent(StubServer s, StubServer.Req req) {
        JsonObject event = ownEvent(s, req);
        s.store.delete("timetableEvents", event.get("id").getAsLong());
        return StubServer.message(true, "Event deleted");
    }

    /** A user's batches: a tutor sees the organisation's, a student his own, a parent the children's. */
    private static Set<Long> visibleBatches(StubServer s, StubServer.Req req) {
        if (ProfileRoutes.isTutor(req)) return null;
        Set<Long> out = new HashSet<>();
        List<JsonObject> people = new ArrayList<>();
        people.add(req.user);
        if (req.user.has("childIds")) for (JsonElement c : req.user.getAsJsonArray("childIds")) {
            JsonObject child = s.store.get("users", c.getAsLong());
            if (child != null) people.add(child);
        }
        for (JsonObject p : people) if (p.has("batchIds")) for (JsonElement b : p.getAsJsonArray("batchIds")) out.add(b.getAsLong());
        return out;
    }

    /** ?date=yyyy-MM-dd&query=&types=1,3&mine=0|1&page=: the day's entries by time, 20 a page. */
    private static JsonElement timetable(StubServer s, StubServer.Req req) {
        String day = req.query("date") == null ? "" : req.query("date");
        String query = req.query("query") == null ? "" : req.query("query").toLowerCase(Locale.ROOT);
        Set<Integer> types = new HashSet<>();
        String typesParam = req.query("types");
        if (typesParam != null) for (String t : typesParam.split(",")) if (!t.trim().isEmpty()) types.add(Integer.parseInt(t.trim()));
        boolean mine = req.intQuery("mine", 0) == 1;
        Set<Long> batches = visibleBatches(s, req);
        Predicate<JsonObject> shown = e -> {
            if (e.get("orgId").getAsLong() != orgId(req) || !e.get("date").getAsString().startsWith(day + " ")) return false;
            int type = e.get("type").getAsInt();
            if (!types.isEmpty() && !types.contains(type)) return false;
            if (mine && type == 1 && e.get("createdBy").getAsLong() != req.userId()) return false;
            if (batches != null) {
                boolean in = false;
                for (JsonElement b : e.getAsJsonArray("batchIds")) in |= batches.contains(b.getAsLong());
                if (!in) return false;
            }
            return query.isEmpty() || e.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)
                    || e.get("batchName").getAsString().toLowerCase(Locale.ROOT).contains(query);
        };
        List<JsonObject> events = s.store.find("timetableEvents", shown);
        for (JsonObject t : s.store.find("tests", t -> t.has("testTime") && !t.get("testTime").isJsonNull())) {
            JsonObject entry = testEntry(s, t);
            if (entry != null && shown.test(entry)) events.add(entry);
        }
        events.sort(Comparator.comparing(e -> e.get("date").getAsString()));
        JsonArray rows = new JsonArray();
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("hh:mm a", Locale.US);
        for (JsonElement e : Store.page(events, req.page(), PAGE_SIZE)) {
            JsonObject event = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("id", event.get("id"));
            row.add("name", event.get("name"));
            row.add("batchName", event.get("batchName"));
            row.add("type", event.get("type"));
            if (event.has("test")) row.add("test", event.get("test"));
            try {
                row.addProperty("startTime", out.format(in.parse(event.get("date").getAsString())));
            } catch (ParseException ex) {
                throw new IllegalStateException(ex);
            }
            rows.add(row);
        }
        return StubServer.ok(rows);
    }

    /** A batch's test as a timetable entry of kind 2, carrying the test that it opens. */
    private static JsonObject testEntry(StubServer s, JsonObject t) {
        JsonObject batch = s.store.get("batches", t.get("batchId").getAsLong());
        if (batch == null) return null;
        JsonObject test = new JsonObject();
        test.add("batchTestId", t.get("id"));
        test.add("testName", t.get("testName"));
        test.add("batchId", batch.get("id"));
        test.add("batchName", batch.get("name"));
        JsonObject entry = new JsonObject();
        entry.add("id", t.get("id"));
        entry.add("orgId", batch.get("orgId"));
        entry.add("createdBy", batch.get("ownerId"));
        entry.add("name", t.get("testName"));
        entry.addProperty("type", TYPE_TEST);
        JsonArray batchIds = new JsonArray();
        batchIds.add(batch.get("id"));
        entry.add("batchIds", batchIds);
        entry.add("batchName", batch.get("name"));
        entry.add("date", t.get("testTime"));
        entry.add("test", test);
        return entry;
    }

    /** {userId}: the caller's one-to-one conversation with that user of the organisation, started if need be. */
    private static JsonElement direct(StubServer s, StubServer.Req req) {
        long me = req.userId();
        long other = req.body.has("userId") ? req.body.get("userId").getAsLong() : -1;
        JsonObject user = s.store.get("users", other);
        if (user == null || other == me || user.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such user");
        JsonObject c = s.store.findOne("conversations", x -> x.get("type").getAsInt() == 1 && isMember(x, me) && isMember(x, other));
        if (c == null) {
            c = new JsonObject();
            c.addProperty("orgId", orgId(req));
            c.addProperty("type", 1);
            c.addProperty("name", "");
            JsonArray members = new JsonArray();
            members.add(me);
            members.add(other);
            c.add("memberIds", members);
            s.store.insert("conversations", c);
        }
        return messages(s, req, c);
    }

    private static JsonElement messages(StubServer s, StubServer.Req req, JsonObject c) {
        long id = c.get("id").getAsLong();
        long pinned = c.has("pinnedMessageId") ? c.get("pinnedMessageId").getAsLong() : -1;
        JsonArray rows = new JsonArray();
        for (JsonObject m : s.store.find("chatMessages", m -> m.get("conversationId").getAsLong() == id)) {
            JsonObject row = new JsonObject();
            row.addProperty("messageId", String.valueOf(m.get("id").getAsLong()));
            row.add("createdBy", m.get("createdBy"));
            JsonObject sender = s.store.get("users", m.get("createdBy").getAsLong());
            row.addProperty("senderName", sender == null ? "" : sender.get("name").getAsString());
            row.add("message", m.get("message"));
            row.add("createdAt", m.get("createdAt"));
            row.addProperty("pinned", m.get("id").getAsLong() == pinned ? 1 : 0);
            rows.add(row);
        }
        JsonObject out = StubServer.ok(rows);
        out.addProperty("conversationId", String.valueOf(id));
        return out;
    }

    /** {message}: stored, the conversation's last message and the others' unread counts move on, members are told. */
    private static JsonElement send(StubServer s, StubServer.Req req) {
        JsonObject c = memberConversation(s, req, req.param("id"));
        GroupChatRoutes.requireCanReply(c, req.userId());
        String text = required(req, "message");
        JsonObject m = new JsonObject();
        m.add("conversationId", c.get("id"));
        m.addProperty("createdBy", req.userId());
        m.addProperty("message", text);
        s.store.insert("chatMessages", m);
        JsonObject last = new JsonObject();
        last.addProperty("lastMessageId", String.format(Locale.ROOT, "%012d", m.get("id").getAsLong()));
        last.addProperty("lastMessageCreatedBy", req.userId());
        last.addProperty("message", text);
        JsonObject unread = c.has("unread") ? c.getAsJsonObject("unread") : new JsonObject();
        for (JsonElement member : c.getAsJsonArray("memberIds")) {
            String key = String.valueOf(member.getAsLong());
            int count = unread.has(key) ? unread.get(key).getAsInt() : 0;
            unread.addProperty(key, member.getAsLong() == req.userId() ? 0 : count + 1);
        }
        JsonObject fields = new JsonObject();
        fields.add("lastMessage", last);
        fields.add("unread", unread);
        s.store.update("conversations", c.get("id").getAsLong(), fields);
        notifyMembers(s, c, "add");
        for (JsonElement member : c.getAsJsonArray("memberIds")) {
            JsonObject event = new JsonObject();
            event.addProperty("userId", member.getAsLong());
            event.addProperty("kind", "message");
            event.addProperty("conversationId", String.valueOf(c.get("id").getAsLong()));
            event.addProperty("messageId", String.valueOf(m.get("id").getAsLong()));
            event.addProperty("message", text);
            event.addProperty("createdBy", req.userId());
            s.store.insert("chatEvents", event);
        }
        req.status = 201;
        return messages(s, req, c);
    }
}
