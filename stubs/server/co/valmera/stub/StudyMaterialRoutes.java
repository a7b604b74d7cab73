// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the study material (free resources of the organisation, type 0, or of a batch, type 1):
// folders in folders with tags ("smFolders" {orgId, type, batchId, parentFolderId, name, tagIds}), files in them
// ("smAttachments" {orgId, type, batchId, folderId, url, fileName, format}), a batch's external link ("smLinks"
// {batchId, url, name, createdByName}), the organisation's tags, its free videos ("resources" of no batch: {orgId,
// name, youtubeKey, visible}) and a shared video's status.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class StudyMaterialRoutes {

    private StudyMaterialRoutes() {
    }

    static void register(StubServer s) {
        s.route("GET", "/v1/study-material", true, req -> list(s, req));
        s.route("POST", "/v1/study-material/folders", true, req -> createFolder(s, req));
        s.route("PUT", "/v1/study-material/folders/{id}", true, req -> updateFolder(s, req));
        s.route("DELETE", "/v1/study-material/folders/{id}", true, req -> deleteFolder(s, req));
        s.route("POST", "/v1/study-material/attachments", true, req -> addAttachments(s, req));
        s.route("PUT", "/v1/study-material/attachments/{id}", true, req -> renameAttachment(s, req));
        s.route("DELETE", "/v1/study-material/attachments/{id}", true, req -> deleteAttachment(s, req));
        s.route("PUT", "/v1/study-material/batches/{batchId}/link", true, req -> saveLink(s, req));
        s.route("GET", "/v1/tags", true, req -> tags(s, req));
        s.route("GET", "/v1/free-resources/videos", true, req -> freeVideos(s, req));
        s.route("GET", "/v1/free-resources/videos/{id}/status", true, req -> videoStatus(s, req));
    }

    private static long orgId(StubServer.Req req) {
        return req.user.get("orgId").getAsLong();
    }

    static void requireTutor(StubServer.Req req) {
        if (!"TUTOR".equals(req.user.get("role").getAsString())) throw new ApiError(403, "Only tutors can change study material");
    }

    private static long num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    /** Free material (type 0) is the organisation's; a batch's (type 1) is that batch's. */
    private static boolean sameLevel(JsonObject o, long orgId, long type, long batchId) {
        return num(o, "orgId") == orgId && num(o, "type") == type && (type == 0 || num(o, "batchId") == batchId);
    }

    private static JsonArray tagsOf(StubServer s, JsonObject folder) {
        JsonArray out = new JsonArray();
        if (!folder.has("tagIds")) return out;
        for (JsonElement id : folder.getAsJsonArray("tagIds")) {
            JsonObject tag = s.store.get("tags", id.getAsLong());
            if (tag != null) out.add(nameId(tag));
        }
        return out;
    }

    private static JsonObject nameId(JsonObject tag) {
        JsonObject o = new JsonObject();
        o.addProperty("id", tag.get("id").getAsLong());
        o.addProperty("name", tag.get("name").getAsString());
        return o;
    }

    /**
     * One page of a folder level: its folders (those with one of the ?tags= ids when given) then its files, both
     * matching ?search=, sorted by name or newest first; the counts are of all matches.
     */
    private static JsonElement list(StubServer s, StubServer.Req req) {
        long org = orgId(req);
        long type = req.intQuery("type", 0);
        long batchId = req.intQuery("batchId", 0);
        long folderId = req.intQuery("folderId", 0);
        String search = req.query("search") == null ? "" : req.query("search").trim().toLowerCase();
        Set<Long> tagIds = new HashSet<>();
        String tags = req.query("tags");
        if (tags != null && !tags.isEmpty()) for (String t : tags.split(",")) tagIds.add(Long.parseLong(t.trim()));
        List<JsonObject> folders = s.store.find("smFolders", f -> sameLevel(f, org, type, batchId)
                && num(f, "parentFolderId") == folderId && f.get("name").getAsString().toLowerCase().contains(search)
                && (tagIds.isEmpty() || hasTag(f, tagIds)));
        List<JsonObject> files = s.store.find("smAttachments", a -> sameLevel(a, org, type, batchId)
                && num(a, "folderId") == folderId && a.get("fileName").getAsString().toLowerCase().contains(search));
        boolean byName = "name".equals(req.query("sortBy")) || "title".equals(req.query("sortBy"));
        folders.sort(byName ? Comparator.comparing(f -> f.get("name").getAsString().toLowerCase())
                : Comparator.comparingLong((JsonObject f) -> num(f, "id")).reversed());
        files.sort(byName ? Comparator.comparing(f -> f.get("fileName").getAsString().toLowerCase())
                : Comparator.comparingLong((JsonObject f) -> num(f, "id")).reversed());
        List<JsonObject> all = new ArrayList<>(folders);
        all.addAll(files);
        JsonArray outFolders = new JsonArray();
        JsonArray outFiles = new JsonArray();
        for (JsonElement e : JsonParser.parseString(Store.page(all, req.page(), req.limit()).toString()).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("fileName")) {
                outFiles.add(o);
            } else {
                o.add("tags", tagsOf(s, o));
                outFolders.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("folders", outFolders);
        data.add("attachments", outFiles);
        data.addProperty("foldersCount", folders.size());
        data.addProperty("attachmentsCount", files.size());
        JsonObject link = type == 1 ? s.store.findOne("smLinks", l -> num(l, "batchId") == batchId) : null;
        if (link != null) data.add("studyMaterialUrl", link);
        return StubServer.ok(data);
    }

    private static boolean hasTag(JsonObject folder, Set<Long> tagIds) {
        if (!folder.has("tagIds")) return false;
        for (JsonElement id : folder.getAsJsonArray("tagIds")) if (tagIds.contains(id.getAsLong())) return true;
        return false;
    }

    private static String name(StubServer.Req req) {
        String name = req.str("name") == null ? "" : req.str("name").trim();
        if (name.isEmpty()) throw new ApiError(400, "Folder name is required");
        return name;
    }

    private static JsonArray tagIds(StubServer s, StubServer.Req req) {
        JsonArray ids = req.body.has("tagIds") ? req.body.getAsJsonArray("tagIds") : new JsonArray();
        for (JsonElement id : ids) if (s.store.get("tags", id.getAsLong()) == null) throw new ApiError(400, "Unknown tag " + id);
        return ids;
    }

    private static JsonElement createFolder(StubServer s, StubServer.Req req) {
        requireTutor(req);
        JsonObject folder = new JsonObject();
        folder.addProperty("orgId", orgId(req));
        folder.addProperty("type", num(req.body, "type"));
        folder.addProperty("batchId", num(req.body, "batchId"));
        long parent = num(req.body, "parentFolderId");
        if (parent > 0) s.store.require("smFolders", parent);
        folder.addProperty("parentFolderId", parent);
        folder.addProperty("name", name(req));
        folder.add("tagIds", tagIds(s, req));
        JsonObject out = StubServer.message(true, "Folder created");
        out.add("data", s.store.insert("smFolders", folder));
        return out;
    }

    private static JsonElement updateFolder(StubServer s, StubServer.Req req) {
        requireTutor(req);
        JsonObject fields = new JsonObject();
        fields.addProperty("name", name(req));
        fields.add("tagIds", tagIds(s, req));
        s.store.update("smFolders", req.longParam("id"), fields);
        return StubServer.message(true, "Folder updated");
    }

    /** Deletes the folder with its sub-folders and their files. */
    private static JsonElement deleteFolder(StubServer s, StubServer.Req req) {
        requireTutor(req);
        long id = req.longParam("id");
        s.store.require("smFolders", id);
        deleteTree(s, id);
        return StubServer.message(true, "Folder deleted");
    }

    private static void deleteTree(StubServer s, long id) {
        for (JsonObject child : s.store.find("smFolders", f -> num(f, "parentFolderId") == id)) deleteTree(s, num(child, "id"));
        for (JsonObject file : s.store.find("smAttachments", a -> num(a, "folderId") == id)) s.store.delete("smAttachments", num(file, "id"));
        s.store.delete("smFolders", id);
    }

    private static JsonElement addAttachments(StubServer s, StubServer.Req req) {
        requireTutor(req);
        JsonArray list = req.body.has("attachments") ? req.body.getAsJsonArray("attachments") : new JsonArray();
        if (list.isEmpty()) throw new ApiError(400, "No files to add");
        long folderId = num(req.body, "folderId");
        if (folderId > 0) s.store.require("smFolders", folderId);
        for (JsonElement e : list) {
            JsonObject in = e.getAsJsonObject();
            if (!in.has("url") || in.get("url").getAsString().isEmpty()) throw new ApiError(400, "A file has no url");
            JsonObject file = new JsonObject();
            file.addProperty("orgId", orgId(req));
            file.addProperty("type", num(req.body, "type"));
            file.addProperty("batchId", num(req.body, "batchId"));
            file.addProperty("folderId", folderId);
            file.add("url", in.get("url"));
            file.add("fileName", in.get("fileName"));
            file.add("format", in.get("format"));
            s.store.insert("smAttachments", file);
        }
        return StubServer.message(true, list.size() + " files added");
    }

    private static JsonElement renameAttachment(StubServer s, StubServer.Req req) {
        requireTutor(req);
        String name = req.str("fileName") == null ? "" : req.str("fileName").trim();
        if (name.isEmpty()) throw new ApiError(400, "File name is required");
        JsonObject fields = new JsonObject();
        fields.addProperty("fileName", name);
        s.store.update("smAttachments", req.longParam("id"), fields);
        return StubServer.message(true, "File renamed to " + name);
    }

    private static JsonElement deleteAttachment(StubServer s, StubServer.Req req) {
        requireTutor(req);
        if (!s.store.delete("smAttachments", req.longParam("id"))) throw new ApiError(404, "No such file");
        return StubServer.message(true, "File deleted");
    }

    /** Sets the batch's link (http or https); an empty url removes it. */
    private static JsonElement saveLink(StubServer s, StubServer.Req req) {
        requireTutor(req);
        long batchId = req.longParam("batchId");
        String url = req.str("url") == null ? "" : req.str("url").trim();
        JsonObject link = s.store.findOne("smLinks", l -> num(l, "batchId") == batchId);
        if (url.isEmpty()) {
            if (link != null) s.store.delete("smLinks", num(link, "id"));
            return StubServer.message(true, "Link removed");
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) throw new ApiError(400, "Enter a valid link");
        JsonObject fields = new JsonObject();
        fields.addProperty("batchId", batchId);
        fields.addProperty("batchStudyMaterialUrl", url);
        fields.addProperty("name", url.replaceFirst("^https?://", "").split("/")[0]);
        fields.add("createdByName", req.user.get("name"));
        if (link == null) s.store.insert("smLinks", fields);
        else s.store.update("smLinks", num(link, "id"), fields);
        return StubServer.message(true, "Link saved");
    }

    private static JsonElement tags(StubServer s, StubServer.Req req) {
        long org = orgId(req);
        JsonArray list = new JsonArray();
        for (JsonObject tag : s.store.find("tags", t -> num(t, "orgId") == org)) list.add(nameId(tag));
        JsonObject out = new JsonObject();
        out.add("list", list);
        return out;
    }

    /** Whether the caller sees the video: a tutor sees them all, anyone else those not hidden (visible 0). */
    static boolean shownTo(StubServer.Req req, JsonObject video) {
        return ProfileRoutes.isTutor(req) || !video.has("visible") || num(video, "visible") == 1;
    }

    /** The organisation's free videos (videos of no batch), by name; those hidden (visible 0) only for tutors. */
    static JsonArray freeVideos(StubServer s, StubServer.Req req) {
        List<JsonObject> found = s.store.find("resources", r -> num(r, "orgId") == orgId(req) && num(r, "batchId") == 0 && shownTo(req, r));
        found.sort(Comparator.comparing(r -> r.get("name").getAsString().toLowerCase()));
        JsonArray out = new JsonArray();
        found.forEach(out::add);
        return out;
    }

    /** A shared video of the resources: playable (videoStatus 1) with its YouTube key, or why not. */
    private static JsonElement videoStatus(StubServer s, StubServer.Req req) {
        JsonObject video = s.store.get("resources", req.longParam("id"));
        if (video == null) throw new ApiError(404, "No such video");
        boolean active = !video.has("isActive") || video.get("isActive").getAsInt() == 1;
        JsonObject data = new JsonObject();
        data.addProperty("videoStatus", active ? 1 : 0);
        JsonObject out = StubServer.message(true, active ? null : "This video has been made unavailable by the tutor");
        out.add("data", data);
        if (video.has("youtubeKey")) out.add("youtubeKey", video.get("youtubeKey"));
        return out;
    }
}
