package co.valmera.app.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds installed apps that could record protected videos while they play. */
object HarmfulAppChecker {
    interface Callback {
        fun onHarmfulPackagesFound(harmfulPackageNames: List<String>)
    }

    /** The organisation's blocked apps that are installed, looked up off the main thread. */
    suspend fun check(context: Context, callback: Callback) {
        val found = withContext(Dispatchers.IO) { BlockedPackagesFetcher.installedBlockedApps(context.applicationContext) }
        callback.onHarmfulPackagesFound(found)
    }
}
