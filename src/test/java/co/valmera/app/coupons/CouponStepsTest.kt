/*
 * Drives the last coupon-creation screens with Robolectric and checks what the server store holds
 * afterwards. setUp must run first: it starts the server, signs in and seeds two courses, which
 * the course screen lists. Each test serialises a CouponCreateModel with bundle and passes it as
 * PARAM_COUPON_BUNDLE along with a PARAM_COUPON_TYPE. open builds a screen and waits until its
 * rows load, and tick clicks a row's checkbox. The tests then assert on toasts, the activities
 * started next and the record that coupon finds by code.
 */
package co.valmera.app.coupons

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.TestSupport
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.utils.DeeplinkNavigator
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The last create steps of a coupon against the stub server: courses, students, the save, and the coupon's history. */
@RunWith(RobolectricTestRunner::class)
class CouponStepsTest : TestSupport() {

    @Before
    fun setUp() {
        // The server is started before anything touches server.store or signs in.
        startServer()
        signIn(201)
        // Algebra is inserted before Physics. The first test ticks row 1 and expects the stored
        // courseIds to hold the Physics id, so it relies on the rows following this insert order.
        for (name in listOf("Algebra", "Physics")) server.store.insert("storeCourses", JsonObject().apply {
            addProperty("orgId", 101)
            addProperty("name", name)
        })
    }

    /** The coupon as the two first steps hand it on. */
    private fun bundle(code: String, discountType: String = "FLAT", amount: Float = 100f) = Gson().toJson(CouponCreateModel().apply {
        // Only code, discount type and amount vary between tests; every other field is fixed here.
        name = "Diwali offer"
        this.code = code
        // The private-coupon test turns this into PRIVATE by replacing the JSON text "PUBLIC".
        // That works only while no other field serialises to exactly that quoted string.
        couponType = "PUBLIC"
        // The history test edits the coupon by replacing the text "totalLimit":1000 in Gson's
        // compact output. Changing this value breaks that replace without any error, and the edit
        // assertion then fails.
        totalLimit = 1000
        userLimit = 1
        setDiscountType(discountType)
        setCreditMode("DISCOUNT")
        setAmount(amount)
        setMaxAmount(-1f)
        // The start is the current time in epoch milliseconds, written as a string.
        setStartDateTime(System.currentTimeMillis().toString())
        setEndDateTime("-1")
        setMinimumCartValueAllowed(1f)
        setActive(true)
    })

    /**
     * setClass changes the given intent and returns it, so a reused intent gets its class set
     * again. The wait on rowsAdapter lets callers read and tick rows straight after open returns.
     */
    private fun <T : CouponRowsActivity> open(type: Class<T>, intent: Intent): T {
        val screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()
        waitFor { screen.rowsAdapter.itemCount > 0 }
        return screen
    }

    /** Ticks the row and answers its title. */
    private fun tick(screen: CouponRowsActivity, position: Int): String {
        // The title is read after the click, from the same row view.
        val row = screen.binding.recyclerView.row(position)
        row.findViewById<CheckBox>(R.id.checkbox).performClick()
        return row.findViewById<TextView>(R.id.tv_title).text.toString()
    }

    /**
     * Returns null when no coupon has that code; the first test asserts null before any save.
     */
    private fun coupon(code: String) = server.store.findOne("coupons") { it.get("code").asString == code }

