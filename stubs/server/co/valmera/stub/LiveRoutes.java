// Stub-server routes for live classes: the form's starting data for a batch or courses, creating a class now or for a
// time, rescheduling, duplicating (a new class from a stored one) and cancelling it, the courses and tutors it can be
// for, the folders its recording can go to, joining it (a student only a class of his batch or courses) and its
// events. Classes live in "liveSessions" ({orgId,
// tutorId, entityId, type (ScopeLevel: 2 course, 3 batch, 4 courses), courses:[ids], title, scheduleMode, scheduleTime
// (epoch ms), isWeb, showOnWeb, recording, assigneeId, parentFolderId, status SCHEDULED|LIVE|ENDED}); events in
// "liveEvents". Courses are "courses" ({orgId, name}); a student subscribes with the course id in courseIds, joins a
// batch with its id in batchIds. Recording folders are "courseFolders" ({courseId, parentId, name}). An organisation
// has settings.liveCredits classes (default 10); each class that goes live uses one. A trial-class link asks here too.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class LiveRoutes {

    private static final int COURSE = 2;
    private static final int BATCH = 3;
    private static final int COURSES = 4;
    private static final int PAGE = 20;

    private LiveRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/live/live-data", true, req -> liveData(s, req, req.intQuery("entityId", -1), req.intQuery("type", -1)));
        s.route("GET", "/v1/live/v3/live-data", true, req -> liveData(s, req, req.intQuery("entityId", -1), typeOf(req.query("entityType"))));
        s.route("POST", "/v1/live/sessions", true, req -> create(s, req, false));
        s.route("POST", "/v1/live/v3/sessions", true, req -> create(s, req, true));
        s.route("GET", "/v1/live/sessions", true, req -> list(s, req));
        s.route("GET", "/v1/live/sessions/{id}", true, req -> existing(s, req));
        s.route("GET", "/v1/live/v3/sessions/{id}", true, req -> sessionV3(s, req));
        s.route("DELETE", "/v1/live/sessions/{id}", true, req -> cancel(s, req));
        s.route("GET", "/v1/live/assignees", true, req -> assignees(s, req));
        s.route("GET", "/v1/live/courses", true, req -> courses(s, req));
        s.route("GET", "/v1/live/folders", true, req -> folders(s, req));
        s.route("POST", "/v1/live/sessions/{id}/join", true, req -> join(s, req, false));
        s.route("POST", "/v1/live/v3/sessions/{id}/join", true, req -> join(s, req, true));
        s.route("POST", "/v1/live/sessions/{id}/events", true, req -> event(s, req));
        s.route("GET", "/v1/live/sessions/{id}/trial", true, req -> trial(s, req));
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    static int typeOf(String entityType) {
        if (entityType == null) return -1;
        switch (entityType) {
            case "course": return COURSE;
            case "batch": return BATCH;
            case "multiple courses": return COURSES;
            default: return -1;
        }
    }

    private static String typeName(int type) {
        return type == COURSE ? "course" : type == BATCH ? "batch" : type == COURSES ? "multiple courses" : "";
    }

    private static List<Long> ids(String csv) {
        List<Long> out = new ArrayList<>();
        if (csv == null) return out;
        for (String p : csv.split(",")) {
            try {
                if (!p.isBlank()) out.add(Long.parseLong(p.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad course ids");
            }
        }
        return out;
    }

    private static boolean hasId(JsonObject o, String field, long id) {
        if (!o.has(field) || !o.get(field).isJsonArray()) return false;
        for (JsonElement e : o.getAsJsonArray(field)) if (e.getAsLong() == id) return true;
        return false;
    }

    private static JsonObject course(StubServer s, StubServer.Req req, long id) {
        JsonObject c = s.store.get("courses", id);
        if (c == null || c.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such course");
        return c;
    }

    private static int subscribers(StubServer s, long courseId) {
        return s.store.find("users", u -> hasId(u, "courseIds", courseId)).size();
    }

    /** The students a class for this entity reaches. */
    private static int students(StubServer s, StubServer.Req req, int type, List<Long> courseIds, long entityId) {
        if (type == BATCH) {
            ClassesRoutes.batch(s, withBatch(req, entityId));
            return s.store.find("users", u -> hasId(u, "batchIds", entityId)).size();
        }
        int n = 0;
        for (long id : courseIds) n += subscribers(s, course(s, req, id).get("id").getAsLong());
        return n;
    }

    private static StubServer.Req withBatch(StubServer.Req req, long batchId) {
        req.params.put("batchId", String.valueOf(batchId));
        return req;
    }

    private static JsonObject person(JsonObject user) {
        JsonObject p = new JsonObject();
        p.add("userId", user.get("id"));
        p.add("name", user.get("name"));
        return p;
    }

    private static int creditsLeft(StubServer s, StubServer.Req req) {
        JsonObject org = s.store.get("organisations", orgId(req));
        JsonObject settings = org.getAsJsonObject("settings");
        int credits = settings != null && settings.has("liveCredits") ? settings.get("liveCredits").getAsInt() : 10;
        int used = s.store.find("liveSessions", o -> o.get("orgId").getAsLong() == orgId(req) && o.has("wentLive")).size();
        return credits - used;
    }

    private static JsonElement liveData(StubServer s, StubServer.Req req, int entityId, int type) {
        if (type != COURSE && type != BATCH && type != COURSES) throw new ApiError(400, "Bad type");
        String name = type == BATCH ? ClassesRoutes.batch(s, withBatch(req, entityId)).get("name").getAsString()
                : course(s, req, entityId).get("name").getAsString();
        JsonObject data = new JsonObject();
        data.addProperty("prefilledTitle", type == BATCH ? null : name + " live class");
        data.addProperty("rechargeMessage", creditsLeft(s, req) > 0 ? ""
                : "Your live class credits are used up. Recharge to go live.");
        data.addProperty("maxStudents", students(s, req, type, List.of((long) entityId), entityId));
        data.add("defaultAssignee", person(req.user));
        data.add("currentUser", person(req.user));
        data.addProperty("isglobalFolderEnabled", type == BATCH ? 0 : 1);
        return StubServer.ok(data);
    }

    private static JsonObject eligibility(int eligible, Integer sessionId, String title, boolean v3) {
        JsonObject d = new JsonObject();
        d.addProperty(v3 ? "liveSessionId" : "sessionId", sessionId);
        d.addProperty("title", title);
        d.addProperty("isLiveClassEliglible", eligible);
        d.addProperty("showRechargeButton", eligible == 1 ? 0 : 1);
        return d;
    }

    private static JsonElement create(StubServer s, StubServer.Req req, boolean v3) {
        JsonObject b = req.body;
        String title = req.str("title");
        if (title == null || title.isBlank()) throw new ApiError(400, "Enter a title for the class");
        int mode = b.has("scheduleMode") ? b.get("scheduleMode").getAsInt() : 0;
        Long time = b.has("scheduleTime") && !b.get("scheduleTime").isJsonNull() ? b.get("scheduleTime").getAsLong() : null;
        if (mode == 1 && (time == null || time <= System.currentTimeMillis())) {
            throw new ApiError(400, "Class time should be after the current time");
        }
        JsonObject params = v3 && b.has("paramList") ? b.getAsJsonObject("paramList") : new JsonObject();
        int type = b.get("type").getAsInt();
        long entityId = b.get("entityId").getAsLong();
        List<Long> courseIds = new ArrayList<>();
        if (b.has("courses") && b.get("courses").isJsonArray()) for (JsonElement e : b.getAsJsonArray("courses")) courseIds.add(e.getAsLong());
        if (type != BATCH && courseIds.isEmpty()) courseIds.add(entityId);
        students(s, req, type, courseIds, entityId);
        long sessionId = v3 && params.has("sessionId") && !params.get("sessionId").isJsonNull()
                ? params.get("sessionId").getAsLong() : b.has("sessionId") ? b.get("sessionId").getAsLong() : -1;
        boolean existing = b.has("isExisting") && b.get("isExisting").getAsBoolean() && sessionId > 0;

        JsonObject fields = new JsonObject();
        fields.addProperty("title", title.trim());
        fields.addProperty("scheduleMode", mode);
        fields.addProperty("scheduleTime", mode == 1 ? time : (Long) System.currentTimeMillis());
        for (String f : new String[]{"isWeb", "showOnWeb", "recording", "assigneeId", "parentFolderId"}) {
            if (b.has(f)) fields.add(f, b.get(f));
        }
        if (mode == 0) {
            if (creditsLeft(s, req) <= 0) {
                JsonObject out = StubServer.message(true, "Your live class credits are used up. Recharge to go live.");
                out.add(v3 ? "session" : "data", eligibility(0, null, title, v3));
                return out;
            }
            JsonObject live = s.store.findOne("liveSessions", o -> o.get("tutorId").getAsLong() == req.userId()
                    && "LIVE".equals(o.get("status").getAsString()) && o.get("id").getAsLong() != sessionId);
            if (live != null) {
                req.status = 409;
                JsonObject clash = StubServer.message(false, "Another class is live");
                clash.addProperty("headingText", "A class is already live");
                clash.addProperty("alertString", "\"" + live.get("title").getAsString() + "\" is still live. End it to start this one.");
                clash.addProperty("buttonText", "End that class");
                clash.add("sessionId", live.get("id"));
                return clash;
            }
            fields.addProperty("status", "LIVE");
            fields.addProperty("wentLive", true);
        } else {
            fields.addProperty("status", "SCHEDULED");
        }
        JsonObject session;
        if (existing) {
            JsonObject stored = owned(s, req, sessionId);
            if (!"SCHEDULED".equals(stored.get("status").getAsString())) throw new ApiError(400, "Only a scheduled class can be rescheduled");
            session = s.store.update("liveSessions", sessionId, fields);
        } else {
            fields.addProperty("orgId", orgId(req));
            fields.addProperty("tutorId", req.userId());
            fields.addProperty("entityId", entityId);
            fields.addProperty("type", type);
            JsonArray courses = new JsonArray();
            if (type != BATCH) courseIds.forEach(courses::add);
            fields.add("courses", courses);
            session = s.store.insert("liveSessions", fields);
        }
        JsonObject out = StubServer.message(true, existing ? "Live class rescheduled" : mode == 1 ? "Live class scheduled" : "Live class created");
        out.add(v3 ? "session" : "data", eligibility(1, session.get("id").getAsInt(), title.trim(), v3));
        return out;
    }

    /** The caller's organisation's class with this id, or 404. */
    private static JsonObject owned(StubServer s, StubServer.Req req, long id) {
        JsonObject o = s.store.get("liveSessions", id);
        if (o == null || o.get("orgId").getAsLong() != orgId(req)) throw new ApiError(404, "No such live class");
        return o;
    }

    private static JsonArray courseList(StubServer s, JsonObject session) {
        JsonArray out = new JsonArray();
        for (JsonElement e : session.getAsJsonArray("courses")) {
            JsonObject c = s.store.get("courses", e.getAsLong());
            if (c == null) continue;
            JsonObject item = new JsonObject();
            item.add("id", c.get("id"));
            item.add("name", c.get("name"));
            item.addProperty("subscribers", subscribers(s, c.get("id").getAsLong()));
            out.add(item);
        }
        return out;
    }

    private static JsonObject common(StubServer s, StubServer.Req req, JsonObject session) {
        JsonObject o = new JsonObject();
        int type = session.get("type").getAsInt();
        List<Long> courseIds = new ArrayList<>();
        for (JsonElement e : session.getAsJsonArray("courses")) courseIds.add(e.getAsLong());
        o.addProperty("status", true);
        o.add("title", session.get("title"));
        o.addProperty("expectedStudents", students(s, req, type, courseIds, session.get("entityId").getAsLong()));
        o.add("courses", courseList(s, session));
        o.add("entityId", session.get("entityId"));
        JsonObject tutor = s.store.get("users", session.has("assigneeId") && !session.get("assigneeId").isJsonNull()
                ? session.get("assigneeId").getAsLong() : session.get("tutorId").getAsLong());
        o.add("defaultAssignee", person(tutor));
        o.add("currentUser", person(req.user));
        return o;
    }

    private static int flag(JsonObject o, String field) {
        if (!o.has(field) || o.get(field).isJsonNull()) return 0;
        JsonElement e = o.get(field);
        return e.getAsJsonPrimitive().isBoolean() ? (e.getAsBoolean() ? 1 : 0) : e.getAsInt();
    }

    private static JsonElement existing(StubServer s, StubServer.Req req) {
        JsonObject session = owned(s, req, req.longParam("id"));
        JsonObject o = common(s, req, session);
        o.add("scheduleTime", session.get("scheduleTime"));
        o.add("type", session.get("type"));
        o.addProperty("isSchedule", "SCHEDULED".equals(session.get("status").getAsString()) ? 1 : 0);
        o.addProperty("isWeb", flag(session, "isWeb"));
        o.addProperty("showVideoOnWeb", flag(session, "showOnWeb"));
        o.addProperty("isglobalFolderEnabled", session.get("type").getAsInt() == BATCH ? 0 : 1);
        if (session.has("parentFolderId") && !session.get("parentFolderId").isJsonNull()) {
            JsonObject folder = s.store.get("courseFolders", session.get("parentFolderId").getAsLong());
            if (folder != null) o.add("parentFolderDetails", folderItem(s, folder));
        }
        return o;
    }

    private static JsonElement sessionV3(StubServer s, StubServer.Req req) {
        JsonObject session = owned(s, req, req.longParam("id"));
        JsonObject o = common(s, req, session);
        o.addProperty("scheduleTime", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(session.get("scheduleTime").getAsLong())));
        o.addProperty("type", typeName(session.get("type").getAsInt()));
        o.addProperty("isScheduled", "SCHEDULED".equals(session.get("status").getAsString()));
        o.addProperty("showRecordingOnWeb", flag(session, "showOnWeb") == 1);
        o.addProperty("canAttendFromWeb", flag(session, "isWeb") == 1);
        return o;
    }

    /** The batch's or course's classes that have not ended, soonest first. */
    private static JsonElement list(StubServer s, StubServer.Req req) {
        long entityId = req.intQuery("entityId", -1);
        int type = req.intQuery("type", -1);
        List<JsonObject> found = s.store.find("liveSessions", o -> o.get("orgId").getAsLong() == orgId(req)
                && !"ENDED".equals(o.get("status").getAsString())
                && (type == BATCH ? o.get("type").getAsInt() == BATCH && o.get("entityId").getAsLong() == entityId
                : hasId(o, "courses", entityId)));
        found.sort((a, b) -> Long.compare(a.get("scheduleTime").getAsLong(), b.get("scheduleTime").getAsLong()));
        JsonArray data = new JsonArray();
        for (JsonObject o : found) {
            JsonObject item = new JsonObject();
            for (String f : new String[]{"id", "title", "scheduleTime", "status"}) item.add(f, o.get(f));
            data.add(item);
        }
        JsonObject out = StubServer.ok(data);
        out.addProperty("hasMore", false);
        return out;
    }

    private static JsonElement cancel(StubServer s, StubServer.Req req) {
        JsonObject session = owned(s, req, req.longParam("id"));
        if ("ENDED".equals(session.get("status").getAsString())) throw new ApiError(400, "This class has already ended");
        s.store.delete("liveSessions", session.get("id").getAsLong());
        return StubServer.message(true, "Live class cancelled");
    }

    private static JsonElement assignees(StubServer s, StubServer.Req req) {
        for (long id : ids(req.query("courseIds"))) course(s, req, id);
        List<JsonObject> tutors = s.store.find("users", u -> "TUTOR".equals(u.get("role").getAsString())
                && u.get("orgId").getAsLong() == orgId(req));
        JsonArray data = new JsonArray();
        int page = req.page();
        int limit = req.limit();
        for (JsonElement u : Store.page(tutors, page, limit)) data.add(person(u.getAsJsonObject()));
        JsonObject out = StubServer.ok(data);
        out.addProperty("hasMore", limit > 0 && (long) page * limit < tutors.size());
        return out;
    }

    private static JsonElement courses(StubServer s, StubServer.Req req) {
        List<Long> selected = ids(req.query("courseIds"));
        String search = req.query("search");
        String q = search == null ? "" : search.trim().toLowerCase();
        List<JsonObject> all = new ArrayList<>();
        for (long id : selected) all.add(course(s, req, id));
        for (JsonObject c : s.store.find("courses", c -> c.get("orgId").getAsLong() == orgId(req))) {
            if (!selected.contains(c.get("id").getAsLong())) all.add(c);
        }
        all.removeIf(c -> !c.get("name").getAsString().toLowerCase().contains(q));
        JsonArray list = new JsonArray();
        for (JsonElement e : Store.page(all, req.page(), PAGE)) {
            JsonObject c = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("courseId", c.get("id"));
            item.add("name", c.get("name"));
            item.addProperty("isSelected", selected.contains(c.get("id").getAsLong()) ? 1 : 0);
            item.addProperty("subscribers", subscribers(s, c.get("id").getAsLong()));
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", true);
        out.add("liveCourseListModel", list);
        out.addProperty("totalCount", all.size());
        return out;
    }

    private static JsonObject folderItem(StubServer s, JsonObject f) {
        JsonObject item = new JsonObject();
        item.add("folderId", f.get("id"));
        item.add("folderName", f.get("name"));
        long id = f.get("id").getAsLong();
        item.addProperty("foldersCount", s.store.find("courseFolders", c -> c.has("parentId")
                && !c.get("parentId").isJsonNull() && c.get("parentId").getAsLong() == id).size());
        return item;
    }

    private static JsonElement folders(StubServer s, StubServer.Req req) {
        List<Long> courseIds = ids(req.query("courseIds"));
        if (courseIds.isEmpty()) throw new ApiError(400, "No course found");
        for (long id : courseIds) course(s, req, id);
        long parent = req.intQuery("parentId", -1);
        JsonArray data = new JsonArray();
        for (JsonObject f : s.store.find("courseFolders", f -> courseIds.contains(f.get("courseId").getAsLong()))) {
            long p = f.has("parentId") && !f.get("parentId").isJsonNull() ? f.get("parentId").getAsLong() : -1;
            if (p == parent) data.add(folderItem(s, f));
        }
        JsonObject out = StubServer.ok(data);
        out.addProperty("hasMore", false);
        return out;
    }

    private static JsonElement join(StubServer s, StubServer.Req req, boolean v3) {
        JsonObject session = owned(s, req, req.longParam("id"));
        if ("ENDED".equals(session.get("status").getAsString())) throw new ApiError(400, "This class has ended");
        if ("STUDENT".equals(req.user.get("role").getAsString()) && !attends(req.user, session)) {
            throw new ApiError(403, "This class is for another batch or course");
        }
        JsonObject room = new JsonObject();
        room.addProperty("roomId", "room-" + session.get("id").getAsLong());
        room.addProperty("token", UUID.randomUUID().toString());
        room.addProperty("hybridSession", flag(session, "isWeb") == 1);
        if (!v3) return StubServer.ok(room);
        JsonObject data = new JsonObject();
        data.add("hms", room);
        return StubServer.ok(data);
    }

    /** A student attends a batch's class when the batch is his, a course's when he subscribes to one of its courses. */
    private static boolean attends(JsonObject student, JsonObject session) {
        if (session.get("type").getAsInt() == BATCH) return hasId(student, "batchIds", session.get("entityId").getAsLong());
        for (JsonElement c : session.getAsJsonArray("courses")) if (hasId(student, "courseIds", c.getAsLong())) return true;
        return false;
    }

    /**
     * A trial-class link's answer, {"data": {"courseId"}}: the store course ("storeCourses", ?courseId=) to open, when
     * it and the class are the organisation's and the class has not ended (404, 400 otherwise). A tutor is refused with
     * {"data": {"logout": 1}} (403): trial classes are for students.
     */
    private static JsonElement trial(StubServer s, StubServer.Req req) {
        if ("TUTOR".equals(req.user.get("role").getAsString())) {
            req.status = 403;
            JsonObject out = StubServer.message(false, "Trial classes are for students. Sign out and sign in as a student to join.");
            JsonObject data = new JsonObject();
            data.addProperty("logout", 1);
            out.add("data", data);
            return out;
        }
        long courseId = req.intQuery("courseId", -1);
        if (s.store.findOne("storeCourses", c -> c.get("id").getAsLong() == courseId && c.get("orgId").getAsLong() == orgId(req)) == null) {
            throw new ApiError(404, "No such course");
        }
        if ("ENDED".equals(owned(s, req, req.longParam("id")).get("status").getAsString())) throw new ApiError(400, "This class has ended");
        JsonObject data = new JsonObject();
        data.addProperty("courseId", String.valueOf(courseId));
        return StubServer.ok(data);
    }

    /** START and END change the class's state (its tutor only); the others (hand raises, chat) are kept. */
    private static JsonElement event(StubServer s, StubServer.Req req) {
        JsonObject session = owned(s, req, req.longParam("id"));
        String event = req.str("event");
        if (event == null || event.isBlank()) throw new ApiError(400, "Event is required");
        boolean tutor = session.get("tutorId").getAsLong() == req.userId();
        if (event.equals("START") || event.equals("END")) {
            if (!tutor) throw new ApiError(403, "Only the class's tutor can do this");
            JsonObject fields = new JsonObject();
            fields.addProperty("status", event.equals("START") ? "LIVE" : "ENDED");
            if (event.equals("START")) fields.addProperty("wentLive", true);
            s.store.update("liveSessions", session.get("id").getAsLong(), fields);
        }
        JsonObject e = new JsonObject();
        e.add("sessionId", session.get("id"));
        e.addProperty("userId", req.userId());
        e.addProperty("event", event);
        s.store.insert("liveEvents", e);
        return StubServer.message(true, event.equals("END") ? "Class ended" : "Event saved");
    }
}
