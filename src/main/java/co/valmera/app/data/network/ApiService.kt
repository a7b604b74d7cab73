package co.valmera.app.data.network

import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's endpoints. The access token goes in the Authorization header; a null header is left out.
 */
interface ApiService {

    companion object {
        /** A 401 from this call means the refresh token itself is no good, so it is not refreshable. */
        const val TOKEN_REFRESH = "v1/auth/token/refresh"
    }

    @POST(TOKEN_REFRESH)
    fun refreshToken(@Body body: JsonObject): Single<AuthTokenModel>

    @GET("v1/organisation/details")
    fun getOrgDetails(@Header("Authorization") accessToken: String?): Single<OrgDetailsResponse>

    @GET("v1/organisation/blocked-packages")
    fun getBlockedPackages(@Header("Authorization") accessToken: String?): Single<BlockedPackagesResponseModel>

    @GET("v1/payments/fee-settings")
    fun getFeeSettings(@Header("Authorization") accessToken: String?, @Query("tutorId") tutorId: Int?): Single<FeeSettingsModel>

    @POST("v1/payments/ezcredit/leads")
    fun createLead(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CreateLeadResponse>

    @POST("v1/users/device-token")
    fun registerDeviceToken(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    // ---- common (grading, credits, leaderboard) ----

    @GET("v1/settings/grading")
    fun getGradingSettings(@Header("Authorization") accessToken: String?): Single<GradingSetting.Response>

    @POST("v1/settings/grading")
    fun saveGradingSettings(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/credits/info")
    fun getCreditInfo(@Header("Authorization") accessToken: String?): Single<CreditInfo.Response>

    @GET("v1/tests/{testId}/leaderboard")
    fun getLeaderboard(
        @Header("Authorization") accessToken: String?, @Path("testId") testId: Int?, @Query("scope") scope: String,
        @Query("batchTestId") batchTestId: Int?, @Query("contentId") contentId: Int?, @Query("courseId") courseId: Int?,
        @Query("limit") limit: Int?,
    ): Single<LeaderboardResponse>
}
