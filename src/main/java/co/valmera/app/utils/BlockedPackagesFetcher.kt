package co.valmera.app.utils

/** Finds installed apps that are blocked during classes (screen recorders and the like). */
object BlockedPackagesFetcher {
    interface Listener {
        fun onBlockedPackagesFetched(harmfulPackageNames: List<String>)
    }
}
