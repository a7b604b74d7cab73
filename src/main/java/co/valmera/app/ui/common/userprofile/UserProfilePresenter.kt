package co.valmera.app.ui.common.userprofile

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a user's profile, changes or deletes its photo, switches a student's active status and removes a user. */
class UserProfilePresenter<V : UserProfileView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getCurrentUser(): UserBaseModel = getDataManager().getCurrentUser()

    /** Tutors manage batches, sub-admins only with full batch permission. */
    fun canManageBatches(): Boolean = isTutor() && (!isSubAdmin() || getDataManager().getBatchFullPermission() == 1)

    fun canEditProfiles(): Boolean = isTutor() && !isSubAdmin()

    fun fetchProfileTabs(userId: Int) {
        callWithLoading(getDataManager().getProfileTabs(userId)) { getMvpView().onProfileLoaded(it.data) }
    }

    /** An empty url deletes the photo. */
    fun updateProfilePicture(url: String?, userId: Int) {
        callWithLoading(getDataManager().updateProfilePicture(userId, url.orEmpty())) {
            if (url.isNullOrEmpty()) getMvpView().onProfilePictureDeleted() else getMvpView().onProfilePictureUpdated(url)
        }
    }

    /** Sends the opposite of the current status. */
    fun toggleActiveStatus(studentId: Int, isActive: Int) {
        val newStatus = if (isActive == 1) 0 else 1
        callWithLoading(getDataManager().updateActiveStatus(studentId, newStatus)) { getMvpView().onActiveStatusChanged(newStatus) }
    }

    fun removeUser(userId: Int) {
        callWithLoading(getDataManager().removeUser(userId)) { getMvpView().closeScreen() }
    }

    /** The batch named [batchCode], in which the screen then opens the [student]'s monthly attendance. */
    fun openAttendance(batchCode: String?, student: StudentBaseModel) {
        callWithLoading(getDataManager().getBatchDetails(batchCode, null)) { getMvpView().openAttendance(it, student) }
    }
}
