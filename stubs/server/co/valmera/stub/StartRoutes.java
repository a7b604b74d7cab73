// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. The start and sign-in: the organisation's login settings, OTP sign-in, the signed-in user's details,
// and the bottom tabs and home cards of the user's role.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static co.valmera.stub.AuthRoutes.text;

final class StartRoutes {
    /** The app's role numbers (AppConstants.UserRole) and the store's role names. */
    private static final String[] ROLES = {"GUEST", "STUDENT", "PARENT", "TUTOR"};

    private StartRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/organisation/{orgId}/settings", false, req -> settings(s, req));
        s.route("POST", "/v1/auth/login", false, req -> login(s, req));
        s.route("GET", "/v1/users/me", true, req -> StubServer.ok(loginDetails(s, req.user, null)));
        s.route("GET", "/v1/organisation/tabs", true, req -> tabs(s, req));
        s.route("GET", "/v1/cards", true, req -> cards(s, req));
        s.route("GET", "/v1/users/settings", true, req -> StubServer.ok(userSettings(req.user)));
        s.route("PUT", "/v1/users/settings", true, req -> updateUserSettings(s, req));
        s.route("GET", "/v1/organisation/users", true, req -> orgUsers(s, req));
        s.route("DELETE", "/v1/organisation/users/{id}", true, req -> deleteOrgUser(s, req));
    }

    private static int roleOf(JsonObject user) {
        String role = text(user, "role");
        for (int i = 0; i < ROLES.length; i++) if (ROLES[i].equals(role)) return i;
        return 0;
    }

    /** {"data": settings}: the organisation's login settings with its dial code (countryISO, "91") and whether its credits are gone. */
    private static JsonElement settings(StubServer s, StubServer.Req req) {
        JsonObject org = s.store.require("organisations", req.longParam("orgId"));
        JsonObject data = org.getAsJsonObject("settings").deepCopy();
        data.addProperty("countryISO", dialCode(org));
        data.addProperty("creditsExhausted", org.has("credits") && org.get("credits").getAsInt() <= 0);
        return StubServer.ok(data);
    }

    /**
     * Signs in the user of the mobile number or e-mail with the OTP the server made for it (400 for a wrong one,
     * 404 for an unknown user); answers the user, the role's details, fresh tokens and the organisation.
     */
    private static synchronized JsonElement login(StubServer s, StubServer.Req req) {
        String mobile = text(req.body, "mobile");
        String email = text(req.body, "email");
        JsonObject user = !mobile.isEmpty() ? s.userByPhone(mobile)
                : s.store.findOne("users", u -> !email.isEmpty() && email.equalsIgnoreCase(text(u, "email")));
        if (user == null) throw new ApiError(404, "No account found, please sign up");
        if (!s.checkOtp(text(user, "mobile"), text(req.body, "otp"), true)) throw new ApiError(400, "Invalid OTP");
        return StubServer.ok(loginDetails(s, user, s.issueTokens(user.get("id").getAsLong())));
    }

    /**
     * UserLoginDetails of the app: user, userSettings, organizationDetails, the role's id and children/parents; a tutor who
     * looks after others' chats (caretakerOf, set by the organisation's admin) is a caretaker, with the permissions
     * the admin gave him (caretakerPermissions, e.g. {chats: 1}).
     */
    static JsonObject loginDetails(StubServer s, JsonObject user, JsonObject tokens) {
        JsonObject data = tokens == null ? new JsonObject() : tokens;
        int type = roleOf(user);
        JsonObject appUser = new JsonObject();
        appUser.add("id", user.get("id"));
        appUser.addProperty("type", type);
        for (String field : new String[]{"name", "mobile", "email", "imageUrl"}) {
            if (user.has(field)) appUser.add(field, user.get(field));
        }
        data.add("user", appUser);
        data.add("userSettings", userSettings(user));
        JsonObject org = s.store.require("organisations", user.get("orgId").getAsLong());
        JsonObject details = new JsonObject();
        details.add("orgName", org.get("name"));
        details.add("countryCode", org.get("countryISO"));
        details.addProperty("countryISO", dialCode(org));
        details.add("saveUserInfoType", org.getAsJsonObject("settings").get("saveUserInfoType"));
        details.add("currencySymbol", org.get("currencySymbol"));
        details.add("isWalletEnabled", org.getAsJsonObject("settings").get("isWalletEnabled"));
        details.add("isInternational", org.get("isInternational"));
        data.add("organizationDetails", details);
        data.add(ROLES[type].toLowerCase() + "Id", user.get("id"));
        if (user.has("caretakerOf")) {
            data.addProperty("isCaretaker", 1);
            data.add("caretakerPermissions", user.has("caretakerPermissions") ? user.get("caretakerPermissions") : new JsonObject());
        }
        JsonArray linked = new JsonArray();
        String key = type == 2 ? "childIds" : "parentIds";
        if (user.has(key)) {
            for (JsonElement id : user.getAsJsonArray(key)) {
                JsonObject other = s.store.get("users", id.getAsLong());
                if (other == null) continue;
                JsonObject o = new JsonObject();
                o.add(type == 2 ? "studentId" : "id", other.get("id"));
                o.add("name", other.get("name"));
                linked.add(o);
            }
        }
        data.add(type == 2 ? "children" : "parents", linked);
        JsonObject orgSettings = org.getAsJsonObject("settings");
        for (String field : new String[]{"orgType", "maxUploadSize", "helpDeeplink", "trackingEnabled", "restrictionFlag", "batchFabFlag"}) {
            if (orgSettings.has(field)) data.add(field, orgSettings.get(field));
        }
        if (orgSettings.has("permissionAcceptance")) data.add("permissionAcceptance", orgSettings.get("permissionAcceptance"));
        int tutorPermission = type == 3 ? 1 : 0;
        data.addProperty("addToBatchPermission", user.has("addToBatchPermission") ? user.get("addToBatchPermission").getAsInt() : tutorPermission);
        data.addProperty("addToEnquiryPermission", user.has("addToEnquiryPermission") ? user.get("addToEnquiryPermission").getAsInt() : tutorPermission);
        if (type == 3) data.addProperty("premiumStatus", user.has("premiumStatus") ? user.get("premiumStatus").getAsInt() : 0);
        return data;
    }

    /** The organisation's dial code as the app reads it under countryISO: digits only ("91"); its ISO region goes as countryCode. */
    static String dialCode(JsonObject org) {
        return text(org, "countryExt").replace("+", "");
    }

    /** The items (tabs, toolbar icons, roadblocks) that the role sees: each may name the roles it is for. */
    static JsonArray forRole(JsonArray items, String role) {
        JsonArray seen = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if (!item.has("roles") || item.getAsJsonArray("roles").toString().contains("\"" + role + "\"")) seen.add(item);
        }
        return seen;
    }

    /**
     * {"data": {"tabs": [...], "toolbarItems": [...]}}: the organisation's bottom tabs and home toolbar icons (made in
     * its admin) that the user's role sees (each may name roles).
     */
    private static JsonElement tabs(StubServer s, StubServer.Req req) {
        JsonObject org = s.store.require("organisations", req.user.get("orgId").getAsLong());
        JsonObject data = new JsonObject();
        data.add("tabs", forRole(org.getAsJsonArray("tabs"), text(req.user, "role")));
        if (org.has("toolbarItems")) data.add("toolbarItems", forRole(org.getAsJsonArray("toolbarItems"), text(req.user, "role")));
        return StubServer.ok(data);
    }

    /**
     * {"data": {"cards": [...]}}: the organisation's home cards for the user's role, in their order; a card naming a
     * grow template (templateId) holds it: its preview and the screen its edit opens (the template's formScreen).
     */
    private static JsonElement cards(StubServer s, StubServer.Req req) {
        long orgId = req.user.get("orgId").getAsLong();
        String role = text(req.user, "role");
        JsonArray cards = new JsonArray();
        for (JsonObject c : s.store.find("cards", c -> c.get("orgId").getAsLong() == orgId
                && (!c.has("role") || role.equals(text(c, "role"))))) {
            JsonObject card = c.deepCopy();
            JsonObject t = c.has("templateId") ? s.store.get("growTemplates", c.get("templateId").getAsLong()) : null;
            if (t != null) {
                JsonObject template = new JsonObject();
                template.addProperty("templateId", t.get("id").getAsString());
                template.add("previewURL", t.get("previewUrl"));
                template.add("templateFormScreen", t.get("formScreen"));
                card.add("template", template);
            }
            cards.add(card);
        }
        JsonObject data = new JsonObject();
        data.add("cards", cards);
        return StubServer.ok(data);
    }

    /**
     * The drawer's rows for the user's role: {displayName, deeplinkModel{screen}}; fee and SMS screens for tutors, their
     * fees for students and parents, coins for all.
     */
    static JsonArray drawerOptions(JsonObject user) {
        String role = text(user, "role");
        String[][] rows = "TUTOR".equals(role)
                ? new String[][]{{"Fee management", "SCREEN_PAYMENTS"}, {"SMS recharge", "SCREEN_SMS_RECHARGE"}, {"Recharge", "SCREEN_RECHARGE"}, {"Wallet", "SCREEN_WALLET"}, {"Coupons", "SCREEN_COUPONS"}, {"Enquiries", "SCREEN_ENQUIRY"}, {"Sign-ups", "SCREEN_SIGNUPS"}, {"My videos", "SCREEN_MY_VIDEOS"}, {"Coins", "SCREEN_CREDITS"}, {"Settings", "SCREEN_SETTINGS"}}
                : "STUDENT".equals(role) || "PARENT".equals(role)
                ? new String[][]{{"Fees", "SCREEN_PAYMENTS"}, {"Coins", "SCREEN_CREDITS"}, {"Settings", "SCREEN_SETTINGS"}}
                : new String[][]{{"Coins", "SCREEN_CREDITS"}, {"Settings", "SCREEN_SETTINGS"}};
        JsonArray options = new JsonArray();
        for (String[] row : rows) {
            JsonObject deeplink = new JsonObject();
            deeplink.addProperty("screen", row[1]);
            JsonObject option = new JsonObject();
            option.addProperty("displayName", row[0]);
            option.add("deeplinkModel", deeplink);
            options.add(option);
        }
        return options;
    }

    private static final String[] USER_SETTINGS = {"sms", "emails", "notifications"};

    /** The user's notification choices, each 0 or 1 (1 until changed). */
    private static JsonObject userSettings(JsonObject user) {
        JsonObject settings = new JsonObject();
        for (String field : USER_SETTINGS) settings.addProperty(field, user.has(field) ? user.get(field).getAsInt() : 1);
        return settings;
    }

    /** Changes the given choices (0 or 1 each; 400 otherwise) and answers them all. */
    private static JsonElement updateUserSettings(StubServer s, StubServer.Req req) {
        JsonObject fields = new JsonObject();
        for (String field : USER_SETTINGS) {
            if (!req.body.has(field)) continue;
            int value = req.body.get(field).getAsInt();
            if (value != 0 && value != 1) throw new ApiError(400, "Bad " + field);
            fields.addProperty(field, value);
        }
        return StubServer.ok(userSettings(s.store.update("users", req.userId(), fields)));
    }

    /** The owner (a tutor) sees the organisation's other users: {id, name, role}; 403 for others. */
    private static JsonElement orgUsers(StubServer s, StubServer.Req req) {
        if (roleOf(req.user) != 3) throw new ApiError(403, "Only the owner manages users");
        long orgId = req.user.get("orgId").getAsLong();
        JsonArray users = new JsonArray();
        for (JsonObject u : s.store.find("users", u -> u.get("orgId").getAsLong() == orgId && u.get("id").getAsLong() != req.userId())) {
            JsonObject row = new JsonObject();
            row.add("id", u.get("id"));
            row.add("name", u.get("name"));
            row.add("role", u.get("role"));
            users.add(row);
        }
        return StubServer.ok(users);
    }

    private static JsonElement deleteOrgUser(StubServer s, StubServer.Req req) {
        if (roleOf(req.user) != 3) throw new ApiError(403, "Only the owner manages users");
        JsonObject user = s.store.require("users", req.longParam("id"));
        if (user.get("orgId").getAsLong() != req.user.get("orgId").getAsLong() || user.get("id").getAsLong() == req.userId()) {
            throw new ApiError(404, "No such user");
        }
        s.store.delete("users", user.get("id").getAsLong());
        return StubServer.message(true, "User removed");
    }
}
