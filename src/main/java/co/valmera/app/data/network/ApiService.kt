package co.valmera.app.data.network

import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.payments.structure.FeeStructureModel
import co.valmera.app.data.model.payments.feerecord.FeeRecordModel
import co.valmera.app.data.model.payments.feerecord.FeeRecordResponse
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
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

    // ---- fee management ----

    @PUT("v1/payments/fee-settings")
    fun updateFeeSettings(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>

    @GET("v1/payments/fee-structures")
    fun getFeeStructures(@Header("Authorization") accessToken: String?, @Query("page") page: Int?, @Query("limit") limit: Int?,
                         @Query("tutorId") tutorId: Int?): Single<FeeStructureModel>

    @DELETE("v1/payments/fee-structures/{id}")
    fun deleteFeeStructure(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>

    @GET("v1/payments/fee-records/{id}")
    fun getFeeRecord(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int?): Single<FeeRecordModel>

    @POST("v1/payments/fee-records")
    fun createFeeRecord(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<FeeRecordResponse>

    @PUT("v1/payments/fee-records")
    fun updateFeeRecord(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<FeeRecordResponse>

    @DELETE("v1/payments/fee-records/{id}")
    fun deleteFeeRecord(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>
}
