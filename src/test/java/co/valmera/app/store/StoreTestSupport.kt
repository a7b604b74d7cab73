package co.valmera.app.store

import android.view.View
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.config.ConfigProvider
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URL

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

    /** One of a course's contents, as its admin adds it: a video (type 2) or document (3) at [url], previewed [sample] seconds (0: none). */
    fun storeContent(courseId: Long, name: String, url: String, type: Int = 2, sample: Int = 0, encrypted: Boolean = false) =
        server.store.insert("storeContents", JsonObject().apply {
            addProperty("courseId", courseId); addProperty("name", name); addProperty("url", url); addProperty("type", type)
            addProperty("isSamplingEnabled", if (sample > 0) 1 else 0); addProperty("samplingDuration", sample); addProperty("isEncrypted", if (encrypted) 1 else 0)
        })

    /**
     * What the [button] ("preview" or "download") of the content [name] on the batch [code]'s store page hands the app's
     * bridge, as the page offers it once its script has asked the server, with the app's token, whether the course is bought
     * (previews while not, downloads once it is): the content and, for a download, whether it is encrypted; null without that button.
     */
    fun pageCall(code: String, name: String, button: String): Pair<String, Boolean>? {
        val page = URL("${ConfigProvider.getBaseUrl()}pages/store/batches/$code").readText()
        val course = URL(URL(ConfigProvider.getBaseUrl()), Regex("fetch\\('([^']*)'").find(page)!!.groupValues[1]).openConnection()
            .apply { setRequestProperty("Authorization", app.dataManager.getAccessToken()) }.getInputStream().reader().readText()
        val bought = JsonParser.parseString(course).asJsonObject.getAsJsonObject("data").get("isPurchased").asInt == 1
        if (button == if (bought) "preview" else "download") return null
        val item = Regex("<li data-name=\"${Regex.escape(name)}\">(.*?)</li>").find(page)!!.groupValues[1]
        val call = Regex("<button class=\"$button\" data-content=\"([^\"]*)\" onclick=\"mobile\\.\\w+\\(this\\.dataset\\.content(, (true|false))?\\)\"").find(item) ?: return null
        val content = call.groupValues[1].replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        return content to (call.groupValues[3] == "true")
    }

    /** Buy now on the course's page, through the payment screen; the screen's answer goes back to the course. */
    fun buy(course: CourseDetailActivity): CommonOnlinePayActivity {
        course.findViewById<View>(R.id.btn_buy_now).performClick()
        val request = shadowOf(course).nextStartedActivityForResult
        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, request.intent).setup().get()
        if (pay.isFinishing) shadowOf(course).receiveResult(request.intent, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        return pay
    }
}
