package co.valmera.app.common

import android.os.Looper
import co.valmera.app.ValmeraApplication
import co.valmera.app.utils.AppConstants
import co.valmera.stub.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stub server on the app's port, sign-in by token, and waiting for the main looper. */
open class CommonTestSupport {

    val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication
    var server: StubServer? = null

    fun startServer() {
        server = StubServer.start(8089)
        ValmeraApplication.apiRetryCount = 0
    }

    fun signIn(userId: Long) {
        val tokens = server!!.issueTokens(userId)
        app.dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
        app.dataManager.setAccessToken(tokens.get("token").asString)
        app.dataManager.setRefreshToken(tokens.get("refreshToken").asString)
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
