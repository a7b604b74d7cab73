// Stub-server routes for a batch's timetable: the subjects and faculty a class can have, adding recurring or
// one-time classes and editing one. Subjects live in "subjects" ({batchId, name}); faculty are the organisation's
// tutors; each class timing is a row of "classes" ({batchId, classId, day, start, end, subjectId, subjectName,
// facultyId, facultyName, isOneTimeClass, className, date}), times "HH:mm:ss", dates yyyy-MM-dd. Attendance: one sheet
// per batch, date and class (-1: the day) in "attendance" ({batchId, date, classId, topic, sendSms, entries:
// {studentId: 1|0}}); the students are the batch's active members (see StudentsRoutes).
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
        s.route("GET", "/v1/batches/{batchId}/attendance", true, req -> attendance(s, req));
        s.route("POST", "/v1/batches/{batchId}/attendance", true, req -> mark(s, req, true));
        s.route("PUT", "/v1/batches/{batchId}/attendance", true, req -> mark(s, req, false));
        s.route("PUT", "/v1/batches/{batchId}/attendance/topic", true, req -> topic(s, req));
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

    private static List<JsonObject> students(StubServer s, long batchId) {
        return s.store.find("users", u -> "STUDENT".equals(u.get("role").getAsString())
                && StudentsRoutes.has(u, "batchIds", batchId) && !StudentsRoutes.has(u, "inactiveBatchIds", batchId));
    }

    private static String date(String value) {
        try {
            return LocalDate.parse(value).toString();
        } catch (RuntimeException e) {
            throw new ApiError(400, "Bad date");
        }
    }

    /** The class row of the batch for classId, null for -1 (the day), 404 otherwise. */
    private static JsonObject classRow(StubServer s, long batchId, long classId) {
        if (classId == -1) return null;
        JsonObject row = s.store.get("classes", classId);
        if (row == null || row.get("batchId").getAsLong() != batchId) throw new ApiError(404, "No such class");
        return row;
    }

    private static JsonObject sheet(StubServer s, long batchId, String date, long classId) {
        return s.store.findOne("attendance", a -> a.get("batchId").getAsLong() == batchId
                && a.get("date").getAsString().equals(date) && a.get("classId").getAsLong() == classId);
    }

    /** Each active student with the stored mark; unmarked students come as present. */
    private static JsonElement attendance(StubServer s, StubServer.Req req) {
        JsonObject batch = batch(s, req);
        long batchId = batch.get("id").getAsLong();
        String date = date(req.query("date"));
        long classId = req.intQuery("classId", -1);
        JsonObject row = classRow(s, batchId, classId);
        JsonObject sheet = sheet(s, batchId, date, classId);
        JsonArray items = new JsonArray();
        int present = 0;
        for (JsonObject u : students(s, batchId)) {
            String key = u.get("id").getAsString();
            boolean marked = sheet != null && sheet.getAsJsonObject("entries").has(key);
            int isPresent = marked ? sheet.getAsJsonObject("entries").get(key).getAsInt() : 1;
            if (marked && isPresent == 1) present++;
            JsonObject item = new JsonObject();
            item.add("studentId", u.get("id"));
            item.add("name", u.get("name"));
            item.addProperty("isMarked", marked ? 1 : 0);
            item.addProperty("isPresent", isPresent);
            items.add(item);
        }
        JsonObject out = StubServer.message(true, "Attendance");
        out.add("batchName", batch.get("name"));
        out.addProperty("totalStudents", items.size());
        out.addProperty("presentCount", present);
        out.add("topicName", sheet == null ? null : sheet.get("topic"));
        out.add("subject", row == null ? new JsonObject() : row);
        out.add("attendanceItems", items);
        return out;
    }

    /** First mark (the sheet must not exist) or update (it must); every entry must be a student of the batch. */
    private static synchronized JsonElement mark(StubServer s, StubServer.Req req, boolean first) {
        long batchId = batch(s, req).get("id").getAsLong();
        String date = date(req.str("date"));
        long classId = req.body.has("classId") ? req.body.get("classId").getAsLong() : -1;
        classRow(s, batchId, classId);
        JsonObject sheet = sheet(s, batchId, date, classId);
        if (first && sheet != null) throw new ApiError(409, "Attendance is already marked");
        if (!first && sheet == null) throw new ApiError(404, "Attendance is not marked yet");
        if (!req.body.has("attendance") || req.body.getAsJsonArray("attendance").isEmpty()) throw new ApiError(400, "No attendance sent");
        List<JsonObject> students = students(s, batchId);
        JsonObject entries = sheet == null ? new JsonObject() : sheet.getAsJsonObject("entries");
        for (JsonElement e : req.body.getAsJsonArray("attendance")) {
            long studentId = e.getAsJsonObject().get("studentId").getAsLong();
            if (students.stream().noneMatch(u -> u.get("id").getAsLong() == studentId)) throw new ApiError(400, "Not a student of this batch");
            entries.addProperty(String.valueOf(studentId), e.getAsJsonObject().get("isPresent").getAsInt() == 1 ? 1 : 0);
        }
        if (sheet == null) {
            sheet = new JsonObject();
            sheet.addProperty("batchId", batchId);
            sheet.addProperty("date", date);
            sheet.addProperty("classId", classId);
            sheet.add("topic", req.body.get("topic"));
            sheet.add("entries", entries);
            s.store.insert("attendance", sheet);
        }
        sheet.add("sendSms", req.body.get("sendSms"));
        return StubServer.message(true, first ? "Attendance marked" : "Attendance updated");
    }

    private static synchronized JsonElement topic(StubServer s, StubServer.Req req) {
        long batchId = batch(s, req).get("id").getAsLong();
        long classId = req.body.has("classId") ? req.body.get("classId").getAsLong() : -1;
        JsonObject sheet = sheet(s, batchId, date(req.str("date")), classId);
        if (sheet == null) throw new ApiError(404, "Attendance is not marked yet");
        String topic = req.str("topic");
        if (topic == null || topic.trim().isEmpty()) throw new ApiError(400, "Topic cannot be empty");
        sheet.addProperty("topic", topic.trim());
        return StubServer.message(true, "Topic updated");
    }
}
