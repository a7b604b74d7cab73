// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the group chats (chats3): create a group, its members with search and paging, add and
// remove members, turn a member's replies off or on, rename; and a message's actions in any chat: delete one's own,
// pin or unpin, report another's. A group is a conversation of type 2 whose maker
// (createdBy) is its admin; members whose replies are off are listed in noReply.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Registers nine handlers for group conversations and message actions on the StubServer. Every
 * handler but create first loads the caller's conversation through ChatsRoutes.memberConversation.
 * group then rejects any type other than 2, and adminGroup also requires the caller to be
 * createdBy. Each failed check throws an ApiError carrying an HTTP status, ending the handler.
 * Members and muted members are JSON arrays of ids, checked by contains and rebuilt by without.
 * remove, reply, rename and pin write back through store.update with just the changed fields.
 * create, add, remove and rename then call ChatsRoutes.notifyMembers.
 */
final class GroupChatRoutes {
    private static final int PAGE_SIZE = 20;
    private static final String[] ROLES = {"GUEST", "STUDENT", "PARENT", "TUTOR"};

    private GroupChatRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/chats/groups", true, req -> create(s, req));
        s.route("GET", "/v1/chats/conversations/{id}/participants", true, req -> participants(s, req));
        s.route("POST", "/v1/chats/conversations/{id}/participants", true, req -> add(s, req));
        s.route("DELETE", "/v1/chats/conversations/{id}/participants/{userId}", true, req -> remove(s, req));
        s.route("PUT", "/v1/chats/conversations/{id}/participants/{userId}/reply", true, req -> reply(s, req));
        s.route("PUT", "/v1/chats/conversations/{id}", true, req -> rename(s, req));
        s.route("DELETE", "/v1/chats/conversations/{id}/messages/{messageId}", true, req -> deleteMessage(s, req));
        s.route("PUT", "/v1/chats/conversations/{id}/messages/{messageId}/pin", true, req -> pin(s, req));
        s.route("POST", "/v1/chats/conversations/{id}/messages/{messageId}/report", true, req -> report(s, req));
    }

    private static boolean contains(JsonArray ids, long id) {
        for (JsonElement e : ids) if (e.getAsLong() == id) return true;
        return false;
    }

    private static boolean isAdmin(JsonObject c, long userId) {
        return c.has("createdBy") && c.get("createdBy").getAsLong() == userId;
    }

    /** What the user may do in the conversation (TriState values): the admin turns replies off and removes members. */
    static JsonObject permissions(JsonObject c, long userId) {
        int admin = isAdmin(c, userId) ? 1 : 0;
        JsonObject p = new JsonObject();
        p.addProperty("isAdmin", admin);
        p.addProperty("canTurnOffReply", admin);
        p.addProperty("canDeleteMembers", admin);
        return p;
    }

    /** A member whose replies the admin turned off may read the group but not write to it. */
    static void requireCanReply(JsonObject c, long userId) {
        if (c.has("noReply") && contains(c.getAsJsonArray("noReply"), userId)) throw new ApiError(403, "Replies are turned off for you");
    }

    private static JsonObject group(StubServer s, StubServer.Req req) {
        JsonObject c = ChatsRoutes.memberConversation(s, req, req.param("id"));
        if (c.get("type").getAsInt() != 2) throw new ApiError(400, "Not a group");
        return c;
    }

    private static JsonObject adminGroup(StubServer s, StubServer.Req req) {
        JsonObject c = group(s, req);
        if (!isAdmin(c, req.userId())) throw new ApiError(403, "Only the group's admin may do this");
        return c;
    }

    private static String name(StubServer.Req req) {
        String name = req.str("name");
        if (name == null || name.trim().isEmpty()) throw new ApiError(400, "Group name is required");
        return name.trim();
    }

    /** Adds the organisation's users of {userIds} who are not members yet; 404 for another organisation's user. */
    private static void addMembers(StubServer s, StubServer.Req req, JsonArray members) {
        if (!req.body.has("userIds") || req.body.getAsJsonArray("userIds").size() == 0) throw new ApiError(400, "Select members");
        long orgId = req.user.get("orgId").getAsLong();
        for (JsonElement id : req.body.getAsJsonArray("userIds")) {
            JsonObject user = s.store.get("users", id.getAsLong());
            if (user == null || user.get("orgId").getAsLong() != orgId) throw new ApiError(404, "No such user");
            if (!contains(members, id.getAsLong())) members.add(id.getAsLong());
        }
    }

    /** {type 2, name, userIds}: a tutor's new group with the tutor as admin; answers its conversationId. */
    private static JsonElement create(StubServer s, StubServer.Req req) {
        if (!ProfileRoutes.isTutor(req)) throw new ApiError(403, "Only tutors make groups");
        JsonObject c = new JsonObject();
        c.add("orgId", req.user.get("orgId"));
        c.addProperty("type", 2);
        c.addProperty("name", name(req));
        c.addProperty("createdBy", req.userId());
        JsonArray members = new JsonArray();
        members.add(req.userId());
        addMembers(s, req, members);
        c.add("memberIds", members);
        c.add("noReply", new JsonArray());
        s.store.insert("conversations", c);
        ChatsRoutes.notifyMembers(s, c, "add");
        JsonObject data = new JsonObject();
        data.addProperty("conversationId", String.valueOf(c.get("id").getAsLong()));
        req.status = 201;
        return StubServer.ok(data);
    }

    /** ?query=&page=: the members whose name holds the query, admin first then by name, 20 a page, with the total. */
    private static JsonElement participants(StubServer s, StubServer.Req req) {
        JsonObject c = group(s, req);
        String query = req.query("query") == null ? "" : req.query("query").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> users = s.store.find("users", u -> contains(c.getAsJsonArray("memberIds"), u.get("id").getAsLong())
                && u.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query));
        users.sort(Comparator.comparing((JsonObject u) -> !isAdmin(c, u.get("id").getAsLong()))
                .thenComparing(u -> u.get("name").getAsString()));
        JsonArray rows = new JsonArray();
        for (JsonElement e : Store.page(users, req.page(), PAGE_SIZE)) {
            JsonObject u = e.getAsJsonObject();
            long id = u.get("id").getAsLong();
            JsonObject row = new JsonObject();
            row.addProperty("userId", id);
            row.addProperty("userType", Arrays.asList(ROLES).indexOf(u.get("role").getAsString()));
            row.add("name", u.get("name"));
            JsonObject p = new JsonObject();
            p.addProperty("canReply", contains(c.getAsJsonArray("noReply"), id) ? 0 : 1);
            p.addProperty("isAdmin", isAdmin(c, id) ? 1 : 0);
            row.add("permissions", p);
            rows.add(row);
        }
        JsonObject data = new JsonObject();
        data.add("participantList", rows);
        data.addProperty("totalCount", users.size());
        return StubServer.ok(data);
    }

    private static JsonElement add(StubServer s, StubServer.Req req) {
        JsonObject c = adminGroup(s, req);
        addMembers(s, req, c.getAsJsonArray("memberIds"));
        ChatsRoutes.notifyMembers(s, c, "add");
        return StubServer.message(true, "Members added");
    }

    private static long member(JsonObject c, StubServer.Req req) {
        long userId = req.longParam("userId");
        if (!contains(c.getAsJsonArray("memberIds"), userId)) throw new ApiError(404, "Not a member");
        if (isAdmin(c, userId)) throw new ApiError(400, "The admin stays in the group");
        return userId;
    }

    private static JsonArray without(JsonArray ids, long id) {
        JsonArray out = new JsonArray();
        for (JsonElement e : ids) if (e.getAsLong() != id) out.add(e);
        return out;
    }

    private static JsonElement remove(StubServer s, StubServer.Req req) {
        JsonObject c = adminGroup(s, req);
        long userId = member(c, req);
        JsonObject fields = new JsonObject();
        fields.add("memberIds", without(c.getAsJsonArray("memberIds"), userId));
        fields.add("noReply", without(c.getAsJsonArray("noReply"), userId));
        s.store.update("conversations", c.get("id").getAsLong(), fields);
        ChatsRoutes.notifyMembers(s, c, "permissions");
        return StubServer.message(true, "Member removed");
    }

    /** {canReply 0|1}. */
    private static JsonElement reply(StubServer s, StubServer.Req req) {
        JsonObject c = adminGroup(s, req);
        long userId = member(c, req);
        int canReply = req.body.has("canReply") ? req.body.get("canReply").getAsInt() : -1;
        if (canReply != 0 && canReply != 1) throw new ApiError(400, "Bad canReply");
        JsonArray noReply = without(c.getAsJsonArray("noReply"), userId);
        if (canReply == 0) noReply.add(userId);
        JsonObject fields = new JsonObject();
        fields.add("noReply", noReply);
        s.store.update("conversations", c.get("id").getAsLong(), fields);
        return StubServer.message(true, canReply == 0 ? "Replies turned off" : "Replies turned on");
    }

    /** {name}: the admin renames the group. */
    private static JsonElement rename(StubServer s, StubServer.Req req) {
        JsonObject c = adminGroup(s, req);
        JsonObject fields = new JsonObject();
        fields.addProperty("name", name(req));
        s.store.update("conversations", c.get("id").getAsLong(), fields);
        ChatsRoutes.notifyMembers(s, c, "permissions");
        return StubServer.message(true, "Group renamed");
    }

    private static JsonObject message(StubServer s, StubServer.Req req, JsonObject c) {
        JsonObject m = s.store.get("chatMessages", req.longParam("messageId"));
        if (m == null || m.get("conversationId").getAsLong() != c.get("id").getAsLong()) throw new ApiError(404, "No such message");
        return m;
    }

    private static JsonElement deleteMessage(StubServer s, StubServer.Req req) {
        JsonObject c = ChatsRoutes.memberConversation(s, req, req.param("id"));
        JsonObject m = message(s, req, c);
        if (m.get("createdBy").getAsLong() != req.userId()) throw new ApiError(403, "Only your own messages can be deleted");
        s.store.delete("chatMessages", m.get("id").getAsLong());
        return StubServer.message(true, "Message deleted");
    }

    /** {action: "pin" | "unpin"}: the conversation's one pinned message. */
    private static JsonElement pin(StubServer s, StubServer.Req req) {
        JsonObject c = ChatsRoutes.memberConversation(s, req, req.param("id"));
        JsonObject m = message(s, req, c);
        String action = req.str("action");
        if (!"pin".equals(action) && !"unpin".equals(action)) throw new ApiError(400, "Bad action");
        JsonObject fields = new JsonObject();
        fields.addProperty("pinnedMessageId", "pin".equals(action) ? m.get("id").getAsLong() : -1);
        s.store.update("conversations", c.get("id").getAsLong(), fields);
        return StubServer.message(true, "pin".equals(action) ? "Message pinned" : "Message unpinned");
    }

    /** {reason}: a report of another member's message, kept for the organisation. */
    private static JsonElement report(StubServer s, StubServer.Req req) {
        JsonObject c = ChatsRoutes.memberConversation(s, req, req.param("id"));
        JsonObject m = message(s, req, c);
        if (m.get("createdBy").getAsLong() == req.userId()) throw new ApiError(400, "You cannot report your own message");
        JsonObject r = new JsonObject();
        r.add("conversationId", c.get("id"));
        r.add("messageId", m.get("id"));
        r.addProperty("reportedBy", req.userId());
        r.addProperty("reason", req.str("reason") == null ? "" : req.str("reason"));
        s.store.insert("chatReports", r);
        return StubServer.message(true, "Message reported");
    }
}
