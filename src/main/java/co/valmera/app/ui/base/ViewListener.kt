/*
 * Declares what a screen can ask of its base view model. This covers API errors and retries,
 * organisation and fee details, the user's role and login state, permission lookups, help videos,
 * leads, FCM token refresh and forced logout. Only signatures are declared here, and each
 * implementer decides the behaviour.
 */
package co.valmera.app.ui.base

import android.os.Bundle

import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException

import rebus.permissionutils.PermissionEnum

/** The contract BaseViewModel serves to screens; a screen's own listener takes the retries it doesn't handle. */
interface ViewListener {
    fun handleApiError(retrofitException: RetrofitException?, bundle: Bundle?, tag: String?)
    fun retryApiCall(bundle: Bundle?, tag: String?)
    fun fetchOrganizationDetails()
    fun isInternationalPaymentDisabled(): Boolean
    fun sendLeadDetails(caretakerOrTutorId: Int?, totalLearners: String?, mobile: String?, name: String?, packageName: String?)
    fun createLead(id: Int?)
    fun isFacultyTutor(): Boolean
    fun isProTutor(): Boolean
    fun getHelpVideos(): ArrayList<HelpVideoData>
    fun getOrganizationDetails(): OrganizationDetails?
    fun getStoredOrganizationDetails(): OrganizationDetails?
    fun isGuest(): Boolean
    fun getUserBaseModel(): UserBaseModel
    /**
     * Takes permission names given one by one and returns them as PermissionEnum values;
     * getPermissionArray gives the same lookup as an array.
     */
    fun getPermissionList(vararg permissions: String): List<PermissionEnum>
    fun getPermissionArray(vararg permissions: String): Array<PermissionEnum>
    fun forceLogout(isRenewalPending: Boolean)
    fun isTutor(): Boolean
    fun isParent(): Boolean
    fun isStudent(): Boolean
    fun isLoggedIn(): Boolean
    fun refreshFcmToken(orgCode: String?)
    fun fetchFeeSettings(caretakerOrTutorId: Int)
    fun hasChildren(): Boolean
    fun isFeatureFlagEnabled(): Boolean
}
