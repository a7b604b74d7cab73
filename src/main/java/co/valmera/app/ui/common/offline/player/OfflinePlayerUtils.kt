package co.valmera.app.ui.common.offline.player

/**
 * Stand-in for the DRM licence check of downloaded videos: no DRM engine is available here and OfflineManager
 * stores downloads as plain files, so no video ever holds a licence that needs a sync.
 */
object OfflinePlayerUtils {
    fun isPlayable(id: String?, assetId: String): Boolean = false
}
