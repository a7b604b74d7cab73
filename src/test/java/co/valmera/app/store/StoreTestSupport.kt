package co.valmera.app.store

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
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

    /** A second student of the organisation, as the tutor's add-student screens make one. */
    fun student(name: String, mobile: String): Long = server.store.insert("users", JsonObject().apply {
        addProperty("orgId", 101)
        addProperty("role", "STUDENT")
        addProperty("name", name)
        addProperty("mobile", mobile)
        add("batchIds", JsonArray())
    }).get("id").asLong

    /** The rows a list shows once laid out. */
    fun RecyclerView.rows(): List<View> {
        measure(0, 0)
        layout(0, 0, 1000, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** The signed-in student buys the course on its page; the gateway (paid, as only tests set it) captures the payment. */
    fun buy(courseId: Long) {
        val page = Robolectric.buildActivity(CourseDetailActivity::class.java,
            Intent(app, CourseDetailActivity::class.java).putExtra("PARAM_COURSE_ID", courseId.toInt())).setup().get()
        waitFor { page.findViewById<View>(R.id.layout_buy_now).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.btn_buy_now).performClick()
        val checkout = shadowOf(page).nextStartedActivityForResult.intent
        payOnline()
        val paid = shadowOf(Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()).resultIntent
        payNothing()
        shadowOf(page).receiveResult(checkout, Activity.RESULT_OK, paid)
        waitFor { server.store.find("storePurchases") { it.get("courseId").asLong == courseId }.isNotEmpty() }
        shadowOf(app).clearNextStartedActivities()
    }
}
