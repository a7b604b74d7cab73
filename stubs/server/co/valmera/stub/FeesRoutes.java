// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Fee management: a tutor's fee settings, fee structures and fee records with their instalments.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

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
        s.route("POST", "/v1/payments/fee-structures", true, req -> saveStructure(s, req, null));
        s.route("PUT", "/v1/payments/fee-structures/{id}", true, req -> saveStructure(s, req, owned(s, req, "feeStructures")));
        s.route("GET", "/v1/caretaker/tutors", true, req -> tutors(s, req));
        s.route("GET", "/v1/credits/history", true, req -> coinHistory(s, req));
        s.route("POST", "/v1/credits/redeem", true, req -> redeemCoins(s, req));
        s.route("GET", "/v1/payments/transactions", true, req -> transactions(s, req));
        s.route("GET", "/v1/payments/summary", true, req -> summary(s, req));
        s.route("POST", "/v1/payments/reminders", true, req -> reminder(s, req));
        s.route("POST", "/v1/payments/transactions/{id}/record", true, req -> recordPayment(s, req));
        s.route("POST", "/v1/payments/pay", true, req -> pay(s, req));
        s.route("GET", "/v1/payments/students", true, req -> feeStudents(s, req));
        s.route("GET", "/v1/payments/student-list", true, req -> studentList(s, req));
        s.route("GET", "/v1/recharge/{kind}", true, req -> rechargeDetails(s, req));
        s.route("POST", "/v1/recharge/{kind}", true, req -> recharge(s, req));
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
        if (req.body.has("ezEMIAvailable")) {
            int value = req.body.get("ezEMIAvailable").getAsInt();
            if (value != 0 && value != 1) throw new ApiError(400, "Bad ezEMIAvailable " + value);
            JsonObject fields = new JsonObject();
            fields.addProperty("ezEMIAvailable", value);
            s.store.update("feeSettings", settings.get("id").getAsLong(), fields);
            return StubServer.message(true, "Settings updated");
        }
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
            for (String kept : new String[]{"paymentMode", "receiptDate"}) if (old != null && old.has(kept)) inst.add(kept, old.get(kept));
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
        record.add("studentId", new JsonArray());
        record.add("discount", body.get("discount"));
        record.add("discountedAmount", body.get("amount"));
        record.addProperty("discountedAmountPaid", 0);
        record.add("handlingFeePayerType", body.get("handlingFeePayerType"));
        record.add("dateOfJoining", body.get("dateOfJoining"));
        if (body.has("gstinType")) record.add("gstType", body.get("gstinType"));
        JsonObject first = null;
        for (long studentId : recordStudents(s, req, body)) {
            JsonObject own = record.deepCopy();
            own.getAsJsonArray("studentId").add(studentId);
            own.add("instalments", instalments(s, body, null));
            JsonObject stored = s.store.insert("feeRecords", own);
            if (first == null) first = stored;
        }
        req.status = 201;
        return recordResponse(first, "Record created");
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

    private static final int PAGE_SIZE = 20;
    private static final long MIN_SMS = 500;
    private static final double SMS_COST_PAISE = 20;
    private static final long MIN_LIVE_HOURS = 10;
    private static final double LIVE_HOUR_COST = 100;

    private static JsonObject org(StubServer s, StubServer.Req req) {
        return s.store.get("organisations", req.user.get("orgId").getAsLong());
    }

    private static List<JsonObject> orgUsers(StubServer s, StubServer.Req req, String role) {
        return s.store.find("users", u -> role.equals(u.get("role").getAsString()) && u.get("orgId").equals(req.user.get("orgId")));
    }

    /** The students a new record is for: all of the organisation's but unselectedIdArr when isAllSelected is 1. */
    private static List<Long> recordStudents(StubServer s, StubServer.Req req, JsonObject body) {
        List<Long> chosen = new ArrayList<>();
        boolean all = body.has("isAllSelected") && body.get("isAllSelected").getAsInt() == 1;
        JsonArray listed = body.has(all ? "unselectedIdArr" : "studentId") ? body.getAsJsonArray(all ? "unselectedIdArr" : "studentId") : new JsonArray();
        for (JsonElement e : listed) chosen.add(e.getAsLong());
        List<Long> out = new ArrayList<>();
        for (JsonObject u : orgUsers(s, req, "STUDENT")) if (chosen.contains(u.get("id").getAsLong()) != all) out.add(u.get("id").getAsLong());
        if (out.isEmpty()) throw new ApiError(400, "Select at least one student");
        return out;
    }

    /** {"getTutors": {"tutorsList": [...]}}: the organisation's tutors, premiumStatus 1 for those with a premium plan. */
    private static JsonElement tutors(StubServer s, StubServer.Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject u : orgUsers(s, req, "TUTOR")) {
            JsonObject t = new JsonObject();
            t.add("tutorId", u.get("id"));
            t.add("name", u.get("name"));
            t.add("imageUrl", u.get("imageUrl"));
            t.addProperty("premiumStatus", u.has("premiumStatus") ? u.get("premiumStatus").getAsInt() : 0);
            list.add(t);
        }
        JsonObject tutors = new JsonObject();
        tutors.add("tutorsList", list);
        JsonObject out = StubServer.message(true, "Tutors");
        out.add("getTutors", tutors);
        return out;
    }

    /** The records the caller sees: a tutor's own (or those of the tutor asked for), a student's, a parent's children's. */
    private static List<JsonObject> visibleRecords(StubServer s, StubServer.Req req) {
        String role = req.user.get("role").getAsString();
        if ("TUTOR".equals(role)) {
            long tutorId = tutorOf(s, req);
            return s.store.find("feeRecords", r -> ownedBy(r, tutorId));
        }
        List<Long> students = new ArrayList<>();
        if ("STUDENT".equals(role)) students.add(req.userId());
        else if (req.user.has("childIds")) for (JsonElement c : req.user.getAsJsonArray("childIds")) students.add(c.getAsLong());
        return s.store.find("feeRecords", r -> students.contains(r.getAsJsonArray("studentId").get(0).getAsLong()));
    }

    /** The tax rate (percent) of the record's tutor's organisation, as the fee settings give it. */
    private static double taxRate(StubServer s, JsonObject record) {
        JsonObject tutor = s.store.get("users", record.get("tutorId").getAsLong());
        return s.store.get("organisations", tutor.get("orgId").getAsLong()).getAsJsonObject("settings").get("taxRate").getAsDouble();
    }

    /** What the student pays for an instalment: the tax is added when the fee excludes it (taxType 2). */
    private static double payable(JsonObject transaction) {
        double amount = transaction.get("discountedAmount").getAsDouble();
        return transaction.get("taxType").getAsInt() == 2 ? amount + amount * transaction.get("taxValue").getAsDouble() / 100 : amount;
    }

    /** Every instalment of the visible records as the lists show it, oldest due date first. */
    private static List<JsonObject> allTransactions(StubServer s, StubServer.Req req) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject record : visibleRecords(s, req)) {
            JsonObject student = s.store.get("users", record.getAsJsonArray("studentId").get(0).getAsLong());
            JsonObject studentRow = new JsonObject();
            studentRow.add("studentId", student.get("id"));
            studentRow.add("name", student.get("name"));
            studentRow.add("batchIds", student.has("batchIds") ? student.get("batchIds") : new JsonArray());
            JsonArray instalments = record.getAsJsonArray("instalments");
            for (int i = 0; i < instalments.size(); i++) {
                JsonObject inst = instalments.get(i).getAsJsonObject();
                JsonObject t = new JsonObject();
                t.add("id", inst.get("id"));
                t.add("userFeeId", record.get("id"));
                t.add("student", studentRow);
                t.add("transactionName", record.get("name"));
                t.addProperty("instalmentNumber", i + 1);
                t.add("dueDate", inst.get("dueDate"));
                t.add("discountedAmount", inst.get("discountedAmount"));
                t.add("taxType", record.get("taxType"));
                t.addProperty("taxValue", taxRate(s, record));
                for (String f : new String[]{"remarks", "isActive", "ezEMIActive", "isPaid", "paymentMode", "receiptDate"}) if (inst.has(f)) t.add(f, inst.get(f));
                if (!t.has("isActive")) t.addProperty("isActive", 1);
                out.add(t);
            }
        }
        out.sort((a, b) -> a.get("dueDate").getAsString().compareTo(b.get("dueDate").getAsString()));
        return out;
    }

    private static String day(JsonElement date) {
        return date == null || date.isJsonNull() ? "" : date.getAsString().substring(0, Math.min(10, date.getAsString().length()));
    }

    /** The transactions of ?type= (unpaid: due before today, upcoming: due today or later, paid) that match the filters. */
    private static List<JsonObject> filtered(StubServer s, StubServer.Req req) {
        String type = req.query("type");
        if (!"unpaid".equals(type) && !"upcoming".equals(type) && !"paid".equals(type)) throw new ApiError(400, "Bad type " + type);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        String start = req.query("startDate"), end = req.query("endDate"), search = req.query("search");
        List<Long> batchIds = new ArrayList<>();
        if (req.query("batchIds") != null) for (String id : req.query("batchIds").split(",")) batchIds.add(Long.parseLong(id.trim()));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : allTransactions(s, req)) {
            boolean paid = t.has("isPaid") && t.get("isPaid").getAsInt() == 1;
            String due = day(t.get("dueDate"));
            if ("paid".equals(type) != paid || (!paid && ("unpaid".equals(type) != due.compareTo(today) < 0))) continue;
            String date = paid ? day(t.get("receiptDate")) : due;
            if ((start != null && date.compareTo(start) < 0) || (end != null && date.compareTo(end) > 0)) continue;
            if (!batchIds.isEmpty()) {
                boolean inBatch = false;
                for (JsonElement b : t.getAsJsonObject("student").getAsJsonArray("batchIds")) inBatch |= batchIds.contains(b.getAsLong());
                if (!inBatch) continue;
            }
            if (search != null && !(t.get("transactionName").getAsString() + " " + t.getAsJsonObject("student").get("name").getAsString())
                    .toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            out.add(t);
        }
        return out;
    }

    /** {"transactions": [...], "hasMore": ..}: one page of PAGE_SIZE. */
    private static JsonElement transactions(StubServer s, StubServer.Req req) {
        List<JsonObject> all = filtered(s, req);
        int from = Math.min(all.size(), (req.page() - 1) * PAGE_SIZE), to = Math.min(all.size(), from + PAGE_SIZE);
        JsonArray page = new JsonArray();
        for (JsonObject t : all.subList(from, to)) page.add(t);
        JsonObject out = StubServer.message(true, "Transactions");
        out.add("transactions", page);
        out.addProperty("hasMore", to < all.size());
        return out;
    }

    /** Totals of the filtered list: {"upcomingSummary": {amount}} or, for paid, {"paidSummary": {total, cash, card}}. */
    private static JsonElement summary(StubServer s, StubServer.Req req) {
        double total = 0, cash = 0;
        for (JsonObject t : filtered(s, req)) {
            total += payable(t);
            if (t.has("paymentMode") && "cash".equals(t.get("paymentMode").getAsString())) cash += payable(t);
        }
        JsonObject sum = new JsonObject();
        JsonObject out = StubServer.message(true, "Summary");
        if ("paid".equals(req.query("type"))) {
            sum.addProperty("totalAmount", total);
            sum.addProperty("cashAmount", cash);
            sum.addProperty("cardAmount", total - cash);
            out.add("paidSummary", sum);
        } else {
            sum.addProperty("amount", total);
            out.add("upcomingSummary", sum);
        }
        return out;
    }

    /** The caller's unpaid instalment named by id, with its record; an instalment made inactive can't be paid. */
    private static JsonObject[] unpaidInstalment(StubServer s, StubServer.Req req, long id) {
        for (JsonObject record : visibleRecords(s, req)) {
            for (JsonElement e : record.getAsJsonArray("instalments")) {
                JsonObject inst = e.getAsJsonObject();
                if (inst.get("id").getAsLong() != id) continue;
                if (inst.get("isPaid").getAsInt() == 1) throw new ApiError(400, "Instalment " + id + " is already paid");
                if (inst.has("isActive") && inst.get("isActive").getAsInt() != 1) throw new ApiError(400, "Instalment " + id + " is not active");
                return new JsonObject[]{record, inst};
            }
        }
        throw new ApiError(404, "No such instalment " + id);
    }

    private static JsonElement reminder(StubServer s, StubServer.Req req) {
        JsonObject[] found = unpaidInstalment(s, req, req.body.get("transactionId").getAsLong());
        if (found[0].get("id").getAsLong() != req.body.get("userFeeId").getAsLong()) throw new ApiError(404, "No such fee record");
        JsonObject reminder = new JsonObject();
        reminder.add("recordId", found[0].get("id"));
        reminder.add("instalmentId", found[1].get("id"));
        reminder.add("studentId", found[0].getAsJsonArray("studentId").get(0));
        reminder.addProperty("sentAt", System.currentTimeMillis());
        s.store.insert("feeReminders", reminder);
        return StubServer.message(true, "Reminder sent");
    }

    /** Marks the instalments paid in the given mode on the given date and stores the record with its paid amount raised. */
    private static void markPaid(StubServer s, JsonObject record, List<Long> ids, String mode, String date, String remarks) {
        JsonArray instalments = record.getAsJsonArray("instalments").deepCopy();
        double paid = record.has("discountedAmountPaid") ? record.get("discountedAmountPaid").getAsDouble() : 0;
        for (JsonElement e : instalments) {
            JsonObject inst = e.getAsJsonObject();
            if (!ids.contains(inst.get("id").getAsLong())) continue;
            paid += inst.get("discountedAmount").getAsDouble();
            inst.addProperty("isPaid", 1);
            inst.addProperty("paymentMode", mode);
            inst.addProperty("receiptDate", date);
            if (remarks != null) inst.addProperty("remarks", remarks);
        }
        JsonObject fields = new JsonObject();
        fields.add("instalments", instalments);
        fields.addProperty("discountedAmountPaid", paid);
        s.store.update("feeRecords", record.get("id").getAsLong(), fields);
    }

    /** A tutor records a payment taken outside the app: paymentMode "cash" or "online", with its receipt date. */
    private static JsonElement recordPayment(StubServer s, StubServer.Req req) {
        if (!"TUTOR".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only tutors record payments");
        String mode = req.str("paymentMode");
        if (!"cash".equals(mode) && !"online".equals(mode)) throw new ApiError(400, "Bad payment mode " + mode);
        JsonObject[] found = unpaidInstalment(s, req, req.longParam("id"));
        markPaid(s, found[0], List.of(found[1].get("id").getAsLong()), mode, req.str("receiptDate"),
                req.body.has("remarks") ? req.body.get("remarks").getAsString() : null);
        return StubServer.message(true, "Payment recorded");
    }

    /** A student or parent paid instalments online: the amount (in paise) must be what they owe, and paid (takePayment). */
    private static JsonElement pay(StubServer s, StubServer.Req req) {
        String paymentId = req.str("razorpayId");
        if (paymentId == null || paymentId.isEmpty()) throw new ApiError(400, "razorpayId is required");
        Map<Long, JsonObject> owed = new HashMap<>();
        for (JsonObject t : allTransactions(s, req)) owed.put(t.get("id").getAsLong(), t);
        double total = 0;
        List<JsonObject[]> paid = new ArrayList<>();
        StringJoiner order = new StringJoiner(",");
        for (JsonElement e : req.body.getAsJsonArray("transactionIds")) {
            paid.add(unpaidInstalment(s, req, e.getAsLong()));
            total += payable(owed.get(e.getAsLong()));
            order.add(e.getAsString());
        }
        if (Math.abs(Math.round(total * 100) - req.body.get("amount").getAsLong()) > 1) throw new ApiError(400, "The amount paid is not the amount owed");
        if (s.takePayment(order.toString(), paymentId, req.body.get("amount").getAsLong()) == null) throw new ApiError(402, "Payment not received");
        String now = StubServer.isoDate(System.currentTimeMillis());
        for (JsonObject[] f : paid) markPaid(s, s.store.get("feeRecords", f[0].get("id").getAsLong()), List.of(f[1].get("id").getAsLong()), "online", now, null);
        return StubServer.message(true, "Fees paid");
    }

    /** {"students": [{name, totalAmount, paidAmount}]}: each student of the tutor's records, by name. */
    private static JsonElement feeStudents(StubServer s, StubServer.Req req) {
        Map<String, double[]> byName = new TreeMap<>();
        for (JsonObject t : allTransactions(s, req)) {
            double[] sums = byName.computeIfAbsent(t.getAsJsonObject("student").get("name").getAsString(), k -> new double[2]);
            sums[0] += payable(t);
            if (t.has("isPaid") && t.get("isPaid").getAsInt() == 1) sums[1] += payable(t);
        }
        JsonArray students = new JsonArray();
        for (Map.Entry<String, double[]> e : byName.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("name", e.getKey());
            row.addProperty("totalAmount", e.getValue()[0]);
            row.addProperty("paidAmount", e.getValue()[1]);
            students.add(row);
        }
        JsonObject out = StubServer.message(true, "Students");
        out.add("students", students);
        return out;
    }

    /** {"studentsList": {"students": [...]}}: the organisation's students a fee record may be for. */
    private static JsonElement studentList(StubServer s, StubServer.Req req) {
        JsonArray students = new JsonArray();
        for (JsonObject u : orgUsers(s, req, "STUDENT")) {
            JsonObject row = new JsonObject();
            row.add("id", u.get("id"));
            row.add("studentId", u.get("id"));
            row.add("name", u.get("name"));
            row.add("mobile", u.get("mobile"));
            students.add(row);
        }
        JsonObject list = new JsonObject();
        list.add("students", students);
        list.addProperty("activeStudentsCount", students.size());
        JsonObject out = StubServer.message(true, "Students");
        out.add("studentsList", list);
        return out;
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String kind(StubServer.Req req) {
        String kind = req.param("kind");
        if (!"sms".equals(kind) && !"live".equals(kind)) throw new ApiError(404, "No such recharge " + kind);
        return kind;
    }

    /** The organisation's SMS credits or live-class hours and the price of more, tax from its settings. */
    private static JsonElement rechargeDetails(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        double tax = org.getAsJsonObject("settings").get("taxRate").getAsDouble();
        JsonObject data = new JsonObject();
        data.addProperty("tax", tax);
        if ("sms".equals(kind(req))) {
            data.addProperty("smsLeft", org.has("smsCredits") ? org.get("smsCredits").getAsLong() : 0);
            data.addProperty("minimumSMS", MIN_SMS);
            data.addProperty("perSmsCost", SMS_COST_PAISE);
            data.addProperty("text", "SMS are sent for fee reminders and announcements.");
        } else {
            data.addProperty("durationLeft", (org.has("liveHours") ? org.get("liveHours").getAsLong() : 0) + " hrs");
            data.addProperty("minimumLive", MIN_LIVE_HOURS);
            data.addProperty("perLiveCost", LIVE_HOUR_COST);
            data.addProperty("negativeCredits", 0);
            data.addProperty("text", "Hours are used while live classes run.");
        }
        JsonObject out = StubServer.message(true, "Recharge details");
        out.add("data", data);
        return out;
    }

    /** Adds the credits bought once the amount paid (paise, takePayment) matches their price with tax, as the app computes it. */
    private static JsonElement recharge(StubServer s, StubServer.Req req) {
        String kind = kind(req);
        JsonObject org = org(s, req);
        double tax = org.getAsJsonObject("settings").get("taxRate").getAsDouble();
        String paymentId = req.str("razorpayId");
        long count = req.body.get("count").getAsLong();
        if (paymentId == null || paymentId.isEmpty()) throw new ApiError(400, "razorpayId is required");
        long price;
        String field;
        if ("sms".equals(kind)) {
            if (count < MIN_SMS) throw new ApiError(400, "The minimum recharge is " + MIN_SMS);
            double cost = count * SMS_COST_PAISE;
            price = (long) (cost + round2(tax * cost / 100));
            field = "smsCredits";
        } else {
            if (count < MIN_LIVE_HOURS) throw new ApiError(400, "The minimum recharge is " + MIN_LIVE_HOURS);
            double cost = round2(count * LIVE_HOUR_COST);
            price = (long) ((cost + round2(tax * cost / 100)) * 100);
            field = "liveHours";
        }
        if (Math.abs(price - req.body.get("amount").getAsLong()) > 1) throw new ApiError(400, "The amount paid is not the price");
        if (s.takePayment(String.valueOf(count), paymentId, req.body.get("amount").getAsLong()) == null) throw new ApiError(402, "Payment not received");
        JsonObject fields = new JsonObject();
        fields.addProperty(field, (org.has(field) ? org.get(field).getAsLong() : 0) + count);
        s.store.update("organisations", org.get("id").getAsLong(), fields);
        JsonObject order = new JsonObject();
        order.add("orgId", org.get("id"));
        order.addProperty("kind", kind);
        order.addProperty("count", count);
        order.add("amount", req.body.get("amount"));
        order.addProperty("paymentId", paymentId);
        s.store.insert("recharges", order);
        return StubServer.message(true, "Recharged");
    }

    /**
     * {"structures": [stored]}: a new structure, or the stored one replaced. Its instalments must be positive and add
     * up to the amount, each with a known trigger.
     */
    private static JsonElement saveStructure(StubServer s, StubServer.Req req, JsonObject stored) {
        long tutorId = tutorOf(s, req);
        JsonObject body = req.body;
        String name = body.has("name") && !body.get("name").isJsonNull() ? body.get("name").getAsString().trim() : "";
        if (name.isEmpty()) throw new ApiError(400, "Name is required");
        double amount = body.get("amount").getAsDouble(), sum = 0;
        JsonArray instalments = body.getAsJsonArray("instalments");
        if (amount < 1 || instalments == null || instalments.isEmpty()) throw new ApiError(400, "An amount and instalments are required");
        for (JsonElement e : instalments) {
            JsonObject inst = e.getAsJsonObject();
            String trigger = inst.get("trigger").getAsString();
            if (inst.get("amount").getAsDouble() <= 0 || !List.of("DATE_OF_JOINING", "NUMBER_OF_DAYS_AFTER_DOJ", "NUMBER_OF_MONTHS_AFTER_DOJ").contains(trigger))
                throw new ApiError(400, "Bad instalment " + inst);
            sum += inst.get("amount").getAsDouble();
        }
        if (Math.abs(sum - amount) > 0.01) throw new ApiError(400, "Instalments add up to " + sum + ", not " + amount);
        JsonObject structure = body.deepCopy();
        structure.remove("id");
        structure.addProperty("tutorId", tutorId);
        structure.addProperty("name", name);
        JsonObject saved = stored == null ? s.store.insert("feeStructures", structure) : s.store.update("feeStructures", stored.get("id").getAsLong(), structure);
        if (stored == null) req.status = 201;
        JsonObject out = StubServer.message(true, "Structure saved");
        JsonArray list = new JsonArray();
        list.add(saved);
        out.add("structures", list);
        return out;
    }

    private static final int MIN_COINS_TO_REDEEM = 100;
    private static final int SMS_PER_100_COINS = 50;

    private static int coinsOf(StubServer s, long userId) {
        int total = 0;
        for (JsonObject c : s.store.find("coins", c -> c.get("userId").getAsLong() == userId)) total += c.get("coins").getAsInt();
        return total;
    }

    /** Credits a user the coins of the organisation's rule for the action (coinRules in its settings), if it has one. */
    static void earnCoins(StubServer s, long userId, String action) {
        JsonObject settings = s.store.require("organisations", s.store.require("users", userId).get("orgId").getAsLong()).getAsJsonObject("settings");
        if (settings.has("coinRules")) for (JsonElement e : settings.getAsJsonArray("coinRules")) {
            if (!action.equals(e.getAsJsonObject().get("action").getAsString())) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("userId", userId);
            entry.addProperty("title", action);
            entry.add("coins", e.getAsJsonObject().get("coins"));
            s.store.insert("coins", entry);
        }
    }

    /** One page of the caller's coin entries, newest first (dated as the history shows them), with the coins held and the redeem rule. */
    private static JsonElement coinHistory(StubServer s, StubServer.Req req) {
        long userId = req.userId();
        List<JsonObject> all = s.store.find("coins", c -> c.get("userId").getAsLong() == userId);
        all.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        int from = Math.min(all.size(), (req.page() - 1) * PAGE_SIZE), to = Math.min(all.size(), from + PAGE_SIZE);
        JsonArray page = new JsonArray();
        for (JsonObject c : all.subList(from, to)) {
            JsonObject row = c.deepCopy();
            row.addProperty("createdAt", new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(c.get("createdAt").getAsLong())));
            page.add(row);
        }
        JsonObject out = StubServer.message(true, "Coins");
        out.addProperty("totalCoins", String.valueOf(coinsOf(s, userId)));
        out.addProperty("minCoinsToRedeem", MIN_COINS_TO_REDEEM);
        out.addProperty("redeemPercent", String.valueOf(SMS_PER_100_COINS));
        out.add("creditsHistory", page);
        out.addProperty("hasMore", to < all.size());
        return out;
    }

    /** Spends coins (at least the minimum, at most those held) on SMS credits for the caller's organisation. */
    private static JsonElement redeemCoins(StubServer s, StubServer.Req req) {
        int coins = req.body.get("coins").getAsInt();
        if (coins < MIN_COINS_TO_REDEEM || coins > coinsOf(s, req.userId())) throw new ApiError(400, "Cannot redeem " + coins + " coins");
        JsonObject entry = new JsonObject();
        entry.addProperty("userId", req.userId());
        entry.addProperty("title", "Redeemed for SMS");
        entry.addProperty("coins", -coins);
        s.store.insert("coins", entry);
        JsonObject org = org(s, req);
        JsonObject fields = new JsonObject();
        fields.addProperty("smsCredits", (org.has("smsCredits") ? org.get("smsCredits").getAsLong() : 0) + (long) coins * SMS_PER_100_COINS / 100);
        s.store.update("organisations", org.get("id").getAsLong(), fields);
        return StubServer.message(true, "Coins redeemed");
    }
}
