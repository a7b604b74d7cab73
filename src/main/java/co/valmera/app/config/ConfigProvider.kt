package co.valmera.app.config

import android.app.Application
import co.valmera.app.ValmeraApplication

/**
 * The org and URLs of the running configuration for code without injection. Reads the config once per process, so
 * changes saved on the developer screen apply from the next start.
 */
object ConfigProvider {

    const val applicationId = "co.valmera.origin"

    internal val environment by lazy { EnvironmentConfig(ValmeraApplication.context.applicationContext as Application) }

    // Kotlin callers use both orgCode and getOrgCode(); the property getters get other JVM names so both can exist.
    @get:JvmName("orgCodeValue")
    val orgCode: String
        get() = environment.config.orgCode

    @get:JvmName("orgIdValue")
    val orgId: String
        get() = environment.config.orgId

    fun getOrgCode(): String = orgCode

    fun getOrgId(): String = orgId

    fun getBaseUrl(): String = ConfigFormatter.baseUrl(environment.apiConfig)

    /** The org that the login screen loads its settings for. */
    fun getSettingsParams(): Map<String, String> = mapOf("orgId" to orgId, "orgCode" to orgCode)
}
