/*
 * Runs a full class-test flow under Robolectric, from the tutor assigning and marking a test to
 * the student's result, leaderboard, coins and reports screens. Each screen is built by hand from
 * the intent the previous screen started, and waitFor polls until asynchronous loads have landed.
 * Assertions check both what the screens show and what the test server's store holds.
 * assignAndMark leaves account 201 signed in, so each test signs in as 202 again before it looks
 * at the student's side. setUp puts Anu Das in the batch next to the enrolled account, so each
 * marked test has two results.
 */
package co.valmera.app.tests

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.assignClassTest
import co.valmera.app.batches.BatchesTestSupport
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.databinding.ItemEditMarksBinding
import co.valmera.app.ui.common.creditmanagement.CreditManagementActivity
import co.valmera.app.ui.common.creditmanagement.SmsRechargeBottomSheet
import co.valmera.app.ui.common.dynamicscreen.DynamicScreenActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardActivity
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity
import co.valmera.app.ui.tutor.testdetails.editmarks.EditTestMarksFragment
import co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment
import co.valmera.app.utils.DeeplinkNavigator
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClassTestResultsTest : BatchesTestSupport() {

    @Before
    fun setUp() {
        startWithBatch()
        enrol(batchId)
        // With two students the leaderboard has exactly two rows, and each marked test makes one
        // coin entry per student.
        student("Anu Das", "9000000077", batchId)
    }

    /** The tutor assigns a class test from the batch's tests tab, then opens it there and uploads the marks (students by name). */
    private fun assignAndMark(name: String, vararg marks: String) {
        signIn(201)
        val screen = openBatch()
        val tests = screen.page<BatchDetailsTestsFragment>("TESTS")
        val list = tests.requireView().findViewById<RecyclerView>(R.id.rv_tests)
        val create = tests.requireView().findViewById<View>(R.id.btn_create_test)
        val add = tests.requireView().findViewById<View>(R.id.btn_add_test)
        // Waits for the batch to load and for one of the two create buttons to show; the next line
        // clicks whichever one is visible.
        waitFor { screen.getBatch() != null && (create.isShown || add.isShown) }
        (if (create.isShown) create else add).performClick()
        // This request intent is kept because receiveResult matches it against the pending start
        // to find the request code, so the form's result reaches the batch screen.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        val form = Robolectric.buildActivity(CreateTestActivity::class.java, request).setup().get()
        // The test is assigned out of 50, the same maximum typed into the marks sheet below.
        assignClassTest(form, name, "50")
        shadowOf(screen).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        // The new test is in the list once the adapter holds as many rows as the store has tests:
        // 1 after the first call, 2 after the second.
        waitFor { list.adapter?.itemCount == server.store.find("tests") { true }.size }
        list.row(0).performClick()
        val results = Robolectric.buildActivity(TestPerformanceActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent)
            .setup().get().also { waitFor { it.batchStats != null } }
        // The !! fails here if the marks sheet is not showing when the results screen opens.
        val sheet = results.supportFragmentManager.findFragmentByTag(EditTestMarksFragment.TAG)!!.requireView()
        sheet.findViewById<EditText>(R.id.et_max_marks).setText("50")
        val rows = sheet.findViewById<LinearLayout>(R.id.ll_students)
        // Mark i goes into student row i, so with rows in name order the first mark is Anu Das's
        // and the second Ravi Kumar's.
        marks.forEachIndexed { i, m -> ItemEditMarksBinding.bind(rows.getChildAt(i)).etMarks.setText(m) }
        sheet.findViewById<View>(R.id.btn_save).performClick()
        // The stats page is found only after the save has gone through.
        waitFor { results.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) != null }
    }

    @Test
    fun aStudentSeesWhoSetTheTestAndTheBatchLeaderboard() {
        // Anu Das gets 45 and Ravi Kumar 30 out of 50, so the signed-in student 202 ranks second.
        assignAndMark("Acids", "45", "30")
        signIn(202)
        val result = studentsOnlyTestResult()
        val header = result.findViewById<View>(R.id.layout_test_header)
        assertEquals("Acids", header.findViewById<TextView>(R.id.tv_test_name).text.toString())
        assertEquals(result.getString(R.string.by_person, "Asha Rao"), header.findViewById<TextView>(R.id.tv_tutor_name).text.toString())
        val first = result.findViewById<View>(R.id.layout_first_attempt)
        // The rank fills in asynchronously, and empty text means it has not loaded yet.
        waitFor { first.findViewById<TextView>(R.id.tv_rank).text.isNotEmpty() }
        assertEquals("2", first.findViewById<TextView>(R.id.tv_rank).text.toString())

        first.findViewById<View>(R.id.btn_action).performClick()
        val board = Robolectric.buildActivity(LeaderBoardActivity::class.java, shadowOf(result).nextStartedActivity).setup().get()
        val rows = board.findViewById<RecyclerView>(R.id.rv_leaderboard)
        waitFor { rows.adapter?.itemCount == 2 }
        // Each row reads as rank then name: 45 beats 30, so Anu Das is 1 and Ravi Kumar 2.
        assertEquals(listOf("1 Anu Das", "2 Ravi Kumar"), (0 until 2).map {
            rows.row(it).findViewById<TextView>(R.id.tv_rank).text.toString() + " " + rows.row(it).findViewById<TextView>(R.id.tv_name).text
        })
    }

    @Test
    fun eachMarkedTestEarnsTheStudentTheOrganisationsCoins() {
        // Under this organisation rule, each completed test is worth 60 coins.
        orgSetting("coinRules", listOf(mapOf("action" to "Complete a test", "coins" to 60)))
        assignAndMark("Acids", "45", "30")
        assignAndMark("Bases", "20", "40")
        signIn(202)
        // As the drawer's Coins row opens it.
        val coins = Robolectric.buildActivity(CreditManagementActivity::class.java,
            DeeplinkNavigator.resolveIntent(app, DeeplinkModel().apply { screen = "SCREEN_CREDITS" })).setup().get()
        val history = coins.findViewById<RecyclerView>(R.id.rv_credit_history)
        // There are two history rows for the signed-in student, one per marked test.
        waitFor { history.adapter!!.itemCount == 2 }
        // 2 tests × 60 coins = 120.
        assertEquals("120", coins.findViewById<TextView>(R.id.tv_coins).text.toString())
        assertEquals("Complete a test: 60 coins", history.row(0).findViewById<TextView>(android.R.id.text1).text.toString())
        // One entry for each test each of the two students completed.
        assertEquals(4, server.store.find("coins", null).size)
        // Past the minimum, he redeems them.
        coins.findViewById<View>(R.id.button_help).performClick()
        idle()
        (coins.supportFragmentManager.findFragmentByTag("SmsRechargeBottomSheet") as SmsRechargeBottomSheet).apply { input.setText("100"); redeem.performClick() }
        waitFor { server.store.find("coins", null).size == 5 }
        // After the four earnings, the redemption is stored as a negative entry of the amount.
        assertEquals(-100, server.store.find("coins", null).last().get("coins").asInt)
    }

    @Test
    fun aStudentsReportsShowTheirTestsOnOpening() {
        signIn(202)
        val empty = Robolectric.buildActivity(DynamicScreenActivity::class.java,
            Intent(app, DynamicScreenActivity::class.java).putExtra("EXTRA_PARAM_ONE", "SCREEN_REPORTS")).setup().get()
        // Opened before any test exists, the reports dashboard shows its no-data view.
        val none = empty.supportFragmentManager.fragments.filterIsInstance<StudentDashboardFragment>().single().binding.noDataView
        waitFor { none.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, none.visibility)
        assignAndMark("Acids", "45", "30")
        assignAndMark("Bases", "20", "40")
        // Signs back in as the student, because assignAndMark left 201 signed in.
        signIn(202)
        val reports = Robolectric.buildActivity(DynamicScreenActivity::class.java,
            Intent(app, DynamicScreenActivity::class.java).putExtra("EXTRA_PARAM_ONE", "SCREEN_REPORTS")).setup().get()
        val dashboard = reports.supportFragmentManager.fragments.filterIsInstance<StudentDashboardFragment>().single()
        waitFor { dashboard.binding.rvTests.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, dashboard.binding.noDataView.visibility)
        assertEquals("2", dashboard.binding.tvTotalTests.text.toString())
        assertEquals("Maths 7", dashboard.binding.tvBatchName.text.toString())
        // Both lists are sorted before they are compared, so the check holds whatever order the
        // dashboard lists the tests in.
        assertEquals(listOf("Bases", "Acids").sorted(), (0 until 2).map {
            dashboard.binding.rvTests.row(it).findViewById<TextView>(R.id.tv_test_name).text.toString() }.sorted())
    }
}
