// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Sign-up (with a verified OTP), the tutor sign-up request of the role screen, and install-referrer
// utm posts.
package co.valmera.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AuthRoutes {
    private AuthRoutes() {
    }

    /** The app's role numbers (AppConstants.UserRole) and the store's role names. */
    private static final String[] ROLES = {"GUEST", "STUDENT", "PARENT", "TUTOR"};

    static void register(StubServer s) {
        s.route("POST", "/v1/auth/signup", false, req -> signup(s, req));
        s.route("POST", "/v1/auth/signup/tutor", false, req -> tutorSignUp(s, req));
        s.route("POST", "/v1/users/utm", false, req -> postUtm(s, req));
    }

    static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    /** The organisation named by the body's orgId, or 404. */
    static JsonObject org(StubServer s, StubServer.Req req) {
        JsonElement id = req.body.get("orgId");
        if (id == null || id.isJsonNull()) throw new ApiError(400, "orgId is required");
        return s.store.require("organisations", id.getAsLong());
    }

    /**
     * Creates a student, parent or tutor for a mobile number whose OTP checks out (400 otherwise, as for a wrong
     * OTP); answers {"data": {user, token, refreshToken, tokenExpiryTime, <role>Id}} as a sign-in does.
     */
    private static synchronized JsonElement signup(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        int type = req.body.has("type") ? req.body.get("type").getAsInt() : -1;
        if (type < 1 || type > 3) throw new ApiError(400, "Bad type");
        String name = text(req.body, "name");
        if (name.isEmpty()) throw new ApiError(400, "Name is required");
        JsonObject contact = req.body.has("contact") ? req.body.getAsJsonObject("contact") : new JsonObject();
        String mobile = text(contact, "mobile");
        if (mobile.isEmpty()) throw new ApiError(400, "Mobile is required");
        if (s.userByPhone(mobile) != null) throw new ApiError(409, "This number is already registered");
        if (!s.checkOtp(mobile, text(req.body, "otp"), true)) throw new ApiError(400, "Invalid OTP");

        JsonObject user = new JsonObject();
        user.add("orgId", org.get("id"));
        user.addProperty("role", ROLES[type]);
        user.addProperty("name", name);
        user.addProperty("countryExt", "+" + text(contact, "countryExt").replace("+", ""));
        user.addProperty("mobile", mobile);
        user.addProperty("email", text(contact, "email"));
        if (req.body.has("imageUrl")) user.addProperty("imageUrl", text(req.body, "imageUrl"));
        s.store.insert("users", user);

        JsonObject appUser = new JsonObject();
        appUser.add("id", user.get("id"));
        appUser.addProperty("type", type);
        for (String field : new String[]{"name", "mobile", "email", "imageUrl"}) {
            if (user.has(field)) appUser.add(field, user.get(field));
        }
        JsonObject data = s.issueTokens(user.get("id").getAsLong());
        data.add("user", appUser);
        data.add(ROLES[type].toLowerCase() + "Id", user.get("id"));
        req.status = 201;
        return StubServer.ok(data);
    }

    /**
     * Records a tutor's sign-up request (mobile, calling code, name, appointment date) for the organisation and signs
     * the tutor up: a new number becomes a tutor who signs in with it; a later request names him.
     */
    private static synchronized JsonElement tutorSignUp(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        String mobile = text(req.body, "mobile");
        if (mobile.isEmpty()) throw new ApiError(400, "Mobile is required");
        JsonObject request = new JsonObject();
        request.add("orgId", org.get("id"));
        request.addProperty("mobile", mobile);
        request.add("countryCode", req.body.get("countryCode"));
        request.addProperty("name", text(req.body, "name"));
        request.addProperty("appointmentDate", text(req.body, "appointmentDate"));
        JsonObject tutor = s.userByPhone(mobile);
        if (tutor == null) {
            tutor = new JsonObject();
            tutor.add("orgId", org.get("id"));
            tutor.addProperty("role", "TUTOR");
            tutor.addProperty("mobile", mobile);
            String code = text(req.body, "countryCode");
            if (code.isEmpty()) code = text(org, "countryExt");
            tutor.addProperty("countryExt", "+" + code.replace("+", ""));
            tutor.addProperty("name", "");
            s.store.insert("users", tutor);
        }
        if (text(tutor, "name").isEmpty() && !text(request, "name").isEmpty()) {
            JsonObject named = new JsonObject();
            named.add("name", request.get("name"));
            s.store.update("users", tutor.get("id").getAsLong(), named);
        }
        req.status = 201;
        return StubServer.ok(s.store.insert("tutorSignups", request));
    }

    /** Keeps one utm record per device of the organisation: a new post from the same device replaces the values. */
    private static synchronized JsonElement postUtm(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        String deviceId = text(req.body, "deviceId");
        JsonObject utm = new JsonObject();
        utm.add("orgId", org.get("id"));
        utm.addProperty("deviceId", deviceId);
        for (String field : new String[]{"source", "medium", "campaign", "term", "content", "anid", "referrer"}) {
            utm.addProperty(field, text(req.body, field));
        }
        JsonObject old = s.store.findOne("utms", u -> u.get("orgId").equals(org.get("id")) && text(u, "deviceId").equals(deviceId));
        return StubServer.ok(old == null ? s.store.insert("utms", utm) : s.store.update("utms", old.get("id").getAsLong(), utm));
    }
}
