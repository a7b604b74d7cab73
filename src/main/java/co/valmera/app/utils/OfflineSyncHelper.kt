package co.valmera.app.utils

import co.valmera.app.data.DataManager
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Hands items made offline to the backend before logout. */
object OfflineSyncHelper {

    /**
     * Posts the pending items (plays of downloaded videos, see DataManager.addPendingSyncItem) and, once the
     * backend has them, drops them and marks the offline data synced. Runs on the caller's io thread. When
     * the backend can't be reached the items stay for the next sync, and the caller's logout goes on.
     */
    @JvmStatic
    fun syncPendingData(dataManager: DataManager, pending: List<*>) {
        val items = JsonArray().apply { pending.filterIsInstance<JsonElement>().forEach { add(it) } }
        try {
            dataManager.syncOfflineData(JsonObject().apply { add("items", items) }).blockingGet()
        } catch (e: RuntimeException) {
            ErrorLogger.logException(e)
            return
        }
        dataManager.clearPendingSyncData()
        dataManager.setLastSyncTime(System.currentTimeMillis())
    }
}
