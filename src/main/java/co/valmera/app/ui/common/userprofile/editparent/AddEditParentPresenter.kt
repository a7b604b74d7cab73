/*
 * Builds a contact JSON body from the form values plus the view's country code, and sends it
 * either as a new parent for a student or as an update to an existing parent. On success the view
 * finishes with a result. The view must be attached when the body is built, because the country
 * code is read from it.
 */
package co.valmera.app.ui.common.userprofile.editparent

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.couponManagement.request
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Adds a parent to a student, or changes a parent's name, mobile and e-mail; the screen closes once saved. */
class AddEditParentPresenter<V : AddEditParentView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private fun contact(name: String, mobile: String, email: String) = JsonObject().apply {
        addProperty("name", name)
        addProperty("mobile", mobile)
        addProperty("email", email)
        addProperty("countryCode", getMvpView().getCountryIso())
    }

    fun addParent(name: String, mobile: String, email: String, studentId: Int) {
        request(getDataManager().addStudentParent(getDataManager().getAccessToken(), studentId, contact(name, mobile, email))) {
            getMvpView().finishWithResult()
        }
    }

    fun updateParent(name: String, mobile: String, email: String, parentId: Int, role: Int) {
        // An update adds the parent's role to the same body, while adding a parent sends no role.
        val body = contact(name, mobile, email).apply { addProperty("role", role) }
        request(getDataManager().updateParent(parentId, body)) { getMvpView().finishWithResult() }
    }

    /**
     * The JVM name keeps this getter from clashing with the getter generated for the
     * organizationDetails property.
     */
    @JvmName("organizationDetailsOrNull")
    fun getOrganizationDetails(): OrganizationDetails? = organizationDetails
}
