package co.valmera.app.store

import android.view.View
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The store's courses and batches are made in the organisation's admin, not in the app: the tests store them. */
open class StoreTestSupport : TestSupport() {

    fun course(name: String, price: Float, discount: Float = 0f, lifetime: Int = 1, vararg categoryIds: Long): Long =
        server.store.insert("storeCourses", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("name", name)
            addProperty("description", "About $name")
            addProperty("price", price)
            addProperty("discount", discount)
            addProperty("lifetime", lifetime)
            addProperty("expiryDateValue", 6)
            addProperty("expiryDateType", 2)
            add("categoryIds", JsonArray().apply { categoryIds.forEach { add(it) } })
            addProperty("tncUrl", "https://valmera.test/terms")
        }).get("id").asLong

    fun batch(courseId: Long, code: String, name: String) = server.store.insert("storeBatches", JsonObject().apply {
        addProperty("courseId", courseId)
        addProperty("batchCode", code)
        addProperty("name", name)
    })

    /** Buy now on the course's page, through the payment screen; the screen's answer goes back to the course. */
    fun buy(course: CourseDetailActivity): CommonOnlinePayActivity {
        course.findViewById<View>(R.id.btn_buy_now).performClick()
        val request = shadowOf(course).nextStartedActivityForResult
        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        if (pay.isFinishing) shadowOf(course).receiveResult(request.intent, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        return pay
    }
}
