package co.valmera.app.batches

import co.valmera.app.TestSupport
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Tutor 201 signed in against the stub server, with his batch "Maths 7" (code MATHS7) in the store and a paid plan. */
open class BatchesTestSupport : TestSupport() {

    var batchId = 0L

    fun startWithBatch(userId: Long = 201) {
        startServer()
        signIn(userId)
        batchId = server.store.insert("batches", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("batchCode", "MATHS7")
            addProperty("name", "Maths 7")
            addProperty("ownerId", 201)
        }).get("id").asLong
    }

    /** A student of the organisation whose id is in the given list field (batchIds or requestedBatchIds). */
    fun student(name: String, mobile: String, field: String = "batchIds"): Long = server.store.insert("users", JsonObject().apply {
        addProperty("orgId", 101)
        addProperty("role", "STUDENT")
        addProperty("name", name)
        addProperty("mobile", mobile)
        add(field, JsonArray().apply { add(batchId) })
    }).get("id").asLong

    fun user(id: Long): JsonObject = server.store.get("users", id)
}
