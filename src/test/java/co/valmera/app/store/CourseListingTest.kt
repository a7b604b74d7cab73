/*
 * Tests the store's browse path and a course page's share button against the test server, signed
 * in as user 202. Helpers insert categories under organisation 101 and place courses in them
 * through tabCategoryId. Each screen is built from the intent the previous screen started. The
 * share helper first lets a student home store the organisation's settings with isWebStoreEnabled
 * set, then opens a course page and returns what its share button started.
 */
package co.valmera.app.store

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity
import co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A student goes from a store category to its courses, searches them, opens one and buys it (the payment stays unpaid). */
@RunWith(RobolectricTestRunner::class)
class CourseListingTest : StoreTestSupport() {

    @Before
    fun setUp() {
        startServer()
        signIn(202)
    }

    /**
     * parentId is written only when given, so null makes a top-level category; the helper returns
     * the new row's id.
     */
    private fun category(name: String, parentId: Long?): Long = server.store.insert("storeCategories", JsonObject().apply {
        addProperty("orgId", 101)
        addProperty("name", name)
        parentId?.let { addProperty("parentId", it) }
    }).get("id").asLong

    /**
     * Sets the course's tabCategoryId, the field that places it in a category's listing.
     */
    private fun inCategory(courseId: Long, categoryId: Long) =
        server.store.update("storeCourses", courseId, JsonObject().apply { addProperty("tabCategoryId", categoryId) })

    /**
     * Returns the names of the rows rv_courses holds now, in display order.
     */
    private fun CourseListingActivity.names(): List<String> =
        findViewById<RecyclerView>(R.id.rv_courses).rows().map { it.findViewById<TextView>(R.id.tv_course_name).text.toString() }

    @Test
    fun studentFindsACourseFromItsCategoryAndReachesAnUnpaidPayment() {
        val exams = category("Exams", null)
        val science = category("Science", exams)
        // Physics and Chemistry sit in Science under Exams, while Music is in no category and must
        // not be listed.
        inCategory(course("Physics", 999f, discount = 100f), science)
        inCategory(course("Chemistry", 599f), science)
        course("Music", 299f)

        val categories = Robolectric.buildActivity(CategoryListingActivity::class.java,
            CategoryListingActivity.newIntent(app, exams.toInt(), "home_banner")).setup().get()
        val categoryList = categories.findViewById<RecyclerView>(R.id.rv_categories)
        // The category list loads after start-up, so a row is clicked only once the list has any.
        waitFor { (categoryList.adapter?.itemCount ?: 0) > 0 }
        categoryList.rows()[0].performClick()
        val listing = Robolectric.buildActivity(CourseListingActivity::class.java, shadowOf(categories).nextStartedActivity).setup().get()
        waitFor { listing.names().size == 2 }
        // The names are sorted because the test checks only which courses are listed, not their
        // order.
        assertEquals(listOf("Chemistry", "Physics"), listing.names().sorted())

        listing.findViewById<EditText>(R.id.et_search).setText("phys")
        // The lower-case "phys" must still match Physics, leaving one row.
        waitFor { listing.names() == listOf("Physics") }
        assertEquals(listOf("Physics"), listing.names())
        listing.findViewById<RecyclerView>(R.id.rv_courses).rows()[0].performClick()

        val course = Robolectric.buildActivity(CourseDetailActivity::class.java, shadowOf(listing).nextStartedActivity).setup().get()
        val buy = course.findViewById<Button>(R.id.btn_buy_now)
        // A click listener on Buy now marks the course as loaded.
        waitFor { buy.hasOnClickListeners() }
        assertEquals("Physics", course.findViewById<TextView>(R.id.tv_course_name).text.toString())
        buy.performClick()
        val pay = shadowOf(course).nextStartedActivityForResult.intent
        assertEquals(CommonOnlinePayActivity::class.java.name, pay.component!!.className)
        // 999 less the 100 discount is 899, sent in hundredths as 89900.
        assertEquals(89900L, pay.getLongExtra("PARAM_AMOUNT", 0))
        val payScreen = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, pay).setup().get()
        assertEquals(app.getString(R.string.try_again), payScreen.findViewById<Button>(R.id.btn_pay).text.toString())
        // The pay screen offers try_again, and no purchase is stored.
        assertTrue(server.store.find("storePurchases", null).isEmpty())
    }

    /** The course page's share, after the home has kept the organisation's settings. */
    private fun share(webStore: Int): Intent? {
        orgSetting("isWebStoreEnabled", webStore)
        Robolectric.buildActivity(StudentHomeActivity::class.java).setup()
        // Waits until the stored organisation JSON holds the flag with this value, so the course
        // page reads the new setting.
        waitFor { app.dataManager.getOrganizationDetailsJson()?.contains("\"isWebStoreEnabled\":$webStore") == true }
        // Each call makes a new course, and its id appears in its share URL.
        val id = course("Physics", 999f)
        server.store.update("storeCourses", id, JsonObject().apply { addProperty("shareUrl", "https://valmera.test/courses/$id") })
        val page = Robolectric.buildActivity(CourseDetailActivity::class.java, Intent(app, CourseDetailActivity::class.java)
            .putExtra("PARAM_COURSE_ID", id.toInt())).setup().get()
        waitFor { page.findViewById<View>(R.id.btn_share).hasOnClickListeners() }
        // The queue is cleared so that it holds only what the share click starts, and null then
        // means the click started nothing.
        shadowOf(app).clearNextStartedActivities()
        page.findViewById<View>(R.id.btn_share).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aCourseIsSharedOnlyWhileTheOrganisationsWebStoreIsOn() {
        assertEquals(null, share(0))
        // The share comes wrapped in a chooser whose EXTRA_INTENT carries the shareUrl as text.
        // startsWith is used because each call made a course with a different id.
        val sent = share(1)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://valmera.test/courses/"))
    }
}
