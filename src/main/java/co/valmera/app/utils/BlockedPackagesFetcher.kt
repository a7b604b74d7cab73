package co.valmera.app.utils

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Finds installed apps that are blocked during classes (screen recorders and the like). */
object BlockedPackagesFetcher {
    interface Listener {
        fun onBlockedPackagesFetched(harmfulPackageNames: List<String>)
    }

    private const val PREFS = "blocked_packages"
    private const val KEY = "packages"

    /** The organisation's blocked package names, as the server sent them last. */
    fun save(context: Context, packages: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, Gson().toJson(packages)).apply()
    }

    /** The names (labels) of the blocked apps installed on this device. */
    fun installedBlockedApps(context: Context): List<String> {
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        val packages: List<String> = Gson().fromJson(json, object : TypeToken<List<String>>() {}.type) ?: return emptyList()
        val pm = context.packageManager
        return packages.mapNotNull { name ->
            try {
                pm.getApplicationLabel(pm.getApplicationInfo(name, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }
    }

    /** Looks the installed apps up off the main thread and tells the listener on the caller's. */
    suspend fun fetch(context: Context, listener: Listener) {
        val found = withContext(Dispatchers.IO) { installedBlockedApps(context.applicationContext) }
        listener.onBlockedPackagesFetched(found)
    }
}
