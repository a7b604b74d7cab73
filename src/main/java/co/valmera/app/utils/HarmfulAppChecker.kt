package co.valmera.app.utils

/** Finds installed apps that could record protected videos while they play. */
object HarmfulAppChecker {
    interface Callback {
        fun onHarmfulPackagesFound(harmfulPackageNames: List<String>)
    }
}
