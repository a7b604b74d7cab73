/*
 * Holds four LiveData streams of Resource values for a tutor's batch screen, each filled by the
 * shared load helper, plus synchronous checks of the user, role and organisation settings. load
 * posts a loading state, runs the Single on the io scheduler and sets success or error on the ui
 * scheduler. Each subscription is added to the composite disposable. fetchBatchDetails and
 * refreshBatchDetails send the same request but write to different streams, so an observer of one
 * is not triggered by the other.
 */
package co.valmera.app.ui.tutor.batchdetails

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import rebus.permissionutils.PermissionEnum
import javax.inject.Inject

/** A tutor's batch screen: the batch, the organisation's tab order, and whether a batch video may be played. */
class BatchDetailsViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val batchDetails = MutableLiveData<Resource<BatchList?>>()
    private val tabsSettings = MutableLiveData<Resource<BatchTabsOrderSettings?>>()
    private val resourceStatus = MutableLiveData<Resource<ResourceStatusResponseModel?>>()
    private val refreshedBatch = MutableLiveData<Resource<BatchList?>>()

    fun batchDetails(): LiveData<Resource<BatchList?>> = batchDetails
    fun tabsSettings(): LiveData<Resource<BatchTabsOrderSettings?>> = tabsSettings
    fun resourceStatus(): LiveData<Resource<ResourceStatusResponseModel?>> = resourceStatus
    fun refreshedBatch(): LiveData<Resource<BatchList?>> = refreshedBatch

    /**
     * LiveData.setValue must run on the main thread, so this helper must be called from the main
     * thread, and results are moved to the ui scheduler before they are set.
     */
    private fun <T> load(call: Single<T>, target: MutableLiveData<Resource<T?>>) {
        target.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ target.value = Resource.success(it) }, { target.value = Resource.error(it) }))
    }

    /**
     * The batch id travels as a string; the code may be null.
     */
    fun fetchBatchDetails(batchCode: String?, batchId: String) = load(dataManager.getBatchDetails(batchCode, batchId), batchDetails)
    /** The batch again (its students and classes may have changed); the pages stay as they are. */
    fun refreshBatchDetails(batchCode: String?, batchId: String) = load(dataManager.getBatchDetails(batchCode, batchId), refreshedBatch)
    fun fetchTabsSettings(batchCode: String?) = load(dataManager.getBatchTabs(batchCode), tabsSettings)
    fun checkResourceStatus(resourceId: String, batchCode: String?) =
        load(dataManager.getResourceStatus(resourceId, batchCode), resourceStatus)

    /**
     * A null ownerId gives false without reading the stored user id.
     */
    fun isBatchOwner(ownerId: Int?): Boolean = ownerId != null && ownerId == dataManager.getUserId()
    fun isAdmin(): Boolean = dataManager.isSubAdmin()
    /**
     * Only an explicit 1 counts; a missing organisation or any other value gives false.
     */
    fun isCalendarTimingsEnabled(): Boolean = getOrganizationDetails()?.isCalendarTimingsEnabled == 1
    fun isResourcesEnabled(): Boolean = getOrganizationDetails()?.isResourcesEnabled == 1
    fun getOrgDetails(): OrganizationDetails? = getOrganizationDetails()
    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum> = getPermissionArray(*permissions)
    fun getDataManager(): DataManager = dataManager

    /** "Mon 10:00-11:00, Wed 10:00-11:00": the batch's selected days with their class times. */
    fun formatTimings(days: ArrayList<Day>): String =
        days.filter { it.isSelected }.joinToString(", ") { "${it.dayName.take(3)} ${it.startTime}-${it.endTime}" }
}
