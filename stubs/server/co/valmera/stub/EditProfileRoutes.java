// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Editing a profile section: saving its fields, checking a new e-mail address, and the OTPs that a
// change of e-mail or bank details goes through (sent to the signed-in user's mobile or to the new address; printed
// to the log, as the sign-in OTPs are).
package co.valmera.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EditProfileRoutes {
    /** Fields kept on the user record itself; the others go to its "profile" object. */
    private static final List<String> USER_FIELDS = List.of("name", "email");
    private static final Map<String, String> OTPS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private EditProfileRoutes() {
    }

    static void register(StubServer s) {
        synchronized (EditProfileRoutes.class) {
            OTPS.clear();
        }
        s.route("PUT", "/v1/users/{id}/profile", true, req -> save(s, req));
        s.route("POST", "/v1/profile/email/check", true, req -> checkEmail(s, req));
        s.route("POST", "/v1/profile/otp", true, EditProfileRoutes::sendMobileOtp);
        s.route("POST", "/v1/profile/otp/verify", true, req -> verify(s, req));
    }

    /** The last OTP made for the user's mobile (email null) or for a new address (for in-process tests). */
    public static synchronized String otpFor(long userId, String email) {
        return OTPS.get(key(userId, email));
    }

    private static String key(long userId, String email) {
        return userId + ":" + (email == null ? "mobile" : email.trim().toLowerCase());
    }

    private static synchronized void makeOtp(long userId, String email, String to) {
        String code = String.format("%04d", RANDOM.nextInt(10000));
        OTPS.put(key(userId, email), code);
        System.out.println("Profile OTP for " + to + ": " + code);
    }

    private static synchronized boolean consumeOtp(long userId, String email, String code) {
        String k = key(userId, email);
        if (code == null || !code.equals(OTPS.get(k))) return false;
        OTPS.remove(k);
        return true;
    }

    /** {"fields": {key: value}}: the keys of the profile's editable sections; a tutor or the user themself. */
    private static synchronized JsonElement save(StubServer s, StubServer.Req req) {
        JsonObject user = s.store.require("users", req.longParam("id"));
        boolean self = user.get("id").getAsLong() == req.userId();
        if (!self && !(ProfileRoutes.isTutor(req) && user.get("orgId").equals(req.user.get("orgId"))))
            throw new ApiError(403, "Not allowed");
        JsonObject in = req.body.has("fields") ? req.body.getAsJsonObject("fields") : new JsonObject();
        JsonObject fields = new JsonObject();
        JsonObject profile = user.has("profile") ? user.getAsJsonObject("profile").deepCopy() : new JsonObject();
        for (String[] section : ProfileRoutes.SECTIONS) {
            for (int i = 2; i < section.length; i++) {
                String[] f = section[i].split("\\|", -1);
                if (!in.has(f[0]) || in.get(f[0]).isJsonNull() || !ProfileRoutes.isEditable(f[0])) continue;
                String value = in.get(f[0]).getAsString().trim();
                if ("1".equals(f[3]) && value.isEmpty()) throw new ApiError(400, f[1] + " is mandatory");
                if (!f[4].isEmpty() && !value.isEmpty() && !value.matches(f[4])) throw new ApiError(400, "Invalid " + f[1]);
                if (USER_FIELDS.contains(f[0])) fields.addProperty(f[0], value);
                else profile.addProperty(f[0], value);
            }
        }
        fields.add("profile", profile);
        s.store.update("users", user.get("id").getAsLong(), fields);
        return StubServer.message(true, "Profile updated");
    }

    /** {"email"}: data.exists = 1 when another user of the organisation has it; otherwise an OTP is mailed to it. */
    private static JsonElement checkEmail(StubServer s, StubServer.Req req) {
        String email = req.str("email") == null ? "" : req.str("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Invalid email");
        boolean exists = s.store.findOne("users", u -> u.get("orgId").equals(req.user.get("orgId"))
                && u.get("id").getAsLong() != req.userId() && u.has("email") && email.equalsIgnoreCase(u.get("email").getAsString())) != null;
        JsonObject data = new JsonObject();
        data.addProperty("exists", exists ? 1 : 0);
        JsonObject out = StubServer.ok(data);
        if (exists) {
            out.addProperty("message", "This email id is already used by another account");
        } else {
            makeOtp(req.userId(), email, email);
            out.addProperty("message", "OTP sent to " + email);
        }
        return out;
    }

    private static JsonElement sendMobileOtp(StubServer.Req req) {
        if (!req.user.has("mobile") || req.user.get("mobile").getAsString().isEmpty()) throw new ApiError(400, "No mobile number");
        makeOtp(req.userId(), null, req.user.get("mobile").getAsString());
        return StubServer.message(true, "OTP sent");
    }

    /**
     * {"email"?, "otp", "updateType", "values"?}: checks the OTP of the mobile (no email) or of the new address. A
     * checked address on a bank update becomes the user's, with the bank values sent along.
     */
    private static synchronized JsonElement verify(StubServer s, StubServer.Req req) {
        String email = req.str("email");
        if (!consumeOtp(req.userId(), email, req.str("otp"))) throw new ApiError(400, "Invalid OTP");
        if (email != null && "bank_update".equals(req.str("updateType"))) {
            JsonObject profile = req.user.has("profile") ? req.user.getAsJsonObject("profile").deepCopy() : new JsonObject();
            JsonObject values = req.body.has("values") ? req.body.getAsJsonObject("values") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                if (ProfileRoutes.isEditable(e.getKey()) && !USER_FIELDS.contains(e.getKey())) profile.add(e.getKey(), e.getValue());
            }
            JsonObject fields = new JsonObject();
            fields.addProperty("email", email.trim());
            fields.add("profile", profile);
            s.store.update("users", req.userId(), fields);
        }
        return StubServer.message(true, "OTP verified");
    }
}