    @Test
    fun publicCouponForSpecificCoursesIsSavedAndTheDrawersCouponsEntryListsIt() {
        // With the specific-courses type, the screen lists both seeded courses.
        val screen = open(CouponCourseDetails::class.java, Intent().putExtra("PARAM_COUPON_BUNDLE", bundle("FLAT100"))
            .putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_SPECIFIC_COURSES"))
        assertEquals(2, screen.rowsAdapter.itemCount)
        // Next with no course ticked must show the toast and store nothing.
        screen.binding.nextButton.performClick()
        assertEquals(screen.getString(R.string.select_at_least_one_course), ShadowToast.getTextOfLatestToast())
        assertNull(coupon("FLAT100"))

        // Row 1 is Physics, the second course inserted in setUp.
        tick(screen, 1)
        screen.binding.nextButton.performClick()
        // Saving finishes the screen and starts the listing, whose class name is
        // CouponRowsActivity.COUPON_LISTING.
        waitFor { screen.isFinishing }
        val stored = coupon("FLAT100")!!
        assertEquals(server.store.findOne("storeCourses") { it.get("name").asString == "Physics" }.get("id"), stored.getAsJsonArray("courseIds")[0])
        assertEquals("PUBLIC", stored.get("couponType").asString)
        assertEquals(CouponRowsActivity.COUPON_LISTING, shadowOf(screen).nextStartedActivity.component!!.className)
        // The drawer's Coupons entry lists it.
        val intent = DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { this.screen = "SCREEN_COUPONS" })!!
        // The drawer's SCREEN_COUPONS deeplink resolves to the same listing class the save opened.
        assertEquals(CouponRowsActivity.COUPON_LISTING, intent.component!!.className)
        // A fresh listing built from the deeplink intent shows exactly one row, since only FLAT100
        // is stored.
        val list = Robolectric.buildActivity(CouponListing::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun privateCouponGoesOnToItsStudentsAndKeepsTheCodeUnique() {
        // The PERCENTAGE discount of 20 and the PRIVATE type both travel inside the bundle.
        val bundle = bundle("SAVE20", "PERCENTAGE", 20f).replace("\"PUBLIC\"", "\"PRIVATE\"")
        val courses = open(CouponCourseDetails::class.java, Intent().putExtra("PARAM_COUPON_BUNDLE", bundle)
            .putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_ALL_COURSES"))
        // With PRIVATE_STUDENT_ALL_COURSES, Next with no course ticked is accepted. It starts
        // CouponStudentSelection instead of saving.
        courses.binding.nextButton.performClick()
        val next = shadowOf(courses).nextStartedActivity
        assertEquals(CouponStudentSelection::class.java.name, next.component!!.className)

        // The started intent keeps the bundle extras, so the student screen receives the same
        // coupon.
        val students = open(CouponStudentSelection::class.java, next)
        // The first student row is expected to be Ravi Kumar, stored below as student id 202.
        assertEquals("Ravi Kumar", tick(students, 0))
        students.binding.nextButton.performClick()
        waitFor { students.isFinishing }
        val stored = coupon("SAVE20")!!
        assertEquals(202, stored.getAsJsonArray("studentIds")[0].asInt)
        assertEquals("PRIVATE", stored.get("couponType").asString)

        // The same code a second time is refused, and the first coupon stays as it was.
        val again = open(CouponStudentSelection::class.java, next)
        // Reusing next sends the same bundle, and so the same code SAVE20, a second time.
        tick(again, 0)
        // Clearing toasts first means the wait below only ends on a toast raised by this click.
        ShadowToast.reset()
        again.binding.nextButton.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Code already used", ShadowToast.getTextOfLatestToast())
        assertFalse(again.isFinishing)
        // Still exactly one coupon is stored, so the refused save added nothing.
        assertEquals(1, server.store.find("coupons", null).size)
    }

    @Test
    fun historyShowsTheCouponsChanges() {
        // The first pass creates HIST01. The all-courses type needs no tick before Next saves.
        open(CouponCourseDetails::class.java, Intent().putExtra("PARAM_COUPON_BUNDLE", bundle("HIST01"))
            .putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_ALL_COURSES")).apply {
            binding.nextButton.performClick()
            waitFor { isFinishing }
        }
        // An edit that sends the whole coupon again with a new limit, as the edit steps do.
        val edited = bundle("HIST01").replace("\"totalLimit\":1000", "\"totalLimit\":50")
        // With PARAM_EDIT_COUPON set, Next stores the change on HIST01, and the assertion below
        // expects totalLimit 50 there.
        open(CouponCourseDetails::class.java, Intent().putExtra("PARAM_COUPON_BUNDLE", edited).putExtra("PARAM_EDIT_COUPON", true)
            .putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_ALL_COURSES")).apply {
            binding.nextButton.performClick()
            waitFor { isFinishing }
        }
        assertEquals(50, coupon("HIST01")!!.get("totalLimit").asInt)

        val history = open(CouponHistory::class.java, Intent().putExtra("PARAM_COUPON_CODE", "HIST01"))
        // Two history rows are expected, one from the create and one from the edit.
        assertEquals(2, history.rowsAdapter.itemCount)
    }

    @Test
    fun detailsChangeTheUsageLimitAndMakeTheCouponInactive() {
        val steps = open(CouponCourseDetails::class.java, Intent().putExtra("PARAM_COUPON_BUNDLE", bundle("FLAT100"))
            .putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_SPECIFIC_COURSES"))
        // Row 0 is Algebra, so the coupon is saved with that course.
        tick(steps, 0)
        steps.binding.nextButton.performClick()
        // The test waits on the store rather than on isFinishing, because the details screen below
        // reads the coupon from it.
        waitFor { coupon("FLAT100") != null }
        val details = Robolectric.buildActivity(CouponDetails::class.java, Intent().putExtra("PARAM_COUPON_CODE", "FLAT100")
            .putExtra("PARAM_IS_EDITABLE", true)).setup().get()
        // Waiting for the usage-limit text means the details have loaded before any row is tapped.
        waitFor { details.findViewById<TextView>(R.id.tvUsageLimit).text.isNotEmpty() }
        details.findViewById<View>(R.id.couponUsageLimit).performClick()
        // Tapping the usage-limit row opens a dialog, and getLatestDialog picks it up.
        val sheet = ShadowDialog.getLatestDialog()
        // A limit that is not a whole number is refused before anything is sent.
        sheet.findViewById<EditText>(R.id.value).setText("2.5")
        sheet.findViewById<View>(R.id.tvSave).performClick()
        assertEquals(details.getString(R.string.enter_whole_number), ShadowToast.getTextOfLatestToast())
        // A whole number passes the check, and the test waits until the stored totalLimit reads
        // 500.
        sheet.findViewById<EditText>(R.id.value).setText("500")
        sheet.findViewById<View>(R.id.tvSave).performClick()
        waitFor { coupon("FLAT100")!!.get("totalLimit").asInt == 500 }
        assertEquals(500, coupon("FLAT100")!!.get("totalLimit").asInt)
        // A minimum order that is no number, such as a lone decimal point, is refused.
        details.findViewById<View>(R.id.llMinimumOrderValue).performClick()
        // The lone decimal point is refused with the enter_amount toast.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.value).setText(".")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSave).performClick()
        assertEquals(details.getString(R.string.enter_amount), ShadowToast.getTextOfLatestToast())

        // The make-inactive row is waited on until shown. Tapping it opens an AlertDialog whose
        // positive button confirms.
        waitFor { details.findViewById<View>(R.id.llMakeInactive).isShown }
        details.findViewById<View>(R.id.llMakeInactive).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming sets the stored coupon's active flag to false.
        waitFor { !coupon("FLAT100")!!.get("active").asBoolean }
        assertFalse(coupon("FLAT100")!!.get("active").asBoolean)
    }
}
