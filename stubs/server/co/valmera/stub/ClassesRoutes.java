// Stub-server routes for a batch's timetable: the subjects and faculty a class can have, adding recurring or
// one-time classes and editing one. Subjects live in "subjects" ({batchId, name}); faculty are the organisation's
// tutors; each class timing is a row of "classes" ({batchId, classId, day, start, end, subjectId, subjectName,
// facultyId, facultyName, isOneTimeClass, className, date}), times "HH:mm:ss", dates yyyy-MM-dd.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class ClassesRoutes {

    private ClassesRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/batches/{batchId}/class-options", true, req -> options(s, req));
        s.route("POST", "/v1/batches/{batchId}/classes", true, req -> create(s, req));
        s.route("PUT", "/v1/batches/{batchId}/classes/{id}", true, req -> update(s, req));
    }

    /** The batch with this id in the caller's organisation, or 404. */
    static JsonObject batch(StubServer s, StubServer.Req req) {
        JsonObject b = s.store.get("batches", req.longParam("batchId"));
        if (b == null || b.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(404, "No such batch");
        return b;
    }

    private static JsonObject nameId(JsonObject o) {
        JsonObject n = new JsonObject();
        n.add("id", o.get("id"));
        n.add("name", o.get("name"));
        return n;
    }

    private static JsonElement options(StubServer s, StubServer.Req req) {
        long batchId = batch(s, req).get("id").getAsLong();
        JsonArray subjects = new JsonArray();
        for (JsonObject o : s.store.find("subjects", o -> o.get("batchId").getAsLong() == batchId)) subjects.add(nameId(o));
        JsonArray faculty = new JsonArray();
        for (JsonObject u : s.store.find("users", u -> "TUTOR".equals(u.get("role").getAsString())
                && u.get("orgId").getAsLong() == req.user.get("orgId").getAsLong())) faculty.add(nameId(u));
        JsonObject out = StubServer.message(true, "Options");
        out.add("subjects", subjects);
        out.add("faculty", faculty);
        return out;
    }

    /** "HH:mm" or "HH:mm:ss" as "HH:mm:ss"; 400 when missing or bad. */
    static String time(JsonObject o, String field) {
        try {
            return LocalTime.parse(o.get(field).getAsString()).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        } catch (RuntimeException e) {
            throw new ApiError(400, "Bad " + field);
        }
    }

    private static void checkSpan(String start, String end) {
        if (!LocalTime.parse(end).isAfter(LocalTime.parse(start))) throw new ApiError(400, "End time should be after start time");
    }

    private static JsonObject subject(StubServer s, long batchId, JsonObject body) {
        long id = body.has("subjectId") && !body.get("subjectId").isJsonNull() ? body.get("subjectId").getAsLong() : -1;
        JsonObject subject = s.store.get("subjects", id);
        if (subject == null || subject.get("batchId").getAsLong() != batchId) throw new ApiError(400, "Select a subject of this batch");
        return subject;
    }

    private static JsonObject faculty(StubServer s, StubServer.Req req) {
        long id = req.body.has("facultyId") && !req.body.get("facultyId").isJsonNull() ? req.body.get("facultyId").getAsLong() : -1;
        JsonObject u = s.store.get("users", id);
        if (u == null || !"TUTOR".equals(u.get("role").getAsString())
                || u.get("orgId").getAsLong() != req.user.get("orgId").getAsLong()) throw new ApiError(400, "Select a faculty");
        return u;
    }

    private static boolean oneTime(JsonObject body) {
        return body.has("isOneTimeClass") && !body.get("isOneTimeClass").isJsonNull() && body.get("isOneTimeClass").getAsInt() == 1;
    }

    /** Name and date of a one-time class, checked. */
    private static void oneTimeFields(StubServer.Req req, JsonObject row) {
        String name = req.str("className");
        if (name == null || name.trim().isEmpty()) throw new ApiError(400, "Enter a class name");
        try {
            LocalDate date = LocalDate.parse(req.str("date"));
            row.addProperty("date", date.toString());
            row.addProperty("day", date.getDayOfWeek().getValue() % 7);
        } catch (RuntimeException e) {
            throw new ApiError(400, "Bad date");
        }
        row.addProperty("className", name.trim());
        row.addProperty("subjectName", name.trim());
    }

    /** Adds a one-time class, or one recurring row for each timing of each day sent. */
    private static synchronized JsonElement create(StubServer s, StubServer.Req req) {
        long batchId = batch(s, req).get("id").getAsLong();
        JsonObject faculty = faculty(s, req);
        List<JsonObject> rows = new ArrayList<>();
        if (oneTime(req.body)) {
            JsonObject row = new JsonObject();
            row.addProperty("isOneTimeClass", 1);
            row.addProperty("subjectId", -1);
            oneTimeFields(req, row);
            row.addProperty("start", time(req.body, "start"));
            row.addProperty("end", time(req.body, "end"));
            rows.add(row);
        } else {
            JsonObject subject = subject(s, batchId, req.body);
            if (!req.body.has("days") || req.body.getAsJsonArray("days").isEmpty()) throw new ApiError(400, "Select at least one day");
            for (JsonElement d : req.body.getAsJsonArray("days")) {
                int day = d.getAsJsonObject().get("day").getAsInt();
                if (day < 0 || day > 6) throw new ApiError(400, "Bad day");
                for (JsonElement t : d.getAsJsonObject().getAsJsonArray("timings")) {
                    JsonObject row = new JsonObject();
                    row.addProperty("isOneTimeClass", 0);
                    row.addProperty("day", day);
                    row.addProperty("start", time(t.getAsJsonObject(), "start"));
                    row.addProperty("end", time(t.getAsJsonObject(), "end"));
                    row.add("subjectId", subject.get("id"));
                    row.add("subjectName", subject.get("name"));
                    rows.add(row);
                }
            }
        }
        for (JsonObject row : rows) checkSpan(row.get("start").getAsString(), row.get("end").getAsString());
        for (JsonObject row : rows) {
            row.addProperty("batchId", batchId);
            row.add("facultyId", faculty.get("id"));
            row.add("facultyName", faculty.get("name"));
            JsonObject stored = s.store.insert("classes", row);
            stored.add("classId", stored.get("id"));
        }
        return StubServer.message(true, rows.size() + " class timing(s) added");
    }

    /** Changes subject (recurring) or name and date (one-time), faculty and times of one class of the batch. */
    private static synchronized JsonElement update(StubServer s, StubServer.Req req) {
        long batchId = batch(s, req).get("id").getAsLong();
        JsonObject row = s.store.get("classes", req.longParam("id"));
        if (row == null || row.get("batchId").getAsLong() != batchId) throw new ApiError(404, "No such class");
        JsonObject fields = new JsonObject();
        if (row.get("isOneTimeClass").getAsInt() == 1) {
            oneTimeFields(req, fields);
        } else {
            JsonObject subject = subject(s, batchId, req.body);
            fields.add("subjectId", subject.get("id"));
            fields.add("subjectName", subject.get("name"));
        }
        JsonObject faculty = faculty(s, req);
        fields.add("facultyId", faculty.get("id"));
        fields.add("facultyName", faculty.get("name"));
        fields.addProperty("start", time(req.body, "start"));
        fields.addProperty("end", time(req.body, "end"));
        checkSpan(fields.get("start").getAsString(), fields.get("end").getAsString());
        s.store.update("classes", row.get("id").getAsLong(), fields);
        return StubServer.message(true, "Class updated");
    }
}
