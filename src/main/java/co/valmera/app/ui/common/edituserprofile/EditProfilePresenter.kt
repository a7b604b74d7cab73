package co.valmera.app.ui.common.edituserprofile

import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.request
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import rebus.permissionutils.PermissionEnum
import javax.inject.Inject

/** Checks a new e-mail address and saves the fields of one profile section. */
class EditProfilePresenter<V : EditProfileView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    @JvmName("organizationDetailsOrNull")
    fun getOrganizationDetails(): OrganizationDetails? = organizationDetails

    fun getMobileNumber(): String? = mobile

    fun getCurrentEmail(): String? = email

    fun getPermissionsFor(permission: String): Array<PermissionEnum> = getPermissionEnums(permission)

    /** Asks whether another account uses the address; when none does, the server mails it an OTP. */
    fun updateEmail(email: String?) {
        request(getDataManager().checkProfileEmail(email)) { getMvpView().onEmailVerified(email, it) }
    }

    /** Saves the section's fields as key -> value for the user (-1: the signed-in user). */
    fun saveProfile(fields: List<InfoItemModel>, userId: Int) {
        val values = JsonObject()
        fields.forEach { if (it.key != null) values.addProperty(it.key, it.value.orEmpty()) }
        val id = if (userId == -1) getDataManager().getUserId() else userId
        request(getDataManager().saveProfileSection(id, JsonObject().apply { add("fields", values) })) {
            getMvpView().onSaveSuccess(it)
        }
    }

    fun onFileUploadFailed() {
        getMvpView().hideLoading()
        getMvpView().showError(R.string.error_while_uploading_file)
    }
}
