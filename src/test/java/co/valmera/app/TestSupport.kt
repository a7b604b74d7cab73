package co.valmera.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.DownloadManager
import android.content.Context
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.LoginViewModel
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.createtest.CreateTestActivity
import co.valmera.app.ui.tutor.enquiry.create.AssignLeadActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import co.valmera.sdk.payment.PaymentGateway
import co.valmera.stub.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.net.BindException
import java.net.URL
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The one test helper: the stub server on the config's port (-Dstub.port, default 8089), a seeded account signed in
 * (201 tutor, 202 student, 203 parent), and waiting on the main looper until the server has answered.
 */
open class TestSupport {

    val app get() = RuntimeEnvironment.getApplication() as ValmeraApplication
    lateinit var server: StubServer

    fun startServer() {
        ValmeraApplication.apiRetryCount = 0
        repeat(60) {
            try {
                server = StubServer.start(PORT)
                return
            } catch (e: BindException) {
                Thread.sleep(500)
            }
        }
        server = StubServer.start(PORT)
    }

    fun signIn(userId: Long, role: AppConstants.UserRole = seededRole(userId)) {
        val tokens = server.issueTokens(userId)
        app.dataManager.setLoginMode(AppConstants.LoginMode.MODE_LOGGED_IN)
        app.dataManager.setAccessToken(tokens.get("token").asString)
        app.dataManager.setRefreshToken(tokens.get("refreshToken").asString)
        app.dataManager.setUserId(userId.toInt())
        app.dataManager.setUserType(role.value)
        app.dataManager.setUserName(server.store.get("users", userId).get("name").asString)
        app.dataManager.setUserMobile(server.store.get("users", userId).get("mobile")?.asString)
    }

    private fun seededRole(userId: Long) = when (userId) {
        202L -> AppConstants.UserRole.STUDENT
        203L -> AppConstants.UserRole.PARENT
        else -> AppConstants.UserRole.TUTOR
    }

    fun stopServer() {
        if (this::server.isInitialized) server.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Ends what a test leaves behind, as the system would at its close: the stub server stops, its screens are paused,
     * stopped and destroyed (so they unregister and stop their work), and the background work still running (pollers) is cancelled.
     */
    @After
    fun endScreens() {
        stopServer()
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        for (stage in listOf(Stage.RESUMED, Stage.PAUSED, Stage.STOPPED, Stage.CREATED, Stage.STARTED, Stage.RESTARTED)) {
            for (screen in monitor.getActivitiesInStage(stage).toList()) {
                if (stage == Stage.RESUMED) instrumentation.callActivityOnPause(screen)
                if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED || stage == Stage.RESTARTED) instrumentation.callActivityOnStop(screen)
                instrumentation.callActivityOnDestroy(screen)
            }
        }
        Schedulers.shutdown()
        Schedulers.start()
    }

