package co.valmera.app.utils

import android.content.Context
import co.valmera.app.config.ConfigProvider

/** The organisation this build runs for, as the environment config names it. */
object OrgUtils {
    @JvmStatic
    fun readOrgId(context: Context): String = ConfigProvider.orgId
}
