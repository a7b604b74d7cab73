// Stub-server routes of the "wallet" group: the tutor's batch listing (all or archived, searched, sorted, paged); the
// tutor's wallet (balance, top-up orders, paying for credits from it, its transactions); the organisation's credits
// left of each kind and the email credits the recharge screen sells beside the SMS and live hours of FeesRoutes.
// Batches live in "batches" ({id, orgId, batchCode, name, ownerId, isArchived?}); students in "users" (batchIds);
// wallets in "wallets" ({userId, balance} in rupees); top-up orders in "walletOrders" ({userId, amount} in paise,
// status "pending" until the gateway captured a payment for it (StubServer.takePayment), then "success", with its
// receipt a page the server serves); wallet movements in "walletTransactions" ({userId, type credit|debit, amount,
// description, receiptUrl}); credits on the organisation
// (smsCredits, emailCredits, liveHours); admission enquiries in "enquiries" ({orgId, name, mobile, subject, source,
// status, assignedLead, ...}).
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

final class WalletRoutes {

    private WalletRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/batches/listing", true, req -> batchListing(s, req));
        s.route("GET", "/v1/wallet/balance", true, req -> balance(s, req));
        s.route("POST", "/v1/wallet/orders", true, req -> createOrder(s, req));
        s.route("GET", "/v1/wallet/orders/{orderId}", true, req -> order(s, req));
        s.route("POST", "/v1/wallet/pay", true, req -> payFromWallet(s, req));
        s.route("GET", "/v1/wallet/transactions", true, req -> transactions(s, req));
        s.route("GET", "/v1/credits/header", true, req -> creditsHeader(s, req));
        s.route("GET", "/v1/credits/email", true, req -> emailDetails(s, req));
        s.route("POST", "/v1/credits/email", true, req -> rechargeEmail(s, req));
        s.route("GET", "/v1/enquiries/filters", true, req -> enquiryFilters(s, req));
        s.page("/pages/wallet/receipts/", ex -> receipt(s, ex));
    }

    private static boolean archived(JsonObject b) {
        return b.has("isArchived") && b.get("isArchived").getAsInt() == 1;
    }

    /**
     * The organisation's batches whose name holds ?query=: the archived ones for ?type=1, else the others; sorted by
     * ?sortBy= (batchName: by name; createdAt: newest first; else as made), 20 a page, with the counts of both lists.
     */
    private static JsonElement batchListing(StubServer s, StubServer.Req req) {
        String query = req.query("query") == null ? "" : req.query("query").toLowerCase();
        boolean wantArchived = req.intQuery("type", 0) == 1;
        long orgId = req.user.get("orgId").getAsLong();
        List<JsonObject> matching = s.store.find("batches", b -> b.get("orgId").getAsLong() == orgId
                && b.get("name").getAsString().toLowerCase().contains(query));
        List<JsonObject> shown = s.store.find("batches", b -> matching.contains(b) && archived(b) == wantArchived);
        String sortBy = req.query("sortBy");
        if ("batchName".equals(sortBy)) shown.sort(Comparator.comparing(b -> b.get("name").getAsString().toLowerCase()));
        else if ("createdAt".equals(sortBy)) shown.sort(Comparator.comparing((JsonObject b) -> b.get("id").getAsLong()).reversed());
        JsonArray rows = new JsonArray();
        for (JsonElement e : Store.page(shown, req.page(), 20)) {
            JsonObject b = e.getAsJsonObject();
            long id = b.get("id").getAsLong();
            JsonObject row = new JsonObject();
            row.addProperty("batchId", id);
            row.add("batchCode", b.get("batchCode"));
            row.add("name", b.get("name"));
            row.addProperty("studentsCount", s.store.find("users", u -> StudentsRoutes.has(u, "batchIds", id)).size());
            rows.add(row);
        }
        long archivedCount = matching.stream().filter(WalletRoutes::archived).count();
        JsonObject total = new JsonObject();
        total.add("batchList", rows);
        total.addProperty("archivedBatchesCount", archivedCount);
        total.addProperty("totalBatchesCount", matching.size() - archivedCount);
        JsonObject out = new JsonObject();
        out.add("totalBatches", total);
        return out;
    }

    private static final long MIN_EMAIL = 500;
    private static final double EMAIL_COST_PAISE = 10;
    /** The credits field of the organisation each wallet payment type buys: 1 SMS, 3 email, 5 live hours. */
    private static final String[] CREDIT_FIELDS = {null, "smsCredits", null, "emailCredits", null, "liveHours"};

    private static JsonObject org(StubServer s, StubServer.Req req) {
        return s.store.require("organisations", req.user.get("orgId").getAsLong());
    }

    private static long count(JsonObject o, String field) {
        return o.has(field) ? o.get(field).getAsLong() : 0;
    }

    private static synchronized JsonObject wallet(StubServer s, StubServer.Req req) {
        JsonObject found = s.store.findOne("wallets", w -> w.get("userId").getAsLong() == req.userId());
        if (found != null) return found;
        JsonObject w = new JsonObject();
        w.addProperty("userId", req.userId());
        w.addProperty("balance", 0.0);
        return s.store.insert("wallets", w);
    }

    private static JsonElement balance(StubServer s, StubServer.Req req) {
        JsonObject out = new JsonObject();
        out.add("availableCredits", wallet(s, req).get("balance"));
        return out;
    }

    /** A pending order that adds ?amount rupees (more than 0) to the caller's wallet; its amount comes back in paise. */
    private static JsonElement createOrder(StubServer s, StubServer.Req req) {
        double amount = req.body.has("amount") ? req.body.get("amount").getAsDouble() : 0;
        if (amount <= 0) throw new ApiError(400, "Enter an amount to add");
        JsonObject o = new JsonObject();
        o.addProperty("userId", req.userId());
        o.addProperty("amount", Math.round(amount * 100));
        o.addProperty("status", "pending");
        return view(s.store.insert("walletOrders", o));
    }

    private static JsonObject view(JsonObject order) {
        JsonObject out = new JsonObject();
        out.addProperty("orderId", order.get("id").getAsString());
        out.add("amount", order.get("amount"));
        out.add("status", order.get("status"));
        return out;
    }

    /** The order; once the gateway captured its payment, it is "success", its amount is in the wallet and it has a receipt. */
    private static synchronized JsonElement order(StubServer s, StubServer.Req req) {
        JsonObject o = s.store.get("walletOrders", req.longParam("orderId"));
        if (o == null || o.get("userId").getAsLong() != req.userId()) throw new ApiError(404, "No such order");
        JsonObject payment = "pending".equals(o.get("status").getAsString()) ? s.takePayment(o.get("id").getAsString(), null, o.get("amount").getAsLong()) : null;
        if (payment != null) {
            JsonObject w = wallet(s, req), fields = new JsonObject();
            fields.addProperty("balance", w.get("balance").getAsDouble() + o.get("amount").getAsLong() / 100.0);
            s.store.update("wallets", w.get("id").getAsLong(), fields);
            JsonObject paid = new JsonObject();
            paid.addProperty("status", "success");
            paid.add("paymentId", payment.get("paymentId"));
            s.store.update("walletOrders", o.get("id").getAsLong(), paid);
            addTransaction(s, req, "credit", o.get("amount").getAsLong() / 100.0, "Added to wallet",
                    "http://127.0.0.1:" + s.port() + "/pages/wallet/receipts/" + o.get("id").getAsLong() + "/receipt.txt");
        }
        return view(o);
    }

    private static void addTransaction(StubServer s, StubServer.Req req, String type, double amount, String description, String receiptUrl) {
        JsonObject t = new JsonObject();
        t.addProperty("userId", req.userId());
        t.addProperty("type", type);
        t.addProperty("amount", amount);
        t.addProperty("description", description);
        t.addProperty("date", new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date()));
        t.addProperty("receiptUrl", receiptUrl);
        s.store.insert("walletTransactions", t);
    }

    /** /pages/wallet/receipts/{order id}/receipt.txt: a paid top-up's receipt, its buyer, payment, amount and date. */
    private static void receipt(StubServer s, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        JsonObject o = parts.length > 4 && parts[4].matches("\\d+") ? s.store.get("walletOrders", Long.parseLong(parts[4])) : null;
        boolean paid = o != null && "success".equals(o.get("status").getAsString());
        String text = !paid ? "No such receipt" : StoreRoutes.receiptText(s, "W" + o.get("id").getAsLong(), "Wallet top-up", o,
                o.get("amount").getAsLong(), StubServer.isoDate(o.get("updatedAt").getAsLong()));
        StubServer.send(ex, paid ? 200 : 404, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Pays ?amount paise from the wallet for ?units credits of ?type (1 SMS, 3 email, 5 live hours). */
    private static synchronized JsonElement payFromWallet(StubServer s, StubServer.Req req) {
        int type = req.body.has("type") ? req.body.get("type").getAsInt() : 0;
        String field = type > 0 && type < CREDIT_FIELDS.length ? CREDIT_FIELDS[type] : null;
        if (field == null) throw new ApiError(400, "Unknown credit type " + type);
        long units = req.body.get("units").getAsLong();
        double amount = req.body.get("amount").getAsLong() / 100.0;
        if (units <= 0 || amount <= 0) throw new ApiError(400, "Select a quantity to buy");
        JsonObject w = wallet(s, req);
        double balance = w.get("balance").getAsDouble();
        if (amount > balance) throw new ApiError(400, "Insufficient wallet balance");
        JsonObject fields = new JsonObject();
        fields.addProperty("balance", Math.round((balance - amount) * 100) / 100.0);
        s.store.update("wallets", w.get("id").getAsLong(), fields);
        JsonObject org = org(s, req);
        JsonObject credits = new JsonObject();
        credits.addProperty(field, count(org, field) + units);
        s.store.update("organisations", org.get("id").getAsLong(), credits);
        addTransaction(s, req, "debit", amount, units + " " + field.replace("Credits", "").replace("liveHours", "live hours"), "");
        return StubServer.message(true, "Paid from wallet");
    }

    /** The caller's wallet movements, newest first, of ?type (credit or debit) if given; ?page and ?limit page them. */
    private static JsonElement transactions(StubServer s, StubServer.Req req) {
        String type = req.query("type");
        List<JsonObject> rows = s.store.find("walletTransactions", t -> t.get("userId").getAsLong() == req.userId()
                && (type == null || type.isEmpty() || type.equals(t.get("type").getAsString())));
        rows.sort(Comparator.comparing((JsonObject t) -> t.get("id").getAsLong()).reversed());
        JsonObject out = new JsonObject();
        out.add("transactions", Store.page(rows, req.page(), req.intQuery("limit", 20)));
        out.addProperty("totalCount", rows.size());
        return out;
    }

    private static JsonElement creditsHeader(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        JsonObject data = new JsonObject();
        data.addProperty("smsCount", count(org, "smsCredits"));
        data.addProperty("emailCount", count(org, "emailCredits"));
        data.addProperty("liveCreditCount", count(org, "liveHours"));
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    private static double tax(JsonObject org) {
        return org.getAsJsonObject("settings").get("taxRate").getAsDouble();
    }

    /** The email credits left and their price (paise an email, tax from the settings), in the SMS details' shape. */
    private static JsonElement emailDetails(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        JsonObject data = new JsonObject();
        data.addProperty("smsLeft", count(org, "emailCredits"));
        data.addProperty("minimumSMS", MIN_EMAIL);
        data.addProperty("perSmsCost", EMAIL_COST_PAISE);
        data.addProperty("tax", tax(org));
        data.addProperty("text", "Emails are sent for announcements and fee receipts.");
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    /** Adds ?count email credits once the online payment (?razorpayId, takePayment) of ?amount paise matches their price with tax. */
    private static JsonElement rechargeEmail(StubServer s, StubServer.Req req) {
        String paymentId = req.str("razorpayId");
        if (paymentId == null || paymentId.isEmpty()) throw new ApiError(400, "razorpayId is required");
        long count = req.body.get("count").getAsLong();
        if (count < MIN_EMAIL) throw new ApiError(400, "The minimum recharge is " + MIN_EMAIL);
        JsonObject org = org(s, req);
        double cost = count * EMAIL_COST_PAISE;
        long price = (long) (cost + Math.round(tax(org) * cost) / 100.0);
        if (Math.abs(price - req.body.get("amount").getAsLong()) > 100) throw new ApiError(400, "The amount paid is not the price");
        if (s.takePayment(String.valueOf(count), paymentId, req.body.get("amount").getAsLong()) == null) throw new ApiError(402, "Payment not received");
        JsonObject fields = new JsonObject();
        fields.addProperty("emailCredits", count(org, "emailCredits") + count);
        s.store.update("organisations", org.get("id").getAsLong(), fields);
        return StubServer.message(true, "Recharged");
    }

    private static JsonArray nameIds(List<String> names) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < names.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("name", names.get(i));
            out.add(o);
        }
        return out;
    }

    /** The organisation's enquiries' distinct subjects and sources, and its tutors that enquiries may be assigned to. */
    private static JsonElement enquiryFilters(StubServer s, StubServer.Req req) {
        long orgId = req.user.get("orgId").getAsLong();
        List<JsonObject> enquiries = s.store.find("enquiries", e -> e.get("orgId").getAsLong() == orgId);
        JsonObject out = new JsonObject();
        for (String field : new String[]{"subject", "source"}) {
            out.add(field.equals("subject") ? "classSubjects" : "sources", nameIds(enquiries.stream()
                    .filter(e -> e.has(field) && !e.get(field).getAsString().isEmpty()).map(e -> e.get(field).getAsString())
                    .distinct().sorted().collect(Collectors.toList())));
        }
        JsonArray assignees = new JsonArray();
        for (JsonObject u : s.store.find("users", u -> u.get("orgId").getAsLong() == orgId && "TUTOR".equals(u.get("role").getAsString()))) {
            JsonObject o = new JsonObject();
            o.add("id", u.get("id"));
            o.add("name", u.get("name"));
            assignees.add(o);
        }
        out.add("assignees", assignees);
        return out;
    }
}
