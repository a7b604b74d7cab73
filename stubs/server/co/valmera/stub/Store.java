// Part of the stub server (stubs/server): a small working replacement of the app's backend for running and testing
// the app here. In-memory state: named collections of JSON objects with id counters, loaded from seed.json.
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {
    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final Map<String, Long> nextIds = new LinkedHashMap<>();

    /** Loads the seed file: a JSON object whose array members are collections (keys starting with "_" are notes). */
    public static Store load(Path seed) throws IOException {
        Store store = new Store();
        JsonObject root = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            if (e.getKey().startsWith("_") || !e.getValue().isJsonArray()) continue;
            List<JsonObject> list = store.collection(e.getKey());
            long max = 0;
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                list.add(o);
                if (o.has("id")) max = Math.max(max, o.get("id").getAsLong());
            }
            store.nextIds.put(e.getKey(), max + 1);
        }
        return store;
    }

    private List<JsonObject> collection(String name) {
        return collections.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** All objects of a collection matching the filter (null = all), in insertion order. */
    public synchronized List<JsonObject> find(String coll, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : collection(coll)) if (filter == null || filter.test(o)) out.add(o);
        return out;
    }

    public synchronized JsonObject findOne(String coll, Predicate<JsonObject> filter) {
        for (JsonObject o : collection(coll)) if (filter.test(o)) return o;
        return null;
    }

    /** One page (1-based; limit <= 0 means all) of the matching objects. */
    public JsonArray list(String coll, Predicate<JsonObject> filter, int page, int limit) {
        return page(find(coll, filter), page, limit);
    }

    public static JsonArray page(List<JsonObject> items, int page, int limit) {
        JsonArray out = new JsonArray();
        int from = limit <= 0 ? 0 : Math.max(0, page - 1) * limit;
        int to = limit <= 0 ? items.size() : Math.min(items.size(), from + limit);
        for (int i = from; i < to; i++) out.add(items.get(i));
        return out;
    }

    public synchronized JsonObject get(String coll, long id) {
        return findOne(coll, o -> o.has("id") && o.get("id").getAsLong() == id);
    }

    /** Like get, but a missing object answers 404. */
    public JsonObject require(String coll, long id) {
        JsonObject o = get(coll, id);
        if (o == null) throw new ApiError(404, "Not found: " + coll + " " + id);
        return o;
    }

    /** Stores the object with a fresh id and createdAt (epoch ms) and returns it. */
    public synchronized JsonObject insert(String coll, JsonObject obj) {
        long id = nextIds.getOrDefault(coll, 1L);
        nextIds.put(coll, id + 1);
        obj.addProperty("id", id);
        obj.addProperty("createdAt", System.currentTimeMillis());
        collection(coll).add(obj);
        return obj;
    }

    /** Merges the given fields (all but id) into the stored object; 404 if missing. */
    public synchronized JsonObject update(String coll, long id, JsonObject fields) {
        JsonObject o = require(coll, id);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (!e.getKey().equals("id")) o.add(e.getKey(), e.getValue());
        }
        o.addProperty("updatedAt", System.currentTimeMillis());
        return o;
    }

    public synchronized boolean delete(String coll, long id) {
        return collection(coll).removeIf(o -> o.has("id") && o.get("id").getAsLong() == id);
    }
}
