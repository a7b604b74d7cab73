// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the chats group: the timetable (events by day with search, kinds and paging; create,
// edit, delete).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ChatsRoutes {
    private static final int PAGE_SIZE = 20;
    /** Timetable kinds: 1 class, 2 test, 3 event (all made here are events). */
    private static final int TYPE_EVENT = 3;

    private ChatsRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/timetable", true, req -> timetable(s, req));
        s.route("POST", "/v1/timetable/events", true, req -> createEvent(s, req));
        s.route("PUT", "/v1/timetable/events/{id}", true, req -> updateEvent(s, req));
        s.route("DELETE", "/v1/timetable/events/{id}", true, req -> deleteEvent(s, req));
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
        List<JsonObject> events = s.store.find("timetableEvents", e -> {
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
        });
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
            try {
                row.addProperty("startTime", out.format(in.parse(event.get("date").getAsString())));
            } catch (ParseException ex) {
                throw new IllegalStateException(ex);
            }
            rows.add(row);
        }
        return StubServer.ok(rows);
    }
}
