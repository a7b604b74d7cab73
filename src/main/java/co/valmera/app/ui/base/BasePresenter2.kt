/*
 * Declares the presenter side of each screen's MVP pairing, generic over a view V that must be an
 * MvpView, so a presenter can call that screen's loading, error and result hooks. A screen hands
 * itself over through attachView and is released through onDetach. The remaining members expose
 * the signed-in user's role checks and account values, convert permission names, and start backend
 * calls such as fee settings, leads, organization details, push token and logout, with failures
 * handled per Bundle and API tag.
 */
package co.valmera.app.ui.base

import android.os.Bundle

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException

import rebus.permissionutils.PermissionEnum

/** The MVP presenter contract that BasePresenter implements for every screen's presenter. */
interface BasePresenter2<V : MvpView> {
    val currentUserModel: UserBaseModel
    val mobile: String?
    val email: String?
    val userId: Int
    val courseCount: Int
    val isPremiumOrg: Boolean
    val taxRate: Float
    val defaultOrgId: Int
    val organizationDetails: OrganizationDetails?
    val maxUploadSize: Int
    val caretakerTutorId: Int
    val helpVideos: ArrayList<HelpVideoData>?

    fun attachView(mvpView: V)
    fun onDetach()
    fun isLoggedIn(): Boolean
    fun isStudent(): Boolean
    fun isParent(): Boolean
    fun isTutor(): Boolean
    fun isGuestUser(): Boolean
    fun isFaculty(): Boolean
    fun isInternationalPaymentEnabled(): Boolean
    fun loadOrganizationDetails(): OrganizationDetails?
    fun getPermissionEnums(vararg permissions: String): Array<PermissionEnum>
    fun getPermissionEnumsList(vararg permissions: String): List<PermissionEnum>
    fun isSubAdmin(): Boolean
    fun setOfflineMode(offlineMode: Boolean)
    fun fetchFeeSettings(id: Int)
    /**
     * Every argument is nullable, so implementations must accept missing form fields.
     */
    fun submitLeadForm(courseId: Int?, name: String?, mobile: String?, email: String?, city: String?)
    fun fetchInstalmentFee(instalmentId: Int?)
    fun fetchOrgDetails()
    fun submitOrgDetailsForm(kycType: Int?, idProof: Int?, addressProof: Int?, bankProof: Int?, GSTProof: Int?,
                             PANProof: Int?, accountNumber: String?, IFSC: String?)
    fun retryApi(bundle: Bundle?, apiTag: String?)
    fun refreshPushToken(orgCode: String?)
    fun checkParentChildSelection(): Boolean
    fun isSingleStudentMode(): Boolean
    fun logout(showSessionMessage: Boolean)
    /**
     * Both error handlers take the failed call's Bundle and API tag, the same pair that retryApi
     * takes.
     */
    fun handleError(error: RetrofitException?, bundle: Bundle?, apiTag: String?)
    fun handleApiError(bundle: Bundle?, apiTag: String?)
    fun getDataManager(): DataManager
}
