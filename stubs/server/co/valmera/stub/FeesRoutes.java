// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Fee management: a tutor's fee settings, fee structures and fee records with their instalments.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class FeesRoutes {

    private FeesRoutes() {
    }

    static void register(StubServer s) {
        s.route("PUT", "/v1/payments/fee-settings", true, req -> updateSettings(s, req));
        s.route("GET", "/v1/payments/fee-structures", true, req -> structures(s, req));
        s.route("DELETE", "/v1/payments/fee-structures/{id}", true, req -> deleteOwned(s, req, "feeStructures", "Structure deleted"));
        s.route("GET", "/v1/payments/fee-records/{id}", true, req -> record(s, req));
        s.route("POST", "/v1/payments/fee-records", true, req -> createRecord(s, req));
        s.route("PUT", "/v1/payments/fee-records", true, req -> updateRecord(s, req));
        s.route("DELETE", "/v1/payments/fee-records/{id}", true, req -> deleteOwned(s, req, "feeRecords", "Record deleted"));
    }

    /** The tutor a request acts for: ?tutorId= (a tutor of the caller's organisation) or the caller. */
    static long tutorOf(StubServer s, StubServer.Req req) {
        int tutorId = req.intQuery("tutorId", -1);
        if (tutorId == -1) return req.userId();
        JsonObject tutor = s.store.get("users", tutorId);
        if (tutor == null || !"TUTOR".equals(tutor.get("role").getAsString())
                || !tutor.get("orgId").equals(req.user.get("orgId"))) throw new ApiError(404, "No such tutor");
        return tutorId;
    }

    /** The tutor's stored settings, made with every reminder on and EzEMI off the first time they are asked for. */
    static synchronized JsonObject settingsFor(StubServer s, long tutorId) {
        JsonObject found = s.store.findOne("feeSettings", o -> o.get("tutorId").getAsLong() == tutorId);
        if (found != null) return found;
        JsonObject settings = new JsonObject();
        settings.addProperty("tutorId", tutorId);
        JsonObject notifications = new JsonObject();
        for (String day : new String[]{"1", "3", "7"}) notifications.addProperty(day, 1);
        settings.add("notifications", notifications);
        settings.addProperty("orgEMIAllowed", 0);
        settings.addProperty("ezEMIAvailable", -1);
        return s.store.insert("feeSettings", settings);
    }

    /** Replaces the reminder switches ("1", "3", "7": 0 or 1) of the settings named by id. */
    private static JsonElement updateSettings(StubServer s, StubServer.Req req) {
        JsonObject settings = settingsFor(s, tutorOf(s, req));
        if (!req.body.has("id") || req.body.get("id").getAsLong() != settings.get("id").getAsLong())
            throw new ApiError(404, "No such fee settings");
        JsonObject notifications = req.body.getAsJsonObject("notifications");
        if (notifications == null) throw new ApiError(400, "notifications are required");
        JsonObject merged = settings.getAsJsonObject("notifications").deepCopy();
        for (String day : notifications.keySet()) {
            int value = notifications.get(day).getAsInt();
            if (!merged.has(day) || (value != 0 && value != 1)) throw new ApiError(400, "Bad notification setting " + day);
            merged.addProperty(day, value);
        }
        JsonObject fields = new JsonObject();
        fields.add("notifications", merged);
        s.store.update("feeSettings", settings.get("id").getAsLong(), fields);
        return StubServer.message(true, "Settings updated");
    }

    private static boolean ownedBy(JsonObject o, long tutorId) {
        return o.get("tutorId").getAsLong() == tutorId;
    }

    /** {"structures": [...]}: one page of the tutor's structures, oldest first. */
    private static JsonElement structures(StubServer s, StubServer.Req req) {
        long tutorId = tutorOf(s, req);
        JsonObject out = StubServer.message(true, "Fee structures");
        out.add("structures", s.store.list("feeStructures", o -> ownedBy(o, tutorId), req.intQuery("page", 1), req.intQuery("limit", 0)));
        return out;
    }

    private static JsonObject owned(StubServer s, StubServer.Req req, String coll) {
        JsonObject o = s.store.get(coll, req.longParam("id"));
        if (o == null || !ownedBy(o, tutorOf(s, req))) throw new ApiError(404, "Not found");
        return o;
    }

    private static JsonElement deleteOwned(StubServer s, StubServer.Req req, String coll, String message) {
        s.store.delete(coll, owned(s, req, coll).get("id").getAsLong());
        return StubServer.message(true, message);
    }

    private static JsonElement record(StubServer s, StubServer.Req req) {
        JsonObject out = StubServer.message(true, "Fee record");
        out.add("feeRecord", owned(s, req, "feeRecords"));
        return out;
    }

    private static JsonObject recordResponse(JsonObject record, String message) {
        JsonObject data = new JsonObject();
        data.add("data", record);
        JsonObject out = StubServer.message(true, message);
        out.add("data", data);
        return out;
    }

    /**
     * Checks the instalments against the amount (they must add up to it, each positive with a due date) and returns
     * them as stored: ids kept for known ones, new ids for the rest, paid state kept from the stored record.
     */
    private static JsonArray instalments(StubServer s, JsonObject body, JsonObject stored) {
        JsonArray in = body.getAsJsonArray("instalments");
        if (in == null || in.isEmpty()) throw new ApiError(400, "At least one instalment is required");
        double amount = body.get("amount").getAsDouble();
        double sum = 0;
        JsonArray out = new JsonArray();
        for (JsonElement e : in) {
            JsonObject inst = e.getAsJsonObject().deepCopy();
            double value = inst.get("instalmentAmount").getAsDouble();
            if (value <= 0 || !inst.has("dueDate")) throw new ApiError(400, "Each instalment needs an amount and a due date");
            sum += value;
            inst.remove("instalmentAmount");
            inst.addProperty("discountedAmount", value);
            JsonObject old = null;
            if (inst.has("id") && stored != null) {
                for (JsonElement o : stored.getAsJsonArray("instalments")) {
                    if (o.getAsJsonObject().get("id").equals(inst.get("id"))) old = o.getAsJsonObject();
                }
                if (old == null) throw new ApiError(404, "No such instalment " + inst.get("id"));
            }
            inst.addProperty("isPaid", old == null ? 0 : old.get("isPaid").getAsInt());
            if (old == null) inst.addProperty("id", s.store.insert("feeInstalments", new JsonObject()).get("id").getAsLong());
            out.add(inst);
        }
        if (Math.abs(sum - amount) > 0.01) throw new ApiError(400, "Instalments add up to " + sum + ", not " + amount);
        return out;
    }

    private static JsonElement createRecord(StubServer s, StubServer.Req req) {
        long tutorId = tutorOf(s, req);
        JsonObject body = req.body;
        JsonObject structure = s.store.get("feeStructures", body.get("structureId").getAsLong());
        if (structure == null || !ownedBy(structure, tutorId)) throw new ApiError(404, "No such fee structure");
        if (body.getAsJsonArray("studentId").isEmpty() && body.get("isAllSelected").getAsInt() != 1)
            throw new ApiError(400, "Select at least one student");
        String name = body.has("name") ? body.get("name").getAsString().trim() : "";
        if (name.isEmpty()) throw new ApiError(400, "Name is required");
        JsonObject record = new JsonObject();
        record.addProperty("tutorId", tutorId);
        record.addProperty("name", name);
        record.add("structureId", body.get("structureId"));
        record.add("taxType", structure.get("taxType"));
        record.add("studentId", body.get("studentId"));
        record.add("discount", body.get("discount"));
        record.add("discountedAmount", body.get("amount"));
        record.addProperty("discountedAmountPaid", 0);
        record.add("handlingFeePayerType", body.get("handlingFeePayerType"));
        record.add("dateOfJoining", body.get("dateOfJoining"));
        if (body.has("gstinType")) record.add("gstType", body.get("gstinType"));
        record.add("instalments", instalments(s, body, null));
        req.status = 201;
        return recordResponse(s.store.insert("feeRecords", record), "Record created");
    }

    private static JsonElement updateRecord(StubServer s, StubServer.Req req) {
        long tutorId = tutorOf(s, req);
        JsonObject record = s.store.get("feeRecords", req.body.get("id").getAsLong());
        if (record == null || !ownedBy(record, tutorId)) throw new ApiError(404, "No such fee record");
        JsonObject fields = new JsonObject();
        fields.add("discount", req.body.get("discount"));
        fields.add("discountedAmount", req.body.get("amount"));
        fields.add("handlingFeePayerType", req.body.get("handlingFeePayerType"));
        fields.add("instalments", instalments(s, req.body, record));
        return recordResponse(s.store.update("feeRecords", record.get("id").getAsLong(), fields), "Record updated");
    }
}
