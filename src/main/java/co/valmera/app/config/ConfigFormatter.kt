/*
 * Picks the URL of one vertical (a named service) of an environment: each public function fixes
 * the vertical's name and hands over to selectedUrl, which finds the vertical by name and takes
 * the URL at that vertical's own selectedIndex.
 */
package co.valmera.app.config

/** The URL selected in each vertical of an environment; "" when the environment has no such vertical. */
object ConfigFormatter {

    fun baseUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "base")

    fun webUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "web")

    fun cdnUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "cdn")

    fun socketUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "socket")

    fun liveUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "live")

    fun storeUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "store")

    fun chatUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "chat")

    fun analyticsUrl(apiConfig: EnvironmentConfig.Environment): String = selectedUrl(apiConfig, "analytics")

    private fun selectedUrl(apiConfig: EnvironmentConfig.Environment, vertical: String): String {
        val v = apiConfig.verticals.firstOrNull { it.name == vertical } ?: return ""
        // An index outside urls gives "" through getOrNull, e.g. selectedIndex 2 with two URLs; if
        // names repeat, the first matching vertical wins.
        return v.urls.getOrNull(v.selectedIndex) ?: ""
    }
}