    /** Runs the main looper until [condition] holds or 10 s have passed. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** Moves a batch screen (tutor's or student's) to the page titled [title] and returns that page. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> FragmentActivity.page(title: String): T {
        val pager = findViewById<ViewPager>(R.id.view_pager)
        waitFor { (pager.adapter?.count ?: 0) > 0 }
        val position = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == title }
        pager.currentItem = position
        idle()
        return (pager.adapter as FragmentPagerAdapter).getItem(position) as T
    }

    /** The rows of a list page (ListPageFragment: one text row per item) as they stand. */
    fun Fragment.listRows(): List<TextView> {
        val list = (requireView() as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
    }

    /** Taps the confirm button of the message dialog that [fm] shows under [tag], once it shows. */
    fun confirm(fm: FragmentManager, tag: String = CommonMessageDialog.TAG) {
        waitFor { fm.findFragmentByTag(tag)?.view != null }
        fm.findFragmentByTag(tag)!!.requireView().findViewById<View>(R.id.btn_primary).performClick()
    }

    /** The first screen of [type] started since the last call (others started meanwhile are dropped), within 10 s. */
    fun startedScreen(type: Class<*>): Intent? {
        var found: Intent? = null
        waitFor {
            while (found == null) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component?.className == type.name) found = next
            }
            found != null
        }
        return found
    }

    /** Whether a screen of [type] has been started since the last call, without waiting (others started meanwhile are dropped). */
    fun startedYet(type: Class<*>) = generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == type.name }

    /** The signed-in user's home as the launcher reaches it: the splash, then the landing, which hands it the details. */
    fun homeFromTheLauncher(): Activity {
        Robolectric.buildActivity(KSplashActivity::class.java).setup()
        // The splash may wait a few seconds (a GIF logo) before it moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        return homeFromTheLanding(startedScreen(LoginLandingActivity::class.java))
    }

    /** The home that the login landing opened with [landing] (from the splash or a link) starts, once it has the user's details. */
    fun homeFromTheLanding(landing: Intent?): Activity {
        Robolectric.buildActivity(LoginLandingActivity::class.java, landing).setup()
        var home: Intent? = null
        waitFor { home = home ?: shadowOf(app).nextStartedActivity?.takeIf { it.component!!.className.endsWith("HomeActivity") }; home != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(home!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, home).setup().get()
    }

    /** The page of the signed-in user's home tab [name], as the launcher opens the home and the user taps the tab. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> homeTab(name: String): T {
        val home = homeFromTheLauncher() as BaseHomeActivity
        val bottom = home.findViewById<BottomNavigationView>(R.id.bottom_view)
        waitFor { bottom.menu.size() > 0 }
        bottom.selectedItemId = (0 until bottom.menu.size()).first { bottom.menu.getItem(it).title == name }
        idle()
        return home.pagerAdapter.getItem(home.findViewById<ViewPager>(R.id.view_pager_home).currentItem) as T
    }

    companion object {
        @JvmField
        val PORT: Int = Integer.getInteger("stub.port", 8089)
    }

    /** Signs [mobile]'s account in with the OTP the server made, as the login sheet does: the app keeps the user and organisation details the server sends. */
    fun signInWithOtp(mobile: String) {
        val login = LoginViewModel(app.dataManager, SchedulerProvider(), app,
            FirebaseMessaging.getInstance(), CompositeDisposable())
        login.requestOtp(mobile, 0, false, "login", "login", "91")
        waitFor { server.otpFor(mobile) != null }
        var signedIn: Resource<*>? = null
        login.login(mobile, server.otpFor(mobile)!!, 0, 1L).observeForever { signedIn = it }
        waitFor { signedIn?.status == ResourceStatus.SUCCESS }
    }

    /**
     * Tutor 201's batch [name] (code [code]) in the organisation, as the tutor creates one in the app (CreateBatchTest);
     * [more] adds fields such as isArchived.
     */
    fun batch(code: String, name: String, vararg more: Pair<String, Any>): JsonObject = server.store.insert("batches", JsonObject().apply {
        addProperty("orgId", 101)
        addProperty("batchCode", code)
        addProperty("name", name)
        addProperty("ownerId", 201)
        for ((field, value) in more) add(field, Gson().toJsonTree(value))
    })

    /** Student 202 in batch [batchId], as the tutor adds him to it. */
    fun enrol(batchId: Number) = server.store.update("users", 202, JsonObject().apply { add("batchIds", JsonArray().apply { add(batchId) }) })

    /** A student of the organisation, as the tutor's add-student screens make one, with [batchIds] under [field] (or requestedBatchIds). */
    fun student(name: String, mobile: String, vararg batchIds: Long, field: String = "batchIds"): Long = server.store.insert("users", JsonObject().apply {
        addProperty("orgId", 101)
        addProperty("role", "STUDENT")
        addProperty("name", name)
        addProperty("mobile", mobile)
        add(field, Gson().toJsonTree(batchIds))
    }).get("id").asLong

    /** Batch [batchId]'s test [name] of [type] for student 202, as the tutor assigns one (CreateTestTest); [more] adds or replaces fields. */
    fun batchTest(batchId: Long, name: String, type: String, vararg more: Pair<String, Any>): Long = server.store.insert("tests", JsonObject().apply {
        addProperty("batchId", batchId)
        addProperty("testName", name)
        addProperty("testType", type)
        addProperty("testTime", "2030-03-01 09:00:00")
        addProperty("totalMarks", 100)
        add("studentIds", JsonArray().apply { add(202) })
        for ((field, value) in more) add(field, Gson().toJsonTree(value))
    }).get("id").asLong

    /** The row at [position] once the list is laid out, so that its views take clicks. */
    fun RecyclerView.row(position: Int): View {
        measure(0, 0)
        layout(0, 0, 1000, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The rows a list shows once laid out. */
    fun RecyclerView.rows(): List<View> {
        measure(0, 0)
        layout(0, 0, 1000, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** Tutor [userId]'s premium plan, bought outside the app and unpaid in the seed; tests alone pay it: 1 paid, 0 expired. */
    fun setPremium(userId: Long, status: Int) =
        server.store.update("users", userId, JsonObject().apply { addProperty("premiumStatus", status) })

    /**
     * Puts a paying service behind the payment gateway stand-in, as tests alone may: each checkout is captured as the
     * gateway would, a payment of its amount for its order in the server's "payments", and answers paid. Undone by
     * [payNothing].
     */
    fun payOnline() {
        PaymentGateway.service = PaymentGateway.Service { _, amount, orderId, _, callback ->
            val payment = server.store.insert("payments", JsonObject().apply {
                addProperty("orderId", orderId)
                addProperty("amount", amount)
            })
            payment.addProperty("paymentId", "pay_" + payment.get("id").asString)
            callback.onPaymentSuccess(payment.get("paymentId").asString)
        }
    }

    fun payNothing() {
        PaymentGateway.service = PaymentGateway.UNPAID
    }

    /** Taps [addLead] on the enquiry [form] and picks the first person the lead screen lists, handing the choice back. */
    fun assignFirstLead(form: Activity, addLead: View) {
        addLead.performClick()
        val leadIntent = shadowOf(form).nextStartedActivity
        val leads = Robolectric.buildActivity(AssignLeadActivity::class.java, leadIntent).setup().get()
        waitFor { leads.binding.lvLeads.adapter != null }
        leads.binding.lvLeads.performItemClick(null, 0, 0)
        shadowOf(form).receiveResult(leadIntent, Activity.RESULT_OK, shadowOf(leads).resultIntent)
    }

    /** The receipt that a Download receipt tap on [screen] handed the download service, fetched from where it points. */
    fun downloadedReceipt(screen: Activity): String {
        val service = shadowOf(screen).nextStartedService
        Robolectric.buildService(DownloadPaymentReceiptService::class.java, service).create().startCommand(0, 1)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val uri = shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri
        return URL(uri.toString()).readText()
    }

    /** Sets one of the organisation's settings (a number, text or object), as its admin does. */
    fun orgSetting(name: String, value: Any) {
        val settings = server.store.get("organisations", 101).getAsJsonObject("settings").deepCopy()
        settings.add(name, Gson().toJsonTree(value))
        server.store.update("organisations", 101, JsonObject().apply { add("settings", settings) })
    }
}

/** Picks [at] in the date and time pickers that the two views open (the time picker opens after the date's without [timeView]). */
fun TestSupport.pickDateAndTime(screen: Activity, dateView: Int, timeView: Int, at: Calendar) {
    screen.findViewById<View>(dateView).performClick()
    idle()
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
        updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    idle()
    if (timeView != 0) screen.findViewById<View>(timeView).performClick()
    idle()
    (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
        updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    idle()
}

/** Picks tomorrow at [hour]:00 in the date, then the time, picker (on [fm]) that the click opens. */
fun TestSupport.pickTomorrow(fm: FragmentManager, hour: Int) {
    idle()
    val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
    val date = (fm.findFragmentByTag(DatePickerDialogFragment.TAG) as DialogFragment).dialog as DatePickerDialog
    date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    val time = (fm.findFragmentByTag(TimePickerDialogFragment.TAG) as DialogFragment).dialog as TimePickerDialog
    time.updateTime(hour, 0)
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** Assigns a class test named [name], two days ahead, of one section of [marks] on the create-test screen, and waits for it to close. */
fun TestSupport.assignClassTest(form: CreateTestActivity, name: String, marks: String = "100") {
    form.findViewById<View>(R.id.rb_offline).performClick()
    form.findViewById<EditText>(R.id.et_test_name).setText(name)
    form.findViewById<View>(R.id.btn_done).performClick()
    idle()
    pickDateAndTime(form, R.id.tv_test_date, R.id.tv_test_time, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) })
    form.findViewById<View>(R.id.btn_assign).performClick()
    idle()
    form.findViewById<EditText>(R.id.et_section_name).setText("Theory")
    form.findViewById<EditText>(R.id.et_section_marks).setText(marks)
    form.findViewById<View>(R.id.btn_add_section).performClick()
    form.findViewById<View>(R.id.btn_submit).performClick()
    waitFor { form.isFinishing }
}

/** Taps the row named [name] in a home's drawer, which lists the organisation's options from the home's next resume on. */
fun TestSupport.tapDrawerRow(home: ActivityController<out Activity>, name: String) {
    waitFor { app.dataManager.getOrganizationDetailsJson()?.contains("drawerOptions") == true }
    home.pause().resume()
    val drawer = home.get().findViewById<RecyclerView>(R.id.rv_drawer_options)
    waitFor { (drawer.adapter?.itemCount ?: 0) > 0 }
    @Suppress("UNCHECKED_CAST")
    val adapter = drawer.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    val rows = (0 until adapter.itemCount).map { adapter.createViewHolder(drawer, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView as TextView }
    (rows.firstOrNull { it.text.toString() == name } ?: error(rows.map { it.text })).performClick()
}

/** The names of the batches an all-batches list shows. */
fun AllBatchesActivity.batchNames(): List<String> {
    val list = findViewById<RecyclerView>(R.id.rv_batches)
    list.measure(0, 0)
    list.layout(0, 0, 1000, 2000)
    return (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_batch_name).text.toString()
    }
}
