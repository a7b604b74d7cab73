package co.valmera.app

import android.app.Application
import android.content.Context
import android.provider.Settings

import androidx.lifecycle.ProcessLifecycleOwner

import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.DataManager
import co.valmera.app.di.component.AppComponent
import co.valmera.app.di.component.DaggerAppComponent
import co.valmera.app.utils.rx.RxBus
import co.valmera.app.utils.socket.ChatSocketHelper
import co.valmera.app.utils.socket.GlobalSocket

import com.google.firebase.FirebaseApp

import javax.inject.Inject

open class ValmeraApplication : Application() {

    companion object {
        /** Application context; AppConstants reads its labels through it when its enums initialise. */
        lateinit var context: Context

        /** The org code of the running configuration; logout leaves its push topics with it. */
        @JvmField
        var ORG_CODE: String = ""

        /** App-wide count of gateway and time-out retries; a successful org details fetch resets it. */
        @JvmField
        var apiRetryCount: Int = 0

        @JvmField
        var isSessionActive: Boolean = false

        /** The drawer handles the organisation's details once per process. */
        @JvmField
        var isOrgDetailsHandled: Boolean = false

        @JvmField
        var notificationPermissionRequested: Boolean = false

        /** The force-update check runs once per process. */
        @JvmField
        var shouldCheckForceUpdate: Boolean = true

        /** Homes started with their tabs in the intent since the last tabs fetch. */
        @JvmField
        var tabsResponseCount: Int = 0

        /** This install's device id, sent with the install-referrer event. */
        @JvmStatic
        fun getDeviceId(): String = co.valmera.app.utils.DeviceUtils.getDeviceId(context)

        /** This install's Android id, sent with a sign-up so the backend can tell devices apart. */
        @JvmStatic
        fun getFingerprintId(): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }

    @Inject
    lateinit var dataManager: DataManager

    private lateinit var appComponent: AppComponent
    private val eventBus = RxBus()
    private val actionBus = RxBus()
    private val socketEventBus = RxBus()

    override fun onCreate() {
        context = this
        super.onCreate()
        FirebaseApp.initializeApp(this)
        appComponent = DaggerAppComponent.factory().create(this)
        appComponent.inject(this)
        ORG_CODE = ConfigProvider.orgCode
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver(dataManager))
    }

    /** An immediate in-app update is being installed; the login landing clears it when the update resumes. */
    var isUpdateInProgress = false
    var shouldShowUpdateDialog = false
    var shouldShowUpdateBanner = false

    fun getAppComponent(): AppComponent = appComponent

    fun getEventBus(): RxBus = eventBus

    /** Carries the view models' ViewActions to the screen in front. */
    fun getActionBus(): RxBus = actionBus

    fun getSocketEventBus(): RxBus = socketEventBus

    private val socket by lazy { GlobalSocket({ ChatSocketHelper.getSocketUrl() }, socketEventBus) }

    /** The app-wide socket whose events the homes handle. */
    fun getGlobalSocket(): GlobalSocket = socket

    /** The process-wide state of one signed-in session, reset on sign-out. */
    inner class AppSession {
        fun reset() {
            isSessionActive = false
            apiRetryCount = 0
            isOrgDetailsHandled = false
            socket.disconnect()
        }
    }

    private val session = AppSession()

    fun getAppSession(): AppSession = session

    private val socketEvents = co.valmera.app.data.network.socket.SocketEvents()
    private val socketHelper by lazy { ChatSocketHelper(dataManager, socketEvents) }

    fun getChatSocketHelper(): ChatSocketHelper = socketHelper

    fun getSocketEvents(): co.valmera.app.data.network.socket.SocketEvents = socketEvents

    private val offlineManagerInstance by lazy {
        co.valmera.app.ui.common.offline.manager.OfflineManager(this, dataManager, eventBus)
    }

    fun getOfflineManager(): co.valmera.app.ui.common.offline.manager.OfflineManager = offlineManagerInstance

    /** Bytes the offline downloads take on the device. */
    fun getUsedStorage(): Long = offlineManagerInstance.getUsedStorage()

    /** The media download manager (its index and cache in the app's files folder) that downloads are removed from. */
    val downloadManager: androidx.media3.exoplayer.offline.DownloadManager by lazy {
        val database = androidx.media3.database.StandaloneDatabaseProvider(this)
        val cache = androidx.media3.datasource.cache.SimpleCache(
            java.io.File(filesDir, "media"), androidx.media3.datasource.cache.NoOpCacheEvictor(), database
        )
        androidx.media3.exoplayer.offline.DownloadManager(
            this, database, cache, androidx.media3.datasource.DefaultHttpDataSource.Factory(), Runnable::run
        )
    }

    /** The players' renderers; with fallback, a decoder that fails to start gives way to the next one. */
    fun buildRenderersFactory(fallback: Boolean): androidx.media3.exoplayer.RenderersFactory =
        androidx.media3.exoplayer.DefaultRenderersFactory(this).setEnableDecoderFallback(fallback)

    /** The chat categories screen is still to be shown once (a new student picks their interests). */
    var showCategoryScreen = false

    /** The app feedback screen is still to be shown once. */
    var showFeedbackScreen = false

    /** No home has opened yet in this process. */
    var isFreshLaunch = true

    /** The install's campaign (UTM) data is still to be reported from the student home. */
    var showUtm = false

    /** The course's secured-download setting (-1 unknown) and download mode (2: from the web store) of the current download. */
    var securedDownloadSetting = -1
        private set
    var storeDownloadMode = 0
        private set

    fun setSecuredDownloads(value: Int) {
        securedDownloadSetting = value
    }

    fun setDownloadMode(mode: Int) {
        storeDownloadMode = mode
    }
}
