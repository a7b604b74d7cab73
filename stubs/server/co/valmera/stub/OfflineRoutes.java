// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of offline downloads: the plays of downloaded videos the app made offline, synced later.
// They live in "offlinePlays" ({userId, contentId, courseId, playedAt}).
package co.valmera.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class OfflineRoutes {
    private OfflineRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/offline/sync", true, req -> sync(s, req));
    }

    /** Stores each item for the caller; answers how many were taken and how many the caller has in all. */
    private static JsonElement sync(StubServer s, StubServer.Req req) {
        long userId = req.user.get("id").getAsLong();
        int synced = 0;
        if (req.body.has("items")) {
            for (JsonElement e : req.body.getAsJsonArray("items")) {
                JsonObject play = e.getAsJsonObject().deepCopy();
                play.addProperty("userId", userId);
                s.store.insert("offlinePlays", play);
                synced++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("synced", synced);
        out.addProperty("total", s.store.find("offlinePlays", o -> o.get("userId").getAsLong() == userId).size());
        return out;
    }
}
