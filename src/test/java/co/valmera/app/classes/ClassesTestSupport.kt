package co.valmera.app.classes

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import co.valmera.app.ValmeraApplication
import co.valmera.app.utils.AppConstants
import co.valmera.stub.StubServer
import com.google.gson.JsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Tutor 201 signed in against the stub server, with a batch "Maths 7" of his and its subjects in the store. */
open class ClassesTestSupport {

    val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication
    lateinit var server: StubServer
    var batchId = 0
    var algebra = 0
    var geometry = 0

    fun startWithBatch() {
        server = StubServer.start(8089)
        ValmeraApplication.apiRetryCount = 0
        val tokens = server.issueTokens(201)
        app.dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
        app.dataManager.setAccessToken(tokens.get("token").asString)
        app.dataManager.setRefreshToken(tokens.get("refreshToken").asString)
        app.dataManager.setUserId(201)
        app.dataManager.setUserType(AppConstants.UserRole.TUTOR.value)
        batchId = server.store.insert("batches", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("batchCode", "MATHS7")
            addProperty("name", "Maths 7")
            addProperty("ownerId", 201)
        }).get("id").asInt
        algebra = subject("Algebra")
        geometry = subject("Geometry")
    }

    private fun subject(name: String) = server.store.insert("subjects", JsonObject().apply {
        addProperty("batchId", batchId)
        addProperty("name", name)
    }).get("id").asInt

    fun classes() = server.store.find("classes") { it.get("batchId").asInt == batchId }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sets the open time picker to hour:minute and presses OK. */
    fun pickTime(hour: Int, minute: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
