// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of a user's profile (tabs with sections built from the stored user), its photo, the
// student's active status and removing a user.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

final class ProfileRoutes {
    /** Sections of the Info tab: key, shown name, then fields as key|label|type|mandatory|regex. */
    static final String[][] SECTIONS = {
            {"Basic Information", "Basic info", "name|Name|TEXT|1|", "email|Email|TEXT|0|", "mobile|Mobile|MOBILE|1|"},
            {"Bank Details", "Bank details", "beneficiary_name|Beneficiary name|TEXT|1|^[A-Za-z .]{3,}$",
                    "account_number|Account number|NUMBER|1|^[0-9]{9,18}$", "ifsc_Code|IFSC code|TEXT|1|^[A-Z]{4}0[A-Z0-9]{6}$",
                    "pan_number|PAN|TEXT|0|"},
    };
    /** A field the user may change in the edit screen; the mobile number is changed by signing up again. */
    static boolean isEditable(String key) {
        return !"mobile".equals(key);
    }

    private static final String[] ROLES = {"GUEST", "STUDENT", "PARENT", "TUTOR"};

    private ProfileRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/users/{id}/profile", true, req -> profile(s, req));
        s.route("PUT", "/v1/users/{id}/profile-picture", true, req -> picture(s, req));
        s.route("PUT", "/v1/students/{id}/active", true, req -> active(s, req));
        s.route("DELETE", "/v1/users/{id}", true, req -> remove(s, req));
        s.route("PUT", "/v1/parents/{id}", true, req -> updateParent(s, req));
    }

    static int type(JsonObject user) {
        return Arrays.asList(ROLES).indexOf(user.get("role").getAsString());
    }

    static boolean isTutor(StubServer.Req req) {
        return "TUTOR".equals(req.user.get("role").getAsString());
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** A user may see their own profile; a tutor may see everyone's. */
    private static JsonObject visibleUser(StubServer s, StubServer.Req req) {
        JsonObject user = s.store.require("users", req.longParam("id"));
        if (!isTutor(req) && user.get("id").getAsLong() != req.userId()) throw new ApiError(403, "Not allowed");
        return user;
    }

    static JsonArray sections(JsonObject user) {
        JsonObject values = user.has("profile") ? user.getAsJsonObject("profile") : new JsonObject();
        JsonArray out = new JsonArray();
        for (String[] sec : SECTIONS) {
            JsonObject section = new JsonObject();
            section.addProperty("sectionName", sec[0]);
            section.addProperty("sectionNameToShow", sec[1]);
            section.addProperty("isEditable", 1);
            JsonArray fields = new JsonArray();
            for (int i = 2; i < sec.length; i++) {
                String[] f = sec[i].split("\\|", -1);
                JsonObject field = new JsonObject();
                field.addProperty("key", f[0]);
                field.addProperty("subSectionName", f[1]);
                field.addProperty("type", f[2]);
                field.addProperty("isMandatory", Integer.parseInt(f[3]));
                field.addProperty("regularExpression", f[4]);
                field.addProperty("isValueEditable", isEditable(f[0]) ? 1 : 0);
                field.addProperty("value", user.has(f[0]) ? str(user, f[0]) : str(values, f[0]));
                fields.add(field);
            }
            section.add("subSections", fields);
            out.add(section);
        }
        return out;
    }

    private static JsonObject tab(String key, String shown, JsonArray sections) {
        JsonObject tab = new JsonObject();
        tab.addProperty("tabName", key);
        tab.addProperty("tabNameToShow", shown);
        tab.addProperty("webEngageEventName", "profile_" + key.toLowerCase() + "_tab");
        tab.add("sections", sections);
        return tab;
    }

    private static JsonElement profile(StubServer s, StubServer.Req req) {
        JsonObject user = visibleUser(s, req);
        long id = user.get("id").getAsLong();
        JsonObject meta = new JsonObject();
        meta.addProperty("userId", id);
        meta.addProperty("studentId", "STUDENT".equals(str(user, "role")) ? id : -1);
        meta.addProperty("type", type(user));
        meta.addProperty("name", str(user, "name"));
        meta.addProperty("imageUrl", str(user, "imageUrl"));
        meta.addProperty("mobile", str(user, "mobile"));
        meta.addProperty("email", str(user, "email"));
        meta.addProperty("isActive", user.has("isActive") ? user.get("isActive").getAsInt() : 1);
        meta.addProperty("hasProfileEditingPermission", isTutor(req) || id == req.userId() ? 1 : 0);
        JsonArray tabs = new JsonArray();
        tabs.add(tab("Info", "Info", sections(user)));
        if ("STUDENT".equals(str(user, "role"))) {
            // The batches the student is in, one section each, named by the batch code.
            JsonArray batches = new JsonArray();
            JsonArray ids = user.has("batchIds") ? user.getAsJsonArray("batchIds") : new JsonArray();
            for (JsonElement b : ids) {
                JsonObject batch = s.store.get("batches", b.getAsLong());
                if (batch == null) continue;
                JsonObject section = new JsonObject();
                section.add("sectionName", batch.get("batchCode"));
                section.addProperty("sectionNameToShow", str(batch, "name"));
                section.add("subSections", new JsonArray());
                batches.add(section);
            }
            tabs.add(tab("Batches", "Batches", batches));
        }
        JsonObject data = new JsonObject();
        data.add("metaData", meta);
        data.add("tabs", tabs);
        return StubServer.ok(data);
    }

    /** {"imageUrl": url}; an empty url deletes the photo. */
    private static JsonElement picture(StubServer s, StubServer.Req req) {
        JsonObject user = visibleUser(s, req);
        JsonObject fields = new JsonObject();
        fields.addProperty("imageUrl", req.str("imageUrl") == null ? "" : req.str("imageUrl"));
        s.store.update("users", user.get("id").getAsLong(), fields);
        return StubServer.message(true, fields.get("imageUrl").getAsString().isEmpty() ? "Photo removed" : "Photo updated");
    }

    /** {"isActive": 0|1}, tutors only. */
    private static JsonElement active(StubServer s, StubServer.Req req) {
        if (!isTutor(req)) throw new ApiError(403, "Not allowed");
        JsonObject user = s.store.require("users", req.longParam("id"));
        JsonObject fields = new JsonObject();
        fields.addProperty("isActive", req.body.has("isActive") ? req.body.get("isActive").getAsInt() : 1);
        s.store.update("users", user.get("id").getAsLong(), fields);
        return StubServer.ok(fields);
    }

    private static JsonElement remove(StubServer s, StubServer.Req req) {
        if (!isTutor(req)) throw new ApiError(403, "Not allowed");
        if (!s.store.delete("users", req.longParam("id"))) throw new ApiError(404, "No such user");
        return StubServer.message(true, "User removed");
    }

    /** A tutor changes a parent's name, mobile and e-mail; the mobile stays unique among the organisation's users. */
    private static synchronized JsonElement updateParent(StubServer s, StubServer.Req req) {
        if (!isTutor(req)) throw new ApiError(403, "Not allowed");
        JsonObject parent = s.store.require("users", req.longParam("id"));
        long orgId = req.user.get("orgId").getAsLong();
        if (!"PARENT".equals(parent.get("role").getAsString()) || parent.get("orgId").getAsLong() != orgId)
            throw new ApiError(404, "No such parent");
        String name = str(req.body, "name").trim();
        String mobile = str(req.body, "mobile").replaceAll("[^0-9]", "");
        String email = str(req.body, "email").trim();
        if (name.length() < 3) throw new ApiError(400, "Name should be at least 3 characters");
        if (!mobile.isEmpty() && mobile.length() != 10) throw new ApiError(400, "Invalid mobile number");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Invalid email");
        if (!mobile.isEmpty() && s.store.findOne("users", u -> u != parent && u.get("orgId").getAsLong() == orgId
                && mobile.equals(str(u, "mobile"))) != null) throw new ApiError(409, "Number already used");
        JsonObject fields = new JsonObject();
        fields.addProperty("name", name);
        if (!mobile.isEmpty()) fields.addProperty("mobile", mobile);
        if (!email.isEmpty()) fields.addProperty("email", email);
        s.store.update("users", parent.get("id").getAsLong(), fields);
        return StubServer.message(true, "Parent updated");
    }
}
