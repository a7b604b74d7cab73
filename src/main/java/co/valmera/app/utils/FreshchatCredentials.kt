package co.valmera.app.utils

import co.valmera.app.R
import co.valmera.app.ValmeraApplication

/** The organisation's support-chat (Freshchat) app id and key, from the app's resources. */
object FreshchatCredentials {
    @JvmStatic
    fun getAppId(): String = ValmeraApplication.context.getString(R.string.freshchat_app_id)

    @JvmStatic
    fun getAppKey(): String = ValmeraApplication.context.getString(R.string.freshchat_app_key)
}
