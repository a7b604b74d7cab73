package co.valmera.app.ui.tutor.batchdetails.tests

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import rebus.permissionutils.PermissionEnum

/** The tests tab as its list rows drive it: a tap opens a test's results, the attempt button starts the test. */
interface TestsViewContract {
    val organizationDetails: OrganizationDetails
    fun getPermissionRequests(vararg permissions: String): Array<PermissionEnum>
    fun onTestClick(test: TestBaseModel)
    fun onTestAttempt(test: TestBaseModel)
    val isPeerChallengeEnabled: Boolean
    fun isAnyRefreshing(): Boolean
    fun refreshBatchTests()
}
