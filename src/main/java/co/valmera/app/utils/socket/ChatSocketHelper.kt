package co.valmera.app.utils.socket

import co.valmera.app.config.ConfigFormatter
import co.valmera.app.config.ConfigProvider

/** The chat socket of the running configuration. */
object ChatSocketHelper {

    fun getSocketUrl(): String = ConfigFormatter.socketUrl(ConfigProvider.environment.apiConfig)
}
