package co.valmera.app.ui.student.batchdetails

import co.valmera.app.data.DataManager
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a student's (or a parent's child's) batch, the organisation's tab order, and whether a batch video may play. */
class BatchDetailsPresenter<V : BatchDetailsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** A batch needs the home's permission declaration accepted when the organisation asks for one. */
    fun requiresPermission(): Boolean = getDataManager().isPermissionRequired()

    fun hasPermission(): Boolean = getDataManager().isPermissionAccepted()

    fun isResourcesEnabled(): Boolean = organizationDetails?.isResourcesEnabled == 1

    fun fetchBatchDetails(batchCode: String) = callWithLoading(getDataManager().getBatchDetails(batchCode, null)) { getMvpView().onBatchDetailsLoaded(it) }

    fun fetchTabsOrder(batchCode: String) = callWithLoading(getDataManager().getBatchTabs(batchCode)) { getMvpView().onTabsOrderReceived(it) }

    fun fetchResourceStatus(resourceId: String, batchCode: String) =
        callWithLoading(getDataManager().getResourceStatus(resourceId, batchCode)) { getMvpView().onResourceStatusLoaded(it) }
}
