// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. The legacy check-user sign-in (after the OTP: a known user is signed in, a new one is told to sign
// up and offered the organisation's country) and guest sign-in where the organisation allows it. Guests live in
// "users" with role GUEST and the deviceId they signed in from. The sign-up form's photo is uploaded before the user
// has a session (public upload, stored in "files" with no owner). A tutor lists the students who signed up.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static co.valmera.stub.AuthRoutes.org;
import static co.valmera.stub.AuthRoutes.text;

final class SignupRoutes {
    private SignupRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/auth/check-user", false, req -> checkUser(s, req));
        s.route("POST", "/v1/auth/guest", false, req -> guest(s, req));
        s.route("POST", "/v1/uploads/public", false, req -> CreateTestRoutes.upload(s, req));
        s.route("GET", "/v1/signups", true, req -> signUps(s, req));
    }

    /**
     * The organisation's students who signed up themselves (not added by a tutor, signedUp 0), newest first, 20 a page
     * (?page=): new (isNew 1) while in no batch, with the sign-up time as createdDate.
     */
    private static JsonElement signUps(StubServer s, StubServer.Req req) {
        List<JsonObject> students = s.store.find("users", u -> "STUDENT".equals(text(u, "role"))
                && u.get("orgId").getAsLong() == req.user.get("orgId").getAsLong() && !(u.has("signedUp") && u.get("signedUp").getAsInt() == 0));
        Collections.reverse(students);
        JsonArray rows = new JsonArray();
        for (JsonElement e : Store.page(students, req.page(), 20)) {
            JsonObject u = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            for (String f : new String[]{"id", "name", "mobile", "imageUrl"}) if (u.has(f)) row.add(f, u.get(f));
            row.addProperty("isNew", u.has("batchIds") && u.getAsJsonArray("batchIds").size() > 0 ? 0 : 1);
            row.addProperty("createdDate", StubServer.isoDate(u.get("createdAt").getAsLong()));
            rows.add(row);
        }
        return rows;
    }

    /**
     * The OTP must match the one made for the mobile number (400 otherwise). A registered user (by mobile, or by
     * e-mail for loginType 1) is signed in; a new one gets {isRegistered: false, countries} and the OTP stays valid
     * for the sign-up.
     */
    private static synchronized JsonElement checkUser(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        String username = text(req.body, "username");
        boolean byEmail = req.body.has("loginType") && req.body.get("loginType").getAsInt() == 1;
        JsonObject user = byEmail
                ? s.store.findOne("users", u -> !username.isEmpty() && username.equalsIgnoreCase(text(u, "email")))
                : s.userByPhone(username);
        String phone = user != null ? text(user, "mobile") : username;
        if (!s.checkOtp(phone, text(req.body, "otp"), user != null)) throw new ApiError(400, "Invalid OTP");
        if (user != null) {
            JsonObject data = StartRoutes.loginDetails(s, user, s.issueTokens(user.get("id").getAsLong()));
            data.addProperty("isRegistered", true);
            return StubServer.ok(data);
        }
        JsonObject country = new JsonObject();
        country.addProperty("countryname",
                new Locale("", org.get("countryISO").getAsString()).getDisplayCountry(Locale.ENGLISH));
        country.add("countryISO", org.get("countryExt"));
        country.add("courtryCode", org.get("countryISO"));
        JsonArray countries = new JsonArray();
        countries.add(country);
        JsonObject data = new JsonObject();
        data.addProperty("isRegistered", false);
        data.add("countries", countries);
        return StubServer.ok(data);
    }

    /** Signs in the device as the organisation's guest (403 unless its settings enable guest login). */
    private static synchronized JsonElement guest(StubServer s, StubServer.Req req) {
        JsonObject org = org(s, req);
        JsonObject settings = org.getAsJsonObject("settings");
        if (!settings.has("guestLoginEnabled") || settings.get("guestLoginEnabled").getAsInt() != 1) {
            throw new ApiError(403, "Guest login is not enabled");
        }
        String deviceId = text(req.body, "deviceId");
        if (deviceId.isEmpty()) throw new ApiError(400, "deviceId is required");
        JsonObject guest = s.store.findOne("users", u -> "GUEST".equals(text(u, "role")) && deviceId.equals(text(u, "deviceId")));
        if (guest == null) {
            guest = new JsonObject();
            guest.add("orgId", org.get("id"));
            guest.addProperty("role", "GUEST");
            guest.addProperty("name", "Guest");
            guest.addProperty("deviceId", deviceId);
            s.store.insert("users", guest);
        }
        JsonObject data = StartRoutes.loginDetails(s, guest, s.issueTokens(guest.get("id").getAsLong()));
        data.addProperty("guestToken", data.get("token").getAsString());
        return StubServer.ok(data);
    }
}
