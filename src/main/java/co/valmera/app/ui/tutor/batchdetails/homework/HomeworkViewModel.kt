package co.valmera.app.ui.tutor.batchdetails.homework

import android.app.Application
import android.webkit.MimeTypeMap
import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import rebus.permissionutils.PermissionEnum
import java.io.File
import java.net.URLConnection
import java.util.Calendar
import javax.inject.Inject

/**
 * The homework form's state, shared by the screens of one activity: the batch, the organisation's homework settings
 * (a start date, voice notes), and the kind of a picked file.
 */
class HomeworkViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    var batchId: String? = null
        private set

    fun setBatchId(batchId: String) {
        this.batchId = batchId
    }

    fun getDataManager(): DataManager = dataManager

    /** Whether the organisation lets a homework open later than it is set (a start date and time). */
    fun isStartDateEnabled(): Boolean = getOrganizationDetails()?.homeworkStartDateEnabled == AppConstants.TriState.YES.value

    /** YES when the organisation allows voice notes on homework. */
    fun getRecordingEnabled(): Int = getOrganizationDetails()?.homeworkRecordingEnabled ?: AppConstants.TriState.NO.value

    /** The mime type of a file, from its extension; null when unknown. */
    fun getFileType(path: String?): String? {
        if (path.isNullOrEmpty()) return null
        val extension = File(path).extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: URLConnection.guessContentTypeFromName("f.$extension")
    }

    /** Whether the day of [calendar] at hour:minute has already passed. */
    fun isTimeInPast(calendar: Calendar, hour: Int, minute: Int): Boolean {
        val picked = calendar.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hour)
        picked.set(Calendar.MINUTE, minute)
        return picked.before(Calendar.getInstance())
    }

    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> = getPermissionArray(*permissions)
}
