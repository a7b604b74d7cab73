package co.valmera.app.classes

import co.valmera.app.TestSupport
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import com.google.gson.JsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Tutor 201 signed in against the stub server, with a batch "Maths 7" of his and its subjects in the store. */
open class ClassesTestSupport : TestSupport() {

    var batchId = 0
    var algebra = 0
    var geometry = 0

    fun startWithBatch() {
        startServer()
        signIn(201)
        setPremium(201, 1)
        batchId = batch("MATHS7", "Maths 7").get("id").asInt
        algebra = subject("Algebra")
        geometry = subject("Geometry")
    }

    private fun subject(name: String) = server.store.insert("subjects", JsonObject().apply {
        addProperty("batchId", batchId)
        addProperty("name", name)
    }).get("id").asInt

    fun classes() = server.store.find("classes") { it.get("batchId").asInt == batchId }

    /** Sets the open time picker to hour:minute and presses OK. */
    fun pickTime(hour: Int, minute: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
