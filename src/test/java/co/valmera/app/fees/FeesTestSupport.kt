package co.valmera.app.fees

import android.os.Looper
import co.valmera.app.ValmeraApplication
import co.valmera.app.utils.AppConstants
import co.valmera.stub.StubServer
import com.google.gson.JsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs the seeded tutor (201) in against a stub server on the config's port. */
open class FeesTestSupport {

    val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication
    lateinit var server: StubServer

    fun startSignedIn() {
        server = StubServer.start(8089)
        ValmeraApplication.apiRetryCount = 0
        val tokens = server.issueTokens(201)
        app.dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
        app.dataManager.setAccessToken(tokens.get("token").asString)
        app.dataManager.setRefreshToken(tokens.get("refreshToken").asString)
        app.dataManager.setUserId(201)
        app.dataManager.setUserType(AppConstants.UserRole.TUTOR.value)
    }

    /** Runs the main looper until [condition] holds or 5 s have passed. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A structure of tutor 201 as the structure screens would have saved it. */
    fun storeStructure(name: String, amounts: List<Int>, taxType: Int = 0): JsonObject {
        val structure = JsonObject().apply {
            addProperty("tutorId", 201)
            addProperty("name", name)
            addProperty("amount", amounts.sum())
            addProperty("taxType", taxType)
            addProperty("autoStructure", 1)
            addProperty("ezEMIAllowed", 0)
            add("instalments", com.google.gson.JsonArray().apply {
                amounts.forEachIndexed { i, a ->
                    add(JsonObject().apply {
                        addProperty("amount", a)
                        addProperty("trigger", "NUMBER_OF_MONTHS_AFTER_DOJ")
                        addProperty("triggerValue", i)
                    })
                }
            })
        }
        return server.store.insert("feeStructures", structure)
    }
}
