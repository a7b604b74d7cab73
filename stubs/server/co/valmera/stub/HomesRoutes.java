// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. Endpoints of the homes: a student joins a batch with its code.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class HomesRoutes {
    private HomesRoutes() {
    }

    static void register(StubServer s) {
        s.route("POST", "/v1/batches/{batchCode}/join", true, req -> join(s, req));
    }

    /**
     * The signed-in student joins the organisation's batch of that code (404 when there is none): {"data": {"redirect": 0,
     * "batchCode"}}, where redirect 0 means the student is in the batch and it can be opened.
     */
    private static JsonElement join(StubServer s, StubServer.Req req) {
        JsonObject batch = StudentsRoutes.batchByCode(s, req, req.param("batchCode"));
        if (!"STUDENT".equals(req.user.get("role").getAsString())) throw new ApiError(400, "Only a student can join a batch");
        long batchId = batch.get("id").getAsLong();
        if (!StudentsRoutes.has(req.user, "batchIds", batchId)) {
            JsonArray ids = req.user.has("batchIds") ? req.user.getAsJsonArray("batchIds").deepCopy() : new JsonArray();
            ids.add(batchId);
            JsonObject fields = new JsonObject();
            fields.add("batchIds", ids);
            s.store.update("users", req.user.get("id").getAsLong(), fields);
        }
        JsonObject data = new JsonObject();
        data.addProperty("redirect", 0);
        data.addProperty("batchCode", batch.get("batchCode").getAsString());
        return StubServer.ok(data);
    }
}
