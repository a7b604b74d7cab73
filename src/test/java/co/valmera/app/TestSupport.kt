package co.valmera.app

import android.os.Looper
import co.valmera.app.utils.AppConstants
import co.valmera.stub.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The one test helper: the stub server on the config's port (-Dstub.port, default 8089), a seeded account signed in
 * (201 tutor, 202 student, 203 parent), and waiting on the main looper until the server has answered.
 */
open class TestSupport {

    val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication
    lateinit var server: StubServer

    fun startServer() {
        ValmeraApplication.apiRetryCount = 0
        repeat(60) {
            try {
                server = StubServer.start(PORT)
                return
            } catch (e: java.net.BindException) {
                Thread.sleep(500)
            }
        }
        server = StubServer.start(PORT)
    }

    fun signIn(userId: Long, role: AppConstants.UserRole = seededRole(userId)) {
        val tokens = server.issueTokens(userId)
        app.dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
        app.dataManager.setAccessToken(tokens.get("token").asString)
        app.dataManager.setRefreshToken(tokens.get("refreshToken").asString)
        app.dataManager.setUserId(userId.toInt())
        app.dataManager.setUserType(role.value)
    }

    private fun seededRole(userId: Long) = when (userId) {
        202L -> AppConstants.UserRole.STUDENT
        203L -> AppConstants.UserRole.PARENT
        else -> AppConstants.UserRole.TUTOR
    }

    fun stopServer() {
        if (this::server.isInitialized) server.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds or 5 s have passed. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    companion object {
        @JvmField
        val PORT: Int = Integer.getInteger("stub.port", 8089)
    }

    /** Sets one of the organisation's settings (a number, text or object), as its admin does. */
    fun orgSetting(name: String, value: Any) {
        val settings = server.store.get("organisations", 101).getAsJsonObject("settings").deepCopy()
        settings.add(name, com.google.gson.Gson().toJsonTree(value))
        server.store.update("organisations", 101, com.google.gson.JsonObject().apply { add("settings", settings) })
    }
}
