package co.valmera.app.utils

import co.valmera.app.data.DataManager

/** Hands items made offline to the backend before logout. */
object OfflineSyncHelper {

    /** Nothing stores offline items yet (see DataManager.getPendingSyncData), so there is nothing to send. */
    @JvmStatic
    fun syncPendingData(dataManager: DataManager, pending: List<*>) {
    }
}
