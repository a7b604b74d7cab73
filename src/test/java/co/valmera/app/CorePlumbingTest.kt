/*
 * These Robolectric tests cover the base presenter and view model. An expired token is refreshed
 * and the call repeated, and a failed refresh logs the user out to the splash. Failing statuses
 * raise retry, interruption or update alerts, and process lifecycle moves are logged as app state.
 * Each test starts the stub, opens the developer screen as the presenter's view and signs tutor
 * 201 in.
 */
package co.valmera.app

import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.MvpView
import co.valmera.app.utils.rx.SchedulerProvider
import co.valmera.stub.StubServer
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import retrofit2.Response
import java.net.InetSocketAddress

/** The shared layer every screen stands on, driven against the stub server on the port the app's config names. */
@RunWith(RobolectricTestRunner::class)
class CorePlumbingTest : TestSupport() {

    /**
     * This is set only by backendAnswers and stopped after each test, so the port is free for the
     * next server.
     */
    private var gateway: HttpServer? = null
    private lateinit var screenController: ActivityController<ValmeraBuildInfo>
    private lateinit var screen: ValmeraBuildInfo
    private lateinit var presenter: BasePresenter<MvpView>
    private lateinit var viewModel: BaseViewModel

    @Before
    fun setUp() {
        startServer()
        screenController = Robolectric.buildActivity(ValmeraBuildInfo::class.java).setup()
        screen = screenController.get()
        // Each test gets fresh instances, each with its own CompositeDisposable, sharing the
        // application's data manager.
        presenter = BasePresenter(app.dataManager, SchedulerProvider(), CompositeDisposable())
        viewModel = BaseViewModel(app.dataManager, SchedulerProvider(), app, FirebaseMessaging.getInstance(), CompositeDisposable())
        // The build-info screen is the view the presenter reports to, so its dialogs and started
        // activities are what the tests inspect.
        presenter.attachView(screen)
        // Sign-in follows the server start, since the tokens come from the server.
        signIn(201)
    }

    @After
    fun tearDown() {
        gateway?.stop(0)
    }

    /** Puts a gateway that answers every request with [status] where the backend was. */
    private fun backendAnswers(status: Int) {
        // The stub must stop first so that the gateway can bind the same port the app's config
        // names.
        stopServer()
        gateway = HttpServer.create(InetSocketAddress("127.0.0.1", TestSupport.PORT), 0).apply {
            // Every path gets the status with no body (length -1), and the exchange is closed at
            // once.
            createContext("/") { it.sendResponseHeaders(status, -1); it.close() }
            start()
        }
    }

    private fun alerts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    /** The title of the next alert the screen shows. */
    private fun nextAlertTitle(action: () -> Unit): String? {
        val shown = alerts().size
        action()
        // This waits up to 10 s for a new dialog; if none shows, the result is null.
        waitFor { alerts().size > shown }
        return alerts().drop(shown).firstOrNull()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    }

    @Test
    fun presenterRefreshesAnExpiredTokenAndRepeatsTheCall() {
        app.dataManager.setAccessToken("expired")
        // The wait treats a tax rate other than -1 as the sign that the repeated call has stored
        // its result.
        presenter.fetchFeeSettings(-1)
        waitFor { app.dataManager.getTaxRate() != -1f }
        assertEquals(18f, app.dataManager.getTaxRate())
        assertNotEquals("expired", app.dataManager.getAccessToken())
    }

    @Test
    fun presenterLogsOutToTheLauncherWhenTheRefreshFails() {
        app.dataManager.setAccessToken("expired")
        // With the refresh token also rejected, the refresh fails and logout follows.
        app.dataManager.setRefreshToken("revoked")
        presenter.fetchFeeSettings(-1)
        waitFor { !app.dataManager.isLoggedIn() }
        assertFalse(app.dataManager.isLoggedIn())
        assertEquals(null, app.dataManager.getAccessToken())
        assertEquals("You have been logged out.", ShadowToast.getTextOfLatestToast())
        assertEquals("co.valmera.app.ui.common.splash.KSplashActivity",
            shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun viewModelRefreshesAnExpiredTokenAndRepeatsTheCall() {
        app.dataManager.setAccessToken("expired")
        viewModel.fetchOrganizationDetails()
        waitFor { app.dataManager.getOrganizationDetailsJson() != null }
        assertTrue(app.dataManager.getOrganizationDetailsJson()!!.contains("Valmera Academy"))
        assertNotEquals("expired", app.dataManager.getAccessToken())
    }

    @Test
    fun gatewayErrorsOfferRetryThreeTimesAppWideThenInterruption() {
        backendAnswers(503)
        // Four failing calls run in a row: the first three offer retry and the fourth shows the
        // interruption alert. This is because the retry count is kept app-wide, and startServer
        // resets it to 0.
        val titles = (1..4).map { nextAlertTitle { viewModel.fetchOrganizationDetails() } }
        assertEquals(List(3) { "Something went wrong!" } + "Pardon the interruption", titles)
        // A presenter error after that also gets the interruption alert, so the count is shared
        // between view model and presenter.
        val error = RetrofitException.httpError(Response.error<Any>(504, "".toResponseBody()), false)
        assertEquals("Pardon the interruption", nextAlertTitle { presenter.handleRetrofitError(error, Bundle(), "API_X") })
    }

    @Test
    fun updateNeededAsksForAnUpdate() {
        backendAnswers(510)
        // Status 510 from the backend maps to the update alert.
        assertEquals("Update mode on", nextAlertTitle { viewModel.fetchOrganizationDetails() })
    }

    @Test
    fun appStateIsTrackedThroughTheProcessLifecycle() {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        // The log is cleared after ON_CREATE, so only the logs of the start and stop events are
        // counted.
        ShadowLog.clear()
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // ProcessLifecycleOwner outlives each test's application, so earlier tests' observers report too.
        val events = ShadowLog.getLogsForTag("Analytics").map { it.msg }.distinct()
        // Start logs state 2 and stop logs state 1; distinct drops the duplicates from earlier
        // observers.
        assertEquals(listOf("app_state {app_current_state=2}", "app_state {app_current_state=1}"), events)
    }
}
