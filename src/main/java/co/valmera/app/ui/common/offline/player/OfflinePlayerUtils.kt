package co.valmera.app.ui.common.offline.player

import co.valmera.app.data.DataManager

/**
 * Stand-in for the DRM licence check of downloaded videos: no DRM engine is available here and OfflineManager
 * stores downloads as plain files. A DRM (encrypted) download gets its licence with the sync that follows it.
 */
object OfflinePlayerUtils {
    /** Whether the DRM download recorded under [id] and [assetId] plays once synced: it was made after the last sync. */
    fun isPlayable(id: String?, assetId: String, dataManager: DataManager): Boolean =
        dataManager.getOfflineContents().any {
            it.dataId == id && it.assetId.orEmpty() == assetId && it.isEncrypted == "1" && it.createdAt > dataManager.getLastSyncTime()
        }
}
