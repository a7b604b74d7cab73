/*
 * Declares the Retrofit interface through which the app talks to its backend: each method maps to
 * one HTTP request, and Retrofit builds the implementation at runtime. Paths carry no leading
 * slash, so they resolve against the path of the base URL the Retrofit instance was built with.
 * Each call returns an RxJava Single or Observable that sends the request only when subscribed. It
 * emits the parsed body once, or an error when the status is not 2xx or parsing fails. Most calls
 * take the access token as an Authorization header that Retrofit leaves out when it is null. The
 * sign-in, sign-up, OTP, refresh, UTM, organisation-settings, guest and public-upload calls carry
 * no header at all. The interface keeps no state, so the order of calls is left to the callers,
 * such as creating a wallet order before reading it back by its id.
 */
package co.valmera.app.data.network

import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.notices.history.NoticeHistoryItem

import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.data.model.cms.test.TestInstructionsResponse

import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.freeresources.TagResponseModel
import co.valmera.app.data.model.videostore.categories.GetCategoryResponseModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.videostore.filtermodels.GenericFiltersModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel as LiveCourseListModel
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel as StoreSubCategoriesModel
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUserResponseModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.dynamiccards.cards.FetchCardsResponseModel

import co.valmera.app.data.model.base.NameIdModel
import co.valmera.app.data.model.batch.list.BatchBaseListModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.data.model.tests.CreateTestOkModel
import co.valmera.app.data.model.notices.history.AttachmentUploadModel
import co.valmera.app.data.model.tests.TopicsModel
import co.valmera.app.data.model.tests.practiceTest.CreatedPracticeTestResponse
import co.valmera.app.data.model.credit.CreditInfo
import co.valmera.app.data.model.gradingSetting.GradingSetting
import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.payments.structure.FeeStructureModel
import co.valmera.app.data.model.payments.feerecord.FeeRecordModel
import co.valmera.app.data.model.payments.feerecord.FeeRecordResponse
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import com.google.gson.JsonObject
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.data.model.studentlist.StudentListModel
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.PUT
import retrofit2.http.Body
import retrofit2.http.Path
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import co.valmera.app.data.model.batch.overview.ClassOptions
import co.valmera.app.data.model.attendance.AttendanceItemModel
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.data.model.caretaker.GetTutorsModel
import co.valmera.app.data.model.batch.list.BatchListModel
import co.valmera.app.data.model.payments.transactions.FeeTransactionsModel
import co.valmera.app.data.model.payments.transactions.UpcomingSummaryModel
import co.valmera.app.data.model.payments.transactions.PaidSummaryModel
import co.valmera.app.data.model.payments.transactions.PaymentStudentsModel
import co.valmera.app.data.model.credit.CreditsHistoryModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.timetable.TimetableResponseModel
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.data.model.student.dashboard.StudentDashboard
import co.valmera.app.data.model.student.dashboard.StudentBatchTest
import co.valmera.app.data.model.attendance.StudentAttendanceModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.liveClasses.LiveSessionV3Response
import co.valmera.app.data.model.liveClasses.LiveListResponse
import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.FolderDetailsResult
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.LiveSessionItem
import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.model.chatV2.TutorListItemModel
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse
import co.valmera.app.data.model.freeresources.TagListModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.data.model.wallet.WalletBalanceModel
import co.valmera.app.data.model.wallet.WalletOrder
import co.valmera.app.data.model.wallet.WalletTransaction
import co.valmera.app.data.model.credit.HeaderData
import co.valmera.app.data.model.tests.BatchTestList
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListingBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.data.model.coupon.CouponDetailsResponse
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.coupon.CouponUpdateResponse
import co.valmera.app.data.model.coupon.CouponStatusResponse
import co.valmera.app.data.model.coupon.CouponRowsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.enquiry.EnquiryFilters
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.common.InAppRoadblockResponseModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.data.model.grow.videos.MyVideosTemplatesModel
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.homework.AssignmentDetail
import co.valmera.app.data.model.enquiry.Enquiry
import co.valmera.app.data.model.enquiry.EnquiryListActivityModel
import co.valmera.app.data.model.enquiry.EnquiryActivity

/**
 * The backend's endpoints. The access token goes in the Authorization header; a null header is left out.
 */
interface ApiService {

    companion object {
        /** A 401 from this call means the refresh token itself is no good, so it is not refreshable. */
        const val TOKEN_REFRESH = "v1/auth/token/refresh"
    }

    /**
     * This call sends no Authorization header. Whatever credentials the refresh needs travel only
     * in the JSON body, and the reply is read into an AuthTokenModel.
     */
    @POST(TOKEN_REFRESH)
    fun refreshToken(@Body body: JsonObject): Single<AuthTokenModel>

    /**
     * This is one of the many calls whose token is optional in the signature. A null token sends
     * the request unauthenticated, and the backend, not this interface, decides the outcome.
     */
    @GET("v1/organisation/details")
    fun getOrgDetails(@Header("Authorization") accessToken: String?): Single<OrgDetailsResponse>

    /**
     * This takes only the header; the response model holds the list the backend reports, and the
     * app reads it as it sees fit.
     */
    @GET("v1/organisation/blocked-packages")
    fun getBlockedPackages(@Header("Authorization") accessToken: String?): Single<BlockedPackagesResponseModel>

    @GET("v1/payments/fee-settings")
    fun getFeeSettings(@Header("Authorization") accessToken: String?, @Query("tutorId") tutorId: Int?): Single<FeeSettingsModel>

    /**
     * The body is a free-form JsonObject, so the field names the backend expects are checked only
     * when the server reads them, not at compile time.
     */
    @POST("v1/payments/ezcredit/leads")
    fun createLead(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CreateLeadResponse>

    /**
     * This registers the device token under the signed-in user. The result is only the shared
     * BaseResponseModel, so callers can learn success or failure but get no data back.
     */
    @POST("v1/users/device-token")
    fun registerDeviceToken(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * OTP generation carries no Authorization header, because it runs before the user holds any
     * token. The phone or other identifiers travel in the body.
     */
    @POST("v1/auth/otp/generate")
    fun generateOtp(@Body body: JsonObject): Single<GenerateOtp>

    /**
     * The resend call parses into the same GenerateOtp type as generateOtp, so callers can handle
     * both replies with one code path.
     */
    @POST("v1/auth/otp/resend")
    fun resendOtp(@Body body: JsonObject): Single<GenerateOtp>

    /**
     * Tutor sign-up has no header and returns only a BaseResponseModel. Any tokens issued on
     * sign-up would have to come from a later call such as login.
     */
    @POST("v1/auth/signup/tutor")
    fun signUpTutor(@Body body: JsonObject): Single<BaseResponseModel>

    /**
     * The reply stays a raw JsonObject, so callers must pull each field out by name. A renamed
     * field on the server shows up as a missing key at runtime, not as a parse error.
     */
    @POST("v1/auth/signup")
    fun signupUser(@Body body: JsonObject): Single<JsonObject>

    /**
     * UTM data is posted without a header, so it can be sent whether or not a user is signed in.
     */
    @POST("v1/users/utm")
    fun postUtm(@Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/batches/{batchCode}/settings")
    fun getBatchSettings(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?): Single<BatchSettingsModel>

    /**
     * The subjects, chapters and topics calls each take one parent id plus the shared batchId. All
     * of these are non-null Int, so both query pairs are always present, for example
     * ?courseId=7&batchId=3.
     */
    @GET("v1/tests/subjects")
    fun getSubjects(@Header("Authorization") accessToken: String?, @Query("courseId") courseId: Int, @Query("batchId") batchId: Int): Single<NameIdModel>

    /**
     * subjectId and batchId are both required, so the query always carries both pairs.
     */
    @GET("v1/tests/chapters")
    fun getChapters(@Header("Authorization") accessToken: String?, @Query("subjectId") subjectId: Int, @Query("batchId") batchId: Int): Single<NameIdModel>

    /**
     * The reply is TopicsModel rather than the NameIdModel the two calls above use, so topics may
     * carry more fields than a name and an id.
     */
    @GET("v1/tests/topics")
    fun getTopics(@Header("Authorization") accessToken: String?, @Query("chapterId") chapterId: Int, @Query("batchId") batchId: Int): Single<TopicsModel>

    /**
     * This hits the same GET v1/batches endpoint as getBatchList, but also sends an optional query
     * string and parses into BatchBaseListModel. Callers must pick the method whose model matches
     * the fields they read.
     */
    @GET("v1/batches")
    fun fetchBatches(@Header("Authorization") accessToken: String?, @Query("query") query: String?, @Query("page") page: Int?): Single<BatchBaseListModel>

    /**
     * Plain tests and sectioned tests post to different paths but both parse into
     * CreateTestOkModel. The body shape chosen by the caller must match the path.
     */
    @POST("v1/tests")
    fun createTest(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CreateTestOkModel>

    @POST("v1/tests/sectioned")
    fun createSectionedTest(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CreateTestOkModel>

    /**
     * Practice tests get their own reply type, CreatedPracticeTestResponse, which
     * updatePracticeTest also returns.
     */
    @POST("v1/tests/practice")
    fun createPracticeTest(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CreatedPracticeTestResponse>

    /**
     * This returns an Observable that emits the one parsed body and then completes. Paging is by
     * offset: limit 20 with offset 40 asks for the third page of twenty. Any null among isActive,
     * tab, limit, offset or search is left out of the URL.
     */
    @GET("v1/batches/{batchCode}/students")
    fun getBatchStudents(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?,
                         @Query("isActive") isActive: Int?, @Query("tab") tab: String?, @Query("limit") limit: Int?,
                         @Query("offset") offset: Int?, @Query("search") search: String?): Observable<StudentListModel>

    /**
     * Unlike getBatchStudents, limit and offset here are non-null, so paging values are always
     * sent. Only search can be dropped.
     */
    @GET("v1/courses/{courseId}/students")
    fun getCourseStudents(@Header("Authorization") accessToken: String?, @Path("courseId") courseId: Int, @Query("limit") limit: Int,
                          @Query("offset") offset: Int, @Query("search") search: String?): Observable<StudentListModel>

    @DELETE("v1/batches/{batchCode}/students/{studentId}")
    fun deleteBatchStudent(@Header("Authorization") accessToken: String?, @Path("studentId") studentId: Int,
                           @Path("batchCode") batchCode: String?): Observable<BaseResponseModel>

    /**
     * This is a PUT with no path ids, so the body must name which students change and to what
     * status.
     */
    @PUT("v1/batches/students/active-status")
    fun setStudentActiveStatus(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Join requests are accepted or declined in bulk through the body. The batch comes from the
     * path, which must not be null.
     */
    @PUT("v1/batches/{batchCode}/join-requests")
    fun updateJoinRequests(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?,
                           @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * Adding students returns StudentErrorModel rather than BaseResponseModel, so the reply can
     * report problems with the submitted students.
     */
    @POST("v1/batches/{batchCode}/students")
    fun addBatchStudents(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?,
                         @Body body: JsonObject): Single<StudentErrorModel>

    /**
     * studentId is a non-null Int, so the path is always filled. The parent's details are in the
     * body.
     */
    @POST("v1/students/{studentId}/parents")
    fun addStudentParent(@Header("Authorization") accessToken: String?, @Path("studentId") studentId: Int,
                         @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * GET and POST share the same path: the GET reads the current grading setup, and the POST
     * replaces it with the body.
     */
    @GET("v1/settings/grading")
    fun getGradingSettings(@Header("Authorization") accessToken: String?): Single<GradingSetting.Response>

    @POST("v1/settings/grading")
    fun saveGradingSettings(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Only the header is needed; the result is wrapped in CreditInfo.Response.
     */
    @GET("v1/credits/info")
    fun getCreditInfo(@Header("Authorization") accessToken: String?): Single<CreditInfo.Response>

    /**
     * scope is the only required query value. batchTestId, contentId, courseId and limit are each
     * omitted when null. testId is a path value, so a null testId fails the request before it is
     * sent.
     */
    @GET("v1/tests/{testId}/leaderboard")
    fun getLeaderboard(
        @Header("Authorization") accessToken: String?, @Path("testId") testId: Int?, @Query("scope") scope: String,
        @Query("batchTestId") batchTestId: Int?, @Query("contentId") contentId: Int?, @Query("courseId") courseId: Int?,
        @Query("limit") limit: Int?,
    ): Single<LeaderboardResponse>

    @PUT("v1/payments/fee-settings")
    fun updateFeeSettings(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>

    /**
     * page and limit are nullable here, so a call with both null sends neither. The server's own
     * defaults then apply.
     */
    @GET("v1/payments/fee-structures")
    fun getFeeStructures(@Header("Authorization") accessToken: String?, @Query("page") page: Int?, @Query("limit") limit: Int?,
                         @Query("tutorId") tutorId: Int?): Single<FeeStructureModel>

    /**
     * The id in the path is a non-null Int. tutorId, as in the other fee calls, is optional.
     */
    @DELETE("v1/payments/fee-structures/{id}")
    fun deleteFeeStructure(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>

    @GET("v1/payments/fee-records/{id}")
    fun getFeeRecord(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int?): Single<FeeRecordModel>

    /**
     * Create and update post to the same path with different verbs. Both return FeeRecordResponse,
     * so callers can handle either result the same way.
     */
    @POST("v1/payments/fee-records")
    fun createFeeRecord(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<FeeRecordResponse>

    @PUT("v1/payments/fee-records")
    fun updateFeeRecord(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<FeeRecordResponse>

    @DELETE("v1/payments/fee-records/{id}")
    fun deleteFeeRecord(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>

    /**
     * This upload needs the access token. The same AttachmentUploadModel reply also comes from
     * uploadPublicAttachment, which sends no header.
     */
    @POST("v1/uploads")
    fun uploadAttachment(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<AttachmentUploadModel>

    /**
     * batchId here is a numeric path value. Other batch calls address a batch by its string
     * batchCode instead, so the caller must have the right identifier for each path.
     */
    @GET("v1/batches/{batchId}/class-options")
    fun getClassOptions(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int):
        Single<ClassOptions>

    @POST("v1/batches/{batchId}/classes")
    fun createBatchClass(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int,
                         @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Both the batch id and the class id go in the path, and neither can be null because both are
     * Int.
     */
    @PUT("v1/batches/{batchId}/classes/{id}")
    fun updateBatchClass(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int, @Path("id") id: Int,
                         @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * date may be null and is then left out. classId and isOneTimeClass are Int, so they are
     * always sent. isOneTimeClass goes out as a number such as 0 or 1, not as a boolean.
     */
    @GET("v1/batches/{batchId}/attendance")
    fun getAttendance(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int, @Query("date") date: String?,
                      @Query("classId") classId: Int, @Query("isOneTimeClass") isOneTimeClass: Int):
        Single<AttendanceItemModel>

    /**
     * Marking and updating attendance share a path and differ only in the verb, POST or PUT. The
     * topic update uses its own sub-path.
     */
    @POST("v1/batches/{batchId}/attendance")
    fun markAttendance(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int,
                       @Body body: JsonObject): Single<BaseResponseModel>

    @PUT("v1/batches/{batchId}/attendance")
    fun updateAttendance(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int,
                         @Body body: JsonObject): Single<BaseResponseModel>

    @PUT("v1/batches/{batchId}/attendance/topic")
    fun updateAttendanceTopic(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int,
                              @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * The active survey comes back as a raw JsonObject. The typed SurveyResponseData models are
     * used only once a survey id is known.
     */
    @GET("v1/surveys/active")
    fun getActiveSurvey(@Header("Authorization") accessToken: String?): Single<JsonObject>

    /**
     * id is a String? in a path slot, so a null id makes the request fail before it is sent.
     */
    @GET("v1/surveys/{id}")
    fun getSurvey(@Header("Authorization") accessToken: String?, @Path("id") id: String?): Single<SurveyResponseData.Response>

    @POST("v1/surveys/{id}/questions/{questionId}/select")
    fun selectSurveyOption(@Header("Authorization") accessToken: String?, @Path("id") surveyId: String, @Path("questionId") questionId: String?,
                           @Body body: JsonObject): Single<SurveyResponseData.QuestionResponse>

    /**
     * Submitting returns SurveyResponseData.SubmitResponse, a different type from the per-question
     * reply of selectSurveyOption.
     */
    @POST("v1/surveys/{id}/submit")
    fun submitSurvey(@Header("Authorization") accessToken: String?, @Path("id") id: String?, @Body body: JsonObject): Single<SurveyResponseData.SubmitResponse>

    /**
     * Both ids are non-null Strings, so the path is always complete. Each id is percent-encoded as
     * a single segment.
     */
    @GET("v1/cms/exams/{examId}/tests/{testId}/instructions")
    fun getTestInstructions(@Header("Authorization") accessToken: String?, @Path("examId") examId: String,
                            @Path("testId") testId: String): Single<TestInstructionsResponse>

    /**
     * message is optional and dropped when null. The reply is the feedback model that
     * submitCustomerFeedback later refers to by its id.
     */
    @GET("v1/feedback/customer")
    fun getCustomerFeedback(@Header("Authorization") accessToken: String?, @Query("message") message: String?): Single<CustomerFeedbackResponseModel>

    @POST("v1/feedback/customer/{id}")
    fun submitCustomerFeedback(@Header("Authorization") accessToken: String?, @Path("id") id: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Reading and saving chat categories both return CategoryResponseModel, so a save hands back
     * the updated set.
     */
    @GET("v1/chat/categories")
    fun getChatCategories(@Header("Authorization") accessToken: String?): Single<CategoryResponseModel>

    @POST("v1/chat/categories")
    fun saveChatCategories(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CategoryResponseModel>

    /**
     * parentId is a required Int, so even the top level of the category tree needs an explicit
     * parent value.
     */
    @GET("v1/store/categories")
    fun getStoreCategories(@Header("Authorization") accessToken: String?, @Query("parentId") parentId: Int): Single<GetCategoryResponseModel>

    @POST("v1/tags")
    fun addTag(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<TagResponseModel>

    /**
     * The parameter userId fills the {id} path segment. Profile tabs, picture and removal all
     * address the user by the same numeric id.
     */
    @GET("v1/users/{id}/profile")
    fun getProfileTabs(@Header("Authorization") accessToken: String?, @Path("id") userId: Int):
        Single<TabsResponseModel>

    @PUT("v1/users/{id}/profile-picture")
    fun updateProfilePicture(@Header("Authorization") accessToken: String?, @Path("id") userId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * This active-status change targets one student, unlike setStudentActiveStatus, which carries
     * its ids in the body.
     */
    @PUT("v1/students/{id}/active")
    fun updateActiveStatus(@Header("Authorization") accessToken: String?, @Path("id") studentId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Removal is a DELETE with no body; the numeric user id in the path is the only input.
     */
    @DELETE("v1/users/{id}")
    fun removeUser(@Header("Authorization") accessToken: String?, @Path("id") userId: Int): Single<BaseResponseModel>

    @GET("v1/caretaker/tutors")
    fun getCaretakerTutors(@Header("Authorization") accessToken: String?): Single<GetTutorsModel>

    /**
     * This is the same endpoint as fetchBatches, but it sends only the optional page and reads a
     * BatchListModel.
     */
    @GET("v1/batches")
    fun getBatchList(@Header("Authorization") accessToken: String?, @Query("page") page: Int?): Single<BatchListModel>

    /**
     * type and page are required and always sent. startDate, endDate, batchIds, search and tutorId
     * are dropped when null. batchIds is passed as a single query value, so any joining of several
     * ids happens before this call.
     */
    @GET("v1/payments/transactions")
    fun getFeeTransactions(@Header("Authorization") accessToken: String?, @Query("type") type: String, @Query("startDate") startDate: String?,
                           @Query("endDate") endDate: String?, @Query("batchIds") batchIds: String?, @Query("search") search: String?,
                           @Query("page") page: Int, @Query("tutorId") tutorId: Int?): Single<FeeTransactionsModel>

    /**
     * getUpcomingSummary and getPaidSummary send an identical request to v1/payments/summary. Only
     * the model the reply is parsed into differs, so callers pair the type value with the matching
     * method.
     */
    @GET("v1/payments/summary")
    fun getUpcomingSummary(@Header("Authorization") accessToken: String?, @Query("type") type: String, @Query("startDate") startDate: String?,
                           @Query("endDate") endDate: String?, @Query("batchIds") batchIds: String?, @Query("search") search: String?,
                           @Query("tutorId") tutorId: Int?): Single<UpcomingSummaryModel>

    @GET("v1/payments/summary")
    fun getPaidSummary(@Header("Authorization") accessToken: String?, @Query("type") type: String, @Query("startDate") startDate: String?,
                       @Query("endDate") endDate: String?, @Query("batchIds") batchIds: String?, @Query("search") search: String?,
                       @Query("tutorId") tutorId: Int?): Single<PaidSummaryModel>

    /**
     * The reminder request is described fully by the body; the reply carries no data beyond
     * success or failure.
     */
    @POST("v1/payments/reminders")
    fun sendFeeReminder(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>

    /**
     * The transaction id goes in the path, and the payment details go in the body.
     */
    @POST("v1/payments/transactions/{id}/record")
    fun recordFeePayment(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject,
                         @Query("tutorId") tutorId: Int?): Single<BaseResponseModel>

    /**
     * Fee payment uses only the token and body. Unlike most payment calls here, it takes no
     * tutorId.
     */
    @POST("v1/payments/pay")
    fun payFees(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * This parses into StudentListModel, the same type the batch and course student lists use,
     * while getPaymentStudents uses its own payment model.
     */
    @GET("v1/payments/student-list")
    fun getFeeStudentList(@Header("Authorization") accessToken: String?): Single<StudentListModel>

    @GET("v1/payments/students")
    fun getPaymentStudents(@Header("Authorization") accessToken: String?, @Query("tutorId") tutorId: Int?): Single<PaymentStudentsModel>

    /**
     * Create and update both return FeeStructureModel, the type getFeeStructures uses for lists,
     * so the reply can be read like a listing.
     */
    @POST("v1/payments/fee-structures")
    fun createFeeStructure(@Header("Authorization") accessToken: String?, @Body body: JsonObject, @Query("tutorId") tutorId: Int?): Single<FeeStructureModel>

    @PUT("v1/payments/fee-structures/{id}")
    fun updateFeeStructure(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject,
                           @Query("tutorId") tutorId: Int?): Single<FeeStructureModel>

    /**
     * page is a required Int, so the first page must be requested explicitly, for example page 1.
     */
    @GET("v1/credits/history")
    fun getCreditsHistory(@Header("Authorization") accessToken: String?, @Query("page") page: Int): Single<CreditsHistoryModel>

    @POST("v1/credits/redeem")
    fun redeemCoins(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * SMS and live-stream credits each follow the same pattern: a GET for the current details and
     * a POST that recharges with the body.
     */
    @GET("v1/recharge/sms")
    fun getSmsDetails(@Header("Authorization") accessToken: String?): Single<SmsDetailsModel>

    @POST("v1/recharge/sms")
    fun rechargeSms(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/recharge/live")
    fun getLiveStreamDetails(@Header("Authorization") accessToken: String?): Single<LiveStreamResponseModel>

    @POST("v1/recharge/live")
    fun rechargeLiveStream(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * types, mine and page are required and always sent; date and query are dropped when null.
     * mine is sent as a number, not as a boolean.
     */
    @GET("v1/timetable")
    fun getTimetable(@Header("Authorization") accessToken: String?, @Query("date") date: String?, @Query("query") query: String?,
                     @Query("types") types: String, @Query("mine") mine: Int, @Query("page") page: Int):
        Single<TimetableResponseModel>

    /**
     * Timetable events are created with POST and then addressed by their numeric id for update and
     * delete.
     */
    @POST("v1/timetable/events")
    fun createTimetableEvent(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @PUT("v1/timetable/events/{id}")
    fun updateTimetableEvent(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @DELETE("v1/timetable/events/{id}")
    fun deleteTimetableEvent(@Header("Authorization") accessToken: String?, @Path("id") id: Int): Single<BaseResponseModel>

    @GET("v1/store/recommend/filters")
    fun getRecommendFilters(@Header("Authorization") accessToken: String?): Single<GenericFiltersModel>

    /**
     * The fixed page, limit and search pairs are sent together with every entry of the filters
     * map. A key that repeats one of the fixed names is sent twice. A null key or value in the map
     * makes Retrofit fail the request.
     */
    @GET("v1/store/courses/{courseId}/recommend/users")
    fun getRecommendUsers(@Header("Authorization") accessToken: String?, @Path("courseId") courseId: Int, @Query("page") page: Int,
                          @Query("limit") limit: Int, @Query("search") search: String?,
                          @QueryMap filters: Map<String, String>): Single<RecommendUserResponseModel>

    /**
     * The course id is in the path, and the list of recipients is in the body.
     */
    @POST("v1/store/courses/{courseId}/recommend")
    fun recommendCourse(@Header("Authorization") accessToken: String?, @Path("courseId") courseId: Int,
                        @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * batchCode is a non-null String here, so this path is always filled. It is still
     * percent-encoded as one segment.
     */
    @DELETE("v1/store/batches/{batchCode}")
    fun deleteOnlineBatch(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String): Single<BaseResponseModel>

    /**
     * As with getRecommendUsers, every map entry becomes its own query pair next to page, limit
     * and search. For example, {"lang":"en"} adds &lang=en.
     */
    @GET("v1/store/courses")
    fun getStoreCourses(@Header("Authorization") accessToken: String?, @Query("page") page: Int, @Query("limit") limit: Int,
                        @Query("search") search: String?, @QueryMap params: Map<String, String>): Single<CourseListModel>

    @GET("v1/store/filters")
    fun getStoreFilters(@Header("Authorization") accessToken: String?, @Query("tabCategoryId") tabCategoryId: Int): Single<GenericFiltersModel>

    /**
     * categoryIds is one required string, so several ids must already be joined into it by the
     * caller.
     */
    @GET("v1/store/categories/sub")
    fun getStoreSubCategories(@Header("Authorization") accessToken: String?, @Query("categoryIds") categoryIds: String): Single<StoreSubCategoriesModel>

    /**
     * The reply is wrapped in CourseDetailModel.Response, not returned as the bare model.
     */
    @GET("v1/store/courses/{courseId}")
    fun getStoreCourseDetails(@Header("Authorization") accessToken: String?, @Path("courseId") courseId: Int): Single<CourseDetailModel.Response>

    @POST("v1/store/courses/{courseId}/purchase")
    fun purchaseStoreCourse(@Header("Authorization") accessToken: String?, @Path("courseId") courseId: Int,
                            @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * batchCode fills the path and must not be null; batchId goes in the query only when non-null.
     * The reply is a single BatchList, the same type that createBatch and updateBatch return.
     */
    @GET("v1/batches/{batchCode}/details")
    fun getBatchDetails(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?,
                        @Query("batchId") batchId: String?): Single<BatchList>

    @GET("v1/batches/{batchCode}/tabs")
    fun getBatchTabs(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?): Single<BatchTabsOrderSettings>

    /**
     * Both the batch code and the resource id are path segments. A null batchCode fails the
     * request, and resourceId cannot be null.
     */
    @GET("v1/batches/{batchCode}/resources/{resourceId}/status")
    fun getResourceStatus(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?,
                          @Path("resourceId") resourceId: String): Single<ResourceStatusResponseModel>

    /**
     * The reply is a top-level JSON array read straight into an ArrayList, with no wrapper object.
     */
    @GET("v1/batches/{batchCode}/notices")
    fun getBatchNotices(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?): Single<ArrayList<NoticeHistoryItem>>

    /**
     * Creating and editing a notice both return the saved NoticeHistoryItem, so the caller can add
     * or replace it in its list without fetching again.
     */
    @POST("v1/batches/{batchCode}/notices")
    fun createNotice(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?,
                     @Body body: JsonObject): Single<NoticeHistoryItem>

    @PUT("v1/notices/{id}")
    fun editNotice(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject): Single<NoticeHistoryItem>

    @DELETE("v1/notices/{id}")
    fun deleteNotice(@Header("Authorization") accessToken: String?, @Path("id") id: Int): Single<BaseResponseModel>

    /**
     * page is required. The body is a bare array of SignUpsStudentModel with no total count, so
     * the end of the list can only be seen from the items returned.
     */
    @GET("v1/signups")
    fun getSignUps(@Header("Authorization") accessToken: String?, @Query("page") page: Int):
        Single<ArrayList<SignUpsStudentModel>>

    /**
     * The new subject comes back as a NameId, giving the caller its server id and name.
     */
    @POST("v1/subjects")
    fun addSubject(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<NameId>

    @POST("v1/batches")
    fun createBatch(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BatchList>

    @PUT("v1/batches/{batchCode}")
    fun updateBatch(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?, @Body body: JsonObject): Single<BatchList>

    @GET("v1/batches/{batchCode}/resources")
    fun getBatchResources(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?): Single<ArrayList<ResourceItem>>

    /**
     * Updating one resource returns a whole list of ResourceItem, not just the edited one.
     */
    @PUT("v1/resources/{id}")
    fun updateResource(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject): Single<ArrayList<ResourceItem>>

    /**
     * id is a non-null String, so the path is always complete.
     */
    @GET("v1/youtube/videos/{id}")
    fun getYoutubeDetails(@Header("Authorization") accessToken: String?, @Path("id") id: String): Single<YoutubeItem>

    /**
     * Adding a video replies with AppSharingData rather than the resource itself.
     */
    @POST("v1/batches/{batchCode}/resources")
    fun addBatchVideo(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?, @Body body: JsonObject): Single<AppSharingData>

    @GET("v1/reports/dashboard")
    fun getStudentDashboard(@Header("Authorization") accessToken: String?): Single<StudentDashboard>

    @GET("v1/reports/batches/{batchCode}/tests")
    fun getStudentBatchTests(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?):
        Single<StudentBatchTest.Response>

    /**
     * month, year and page are required Ints, so a month such as 3 with year 2 is sent exactly as
     * given. studentId is dropped when null.
     */
    @GET("v1/batches/{batchId}/attendance/student")
    fun getStudentAttendance(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int, @Query("month") month: Int,
                             @Query("year") year: Int, @Query("studentId") studentId: Int?, @Query("page") page: Int):
        Single<StudentAttendanceModel>

    /**
     * The class id in the path is the id of an attendance entry under the batch. The feedback text
     * goes in the body.
     */
    @POST("v1/batches/{batchId}/attendance/{id}/feedback")
    fun postClassFeedback(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int, @Path("id") id: Int,
                          @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * sortAsc is turned into its text form, so the URL carries sortAsc=true or sortAsc=false.
     * sortBy is omitted when null, while onlineTestType and page are always present.
     */
    @GET("v1/tests/{batchTestId}/stats")
    fun getTestStats(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int, @Query("page") page: Int,
                     @Query("sortBy") sortBy: String?, @Query("sortAsc") sortAsc: Boolean, @Query("onlineTestType") onlineTestType: Int):
        Single<BatchStats.Response>

    /**
     * The marks go in the body, and the reply is StudentMarks.UploadResponse.
     */
    @POST("v1/tests/{batchTestId}/marks")
    fun uploadTestMarks(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int, @Body body: JsonObject):
        Single<StudentMarks.UploadResponse>

    @PUT("v1/tests/{batchTestId}/sections")
    fun updateTestSections(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * batchCode goes in the query only when non-null. onlineTestType is always sent.
     */
    @DELETE("v1/tests/{batchTestId}")
    fun deleteTest(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int, @Query("batchCode") batchCode: String?,
                   @Query("onlineTestType") onlineTestType: Int): Single<BaseResponseModel>

    @PUT("v1/tests/{batchTestId}")
    fun updateTest(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * Practice tests are updated on their own path and return the same type as createPracticeTest.
     */
    @PUT("v1/tests/practice/{batchTestId}")
    fun updatePracticeTest(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int, @Body body: JsonObject):
        Single<CreatedPracticeTestResponse>

    /**
     * This call has no Authorization header. The organisation id is in the path; deviceId and
     * timezone are sent only when non-null.
     */
    @GET("v1/organisation/{orgId}/settings")
    fun getOrgSettings(@Path("orgId") orgId: Int, @Query("deviceId") deviceId: String?, @Query("timezone") timezone: String?): Single<OrgSettingsResponse>

    /**
     * Login sends no header and keeps the reply as a raw JsonObject, so callers must read any
     * token fields by name.
     */
    @POST("v1/auth/login")
    fun login(@Body body: JsonObject): Single<JsonObject>

    @GET("v1/users/me")
    fun getUserDetails(@Header("Authorization") accessToken: String?): Single<JsonObject>

    @GET("v1/organisation/tabs")
    fun getBottomTabs(@Header("Authorization") accessToken: String?): Single<BottomTabsResponse>

    @GET("v1/cards")
    fun fetchCards(@Header("Authorization") accessToken: String?): Single<FetchCardsResponseModel>

    /**
     * User settings are read and written as raw JsonObject on both sides. Their structure is set
     * only by the code that builds and reads them.
     */
    @GET("v1/users/settings")
    fun getUserSettings(@Header("Authorization") accessToken: String?): Single<JsonObject>

    @PUT("v1/users/settings")
    fun updateUserSettings(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<JsonObject>

    @GET("v1/organisation/users")
    fun getOrgUsers(@Header("Authorization") accessToken: String?): Single<JsonObject>

    @DELETE("v1/organisation/users/{id}")
    fun deleteOrgUser(@Header("Authorization") accessToken: String?, @Path("id") id: Int): Single<JsonObject>

    /**
     * The older live-data call takes numeric entityId and type. The v3 call below takes a string
     * entityType and an optional sessionId, but parses into the same LiveDataResponseModel.
     */
    @GET("v1/live/live-data")
    fun getLiveData(@Header("Authorization") accessToken: String?, @Query("entityId") entityId: Int,
                    @Query("type") type: Int): Single<LiveDataResponseModel>

    /**
     * sessionId is dropped when null; entityType and entityId are always sent.
     */
    @GET("v1/live/v3/live-data")
    fun getLiveDataV3(@Header("Authorization") accessToken: String?, @Query("entityType") entityType: String,
                      @Query("sessionId") sessionId: Int?, @Query("entityId") entityId: Int): Single<LiveDataResponseModel>

    /**
     * The two create calls parse into different models, CreateLiveSessionResponseModel and
     * CreateData. A session started through one version is read back with that version's get call.
     */
    @POST("v1/live/sessions")
    fun createLiveSession(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CreateLiveSessionResponseModel>

    @POST("v1/live/v3/sessions")
    fun createLiveSessionV3(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<CreateData>

    @GET("v1/live/sessions/{id}")
    fun getLiveSession(@Header("Authorization") accessToken: String?, @Path("id") id: Int): Single<ExistingData>

    /**
     * id is an Int? in the path, so a null id fails the request. entityType and entityId are
     * always sent as query values.
     */
    @GET("v1/live/v3/sessions/{id}")
    fun getLiveSessionV3(@Header("Authorization") accessToken: String?, @Path("id") id: Int?, @Query("entityType") entityType: String,
                         @Query("entityId") entityId: Int): Single<LiveSessionV3Response>

    /**
     * A null id here also fails the request before sending, even though the type allows it.
     */
    @DELETE("v1/live/sessions/{id}")
    fun deleteLiveSession(@Header("Authorization") accessToken: String?, @Path("id") id: Int?): Single<BaseResponseModel>

    /**
     * The assignee, folder and session lists share the generic LiveListResponse wrapper, each with
     * its own item type.
     */
    @GET("v1/live/assignees")
    fun getLiveAssignees(@Header("Authorization") accessToken: String?, @Query("courseIds") courseIds: String, @Query("page") page: Int,
                         @Query("limit") limit: Int): Single<LiveListResponse<AssigneeData>>

    @GET("v1/live/courses")
    fun getLiveCourses(@Header("Authorization") accessToken: String?, @Query("courseIds") courseIds: String, @Query("search") search: String?,
                       @Query("page") page: Int, @Query("listType") listType: Int): Single<LiveCourseListModel>

    /**
     * parentId is dropped when null, and courseIds is always sent as one string.
     */
    @GET("v1/live/folders")
    fun getRecordingFolders(@Header("Authorization") accessToken: String?, @Query("courseIds") courseIds: String,
                            @Query("parentId") parentId: Int?): Single<LiveListResponse<FolderDetailsResult>>

    /**
     * The v1 join has no body and parses into JoinHMSSessionResponseModel. The v3 join sends a
     * body and parses into JoinHmsSessionResponseV3.
     */
    @POST("v1/live/sessions/{id}/join")
    fun joinLiveSession(@Header("Authorization") accessToken: String?, @Path("id") id: Int): Single<JoinHMSSessionResponseModel>

    @POST("v1/live/v3/sessions/{id}/join")
    fun joinLiveSessionV3(@Header("Authorization") accessToken: String?, @Path("id") id: Int?, @Body body: JsonObject): Single<JoinHmsSessionResponseV3>

    /**
     * Both the session id and the course id are typed as String here, unlike the Int ids of the
     * other live calls.
     */
    @GET("v1/live/sessions/{id}/trial")
    fun getTrialClassDeeplink(@Header("Authorization") accessToken: String?, @Path("id") sessionId: String,
                              @Query("courseId") courseId: String): Single<JsonObject>

    @POST("v1/live/sessions/{id}/events")
    fun sendLiveEvent(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject): Single<BaseResponseModel>

    @GET("v1/live/sessions")
    fun getLiveSessions(@Header("Authorization") accessToken: String?, @Query("entityId") entityId: Int,
                        @Query("type") type: Int): Single<LiveListResponse<LiveSessionItem>>

    /**
     * section, type and page are always sent; query and tutorId are dropped when null. tutorId is
     * a String here, not an Int as in the payment calls.
     */
    @GET("v1/chats/conversations")
    fun getConversations(@Header("Authorization") accessToken: String?, @Query("section") section: String, @Query("type") type: Int,
                         @Query("query") query: String?, @Query("tutorId") tutorId: String?, @Query("page") page: Int):
        Single<ConversationModelV2>

    @GET("v1/chats/conversations/{id}")
    fun getConversation(@Header("Authorization") accessToken: String?, @Path("id") id: String?):
        Single<ConversationModelV2>

    @GET("v1/chats/tutors")
    fun getChatTutors(@Header("Authorization") accessToken: String?): Single<TutorListItemModel.Response>

    /**
     * after is a Long and is sent as its decimal text. The events come back as a raw JsonObject.
     */
    @GET("v1/chats/events")
    fun getChatEvents(@Header("Authorization") accessToken: String?, @Query("after") after: Long): Single<JsonObject>

    /**
     * Both the conversation id and the message id are non-null path segments, and the new status
     * goes in the body.
     */
    @PUT("v1/chats/conversations/{id}/messages/{messageId}/status")
    fun sendMessageStatus(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String, @Path("messageId") messageId: String,
                          @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * A direct chat is opened with POST and replies with a message list, not with a conversation
     * object.
     */
    @POST("v1/chats/direct")
    fun openDirectChat(@Header("Authorization") accessToken: String?, @Body body: JsonObject):
        Single<MessageV2.ListResponse>

    @GET("v1/chats/conversations/{id}/messages")
    fun getMessages(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String?):
        Single<MessageV2.ListResponse>

    /**
     * Sending a message returns MessageV2.ListResponse, the same type getMessages returns. The
     * reply can therefore be merged into the list the caller already has.
     */
    @POST("v1/chats/conversations/{id}/messages")
    fun sendMessage(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String?, @Body body: JsonObject):
        Single<MessageV2.ListResponse>

    /**
     * type, batchId, folderId, page and limit are all required and always sent. tags, search and
     * sortBy are dropped when null.
     */
    @GET("v1/study-material")
    fun getStudyMaterial(@Header("Authorization") accessToken: String?, @Query("type") type: Int, @Query("batchId") batchId: Int,
                         @Query("folderId") folderId: Int, @Query("tags") tags: String?, @Query("search") search: String?,
                         @Query("sortBy") sortBy: String?, @Query("page") page: Int, @Query("limit") limit: Int):
        Single<MultilevelFolderResponse>

    /**
     * Folders and attachments are changed through separate paths. Every one of these calls returns
     * a raw JsonObject, so callers read the result fields by name.
     */
    @POST("v1/study-material/folders")
    fun createStudyMaterialFolder(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<JsonObject>

    @PUT("v1/study-material/folders/{id}")
    fun updateStudyMaterialFolder(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    @DELETE("v1/study-material/folders/{id}")
    fun deleteStudyMaterialFolder(@Header("Authorization") accessToken: String?, @Path("id") id: Int): Single<JsonObject>

    @POST("v1/study-material/attachments")
    fun addStudyMaterialAttachments(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<JsonObject>

    @PUT("v1/study-material/attachments/{id}")
    fun renameStudyMaterialAttachment(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject): Single<JsonObject>

    @DELETE("v1/study-material/attachments/{id}")
    fun deleteStudyMaterialAttachment(@Header("Authorization") accessToken: String?, @Path("id") id: Int): Single<JsonObject>

    /**
     * The link is saved per batch through a PUT whose batch id is in the path.
     */
    @PUT("v1/study-material/batches/{batchId}/link")
    fun saveStudyMaterialLink(@Header("Authorization") accessToken: String?, @Path("batchId") batchId: Int, @Body body: JsonObject): Single<JsonObject>

    @GET("v1/tags")
    fun getTags(@Header("Authorization") accessToken: String?): Single<TagListModel>

    @GET("v1/free-resources/videos")
    fun getFreeVideos(@Header("Authorization") accessToken: String?): Single<ArrayList<ResourceItem>>

    /**
     * orgId is a required query value. id is a nullable path value, so a null id fails the
     * request.
     */
    @GET("v1/free-resources/videos/{id}/status")
    fun getVideoStatus(@Header("Authorization") accessToken: String?, @Path("id") id: String?, @Query("orgId") orgId: Int):
        Single<ResourceStatusResponseModel>

    /**
     * type and page are required. The list arrives wrapped in NotificationData.ListResponse.
     */
    @GET("v1/notifications")
    fun getNotifications(@Header("Authorization") accessToken: String?, @Query("type") type: String, @Query("page") page: Int):
        Single<NotificationData.ListResponse>

    @POST("v1/notifications")
    fun createNotification(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<JsonObject>

    /**
     * id is nullable in the path, so a null id fails the request. deleteNotification below takes a
     * non-null id.
     */
    @PUT("v1/notifications/{id}")
    fun updateNotification(@Header("Authorization") accessToken: String?, @Path("id") id: String?, @Body body: JsonObject): Single<JsonObject>

    @DELETE("v1/notifications/{id}")
    fun deleteNotification(@Header("Authorization") accessToken: String?, @Path("id") id: String): Single<BaseResponseModel>

    @PUT("v1/notifications/{id}/read")
    fun markNotificationRead(@Header("Authorization") accessToken: String?, @Path("id") id: String?): Single<BaseResponseModel>

    /**
     * The unread count comes back as a raw JsonObject, not as a number.
     */
    @GET("v1/notifications/unread-count")
    fun getUnreadNotificationCount(@Header("Authorization") accessToken: String?): Single<JsonObject>

    /**
     * This posts a body but only reads the SMS count for it; it replies with SmsCountDetailModel.
     */
    @POST("v1/notifications/sms-count")
    fun getSmsCount(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<SmsCountDetailModel>

    /**
     * query, sortBy, type and page are all non-null, so every pair is always present, even when
     * query is an empty string.
     */
    @GET("v1/batches/listing")
    fun getBatchesListing(@Header("Authorization") accessToken: String?, @Query("query") query: String, @Query("sortBy") sortBy: String,
                          @Query("type") type: Int, @Query("page") page: Int): Single<BatchesListingModel>

    /**
     * Per its model, the balance is a double in rupees, while WalletOrder keeps amounts as a long
     * in paise. An order of 50000 paise therefore matches 500.0 rupees.
     */
    @GET("v1/wallet/balance")
    fun getWalletBalance(@Header("Authorization") accessToken: String?): Single<WalletBalanceModel>

    /**
     * The body describes the top-up. The returned WalletOrder carries the orderId that
     * getWalletOrder needs later.
     */
    @POST("v1/wallet/orders")
    fun createWalletOrder(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<WalletOrder>

    /**
     * orderId is nullable in the path, so a null id fails the request before sending. The status
     * field is filled only in the reply of this call.
     */
    @GET("v1/wallet/orders/{orderId}")
    fun getWalletOrder(@Header("Authorization") accessToken: String?, @Path("orderId") orderId: String?): Single<WalletOrder>

    /**
     * Paying from the wallet returns only BaseResponseModel, so a new balance has to be read again
     * through getWalletBalance.
     */
    @POST("v1/wallet/pay")
    fun payFromWallet(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * type is dropped when null; page and limit are always sent. The reply holds one page of
     * transactions plus totalCount. With limit 10 and totalCount 25 there are three pages.
     */
    @GET("v1/wallet/transactions")
    fun getWalletTransactions(@Header("Authorization") accessToken: String?, @Query("type") type: String?, @Query("page") page: Int,
                              @Query("limit") limit: Int): Single<WalletTransaction.ListModel>

    @GET("v1/credits/header")
    fun getCreditsHeader(@Header("Authorization") accessToken: String?): Single<HeaderData.Response>

    /**
     * The email details reuse SmsDetailsModel, so both kinds of credit are read through one model.
     */
    @GET("v1/credits/email")
    fun getEmailDetails(@Header("Authorization") accessToken: String?): Single<SmsDetailsModel>

    @POST("v1/credits/email")
    fun rechargeEmail(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * page is required; query is dropped when null. The batch is addressed by its code in the
     * path.
     */
    @GET("v1/batches/{batchCode}/tests")
    fun getBatchTests(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?, @Query("page") page: Int,
                      @Query("query") query: String?): Single<BatchTestList>

    @GET("v1/tests/{batchTestId}/link")
    fun getTestLink(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int):
        Single<TestLinkModel>

    /**
     * batchCode here is an optional query value, unlike the path batchCode of the batch calls.
     */
    @GET("v1/tests/{batchTestId}/result")
    fun getStudentTestStats(@Header("Authorization") accessToken: String?, @Path("batchTestId") batchTestId: Int,
                            @Query("batchCode") batchCode: String?): Single<StudentTestStatsv2.Response>
    /**
     * page and limit are required; search is dropped when null.
     */
    @GET("v1/coupons")
    fun getCoupons(@Header("Authorization") accessToken: String?, @Query("search") search: String?, @Query("page") page: Int,
                   @Query("limit") limit: Int): Single<CouponListingBaseModel>

    @GET("v1/coupons/share-settings")
    fun getCouponShareSettings(@Header("Authorization") accessToken: String?): Single<JsonObject>

    /**
     * The code to check goes in the query, where it is percent-encoded, and not in the path.
     */
    @GET("v1/coupons/check")
    fun checkCouponCode(@Header("Authorization") accessToken: String?, @Query("code") code: String):
        Single<CouponBaseModel>

    @GET("v1/coupons/{code}")
    fun getCoupon(@Header("Authorization") accessToken: String?, @Path("code") code: String):
        Single<CouponBaseModel>

    /**
     * This path and the one of getCoupon differ only by the trailing /details segment. A null code
     * fails the request.
     */
    @GET("v1/coupons/{code}/details")
    fun getCouponDetails(@Header("Authorization") accessToken: String?, @Path("code") code: String?):
        Single<CouponDetailsResponse>

    /**
     * The body is a typed CouponCreateModel, turned into JSON by the Retrofit converter, and not a
     * hand-built JsonObject.
     */
    @POST("v1/coupons")
    fun createCoupon(@Header("Authorization") accessToken: String?, @Body body: CouponCreateModel):
        Single<CouponUpdateResponse>

    /**
     * Because the body is Any, any object the configured converter can serialise is accepted. A
     * mismatch only shows up at runtime.
     */
    @PUT("v1/coupons/{code}")
    fun updateCoupon(@Header("Authorization") accessToken: String?, @Path("code") code: String?, @Body body: Any):
        Single<CouponUpdateResponse>

    /**
     * updateCouponStatus and changeCouponStatus send the same PUT; only the parse type differs.
     * deleteCoupon and removeCoupon likewise share one DELETE.
     */
    @PUT("v1/coupons/{code}/status")
    fun updateCouponStatus(@Header("Authorization") accessToken: String?, @Path("code") code: String?, @Body body: JsonObject):
        Single<CouponStatusResponse>

    @PUT("v1/coupons/{code}/status")
    fun changeCouponStatus(@Header("Authorization") accessToken: String?, @Path("code") code: String?, @Body body: JsonObject):
        Single<CouponUpdateResponse>

    @DELETE("v1/coupons/{code}")
    fun deleteCoupon(@Header("Authorization") accessToken: String?, @Path("code") code: String?):
        Single<CouponUpdateResponse>

    @DELETE("v1/coupons/{code}")
    fun removeCoupon(@Header("Authorization") accessToken: String?, @Path("code") code: String?):
        Single<CouponStatusResponse>

    /**
     * part fills the last path segment and is encoded as one segment. For example, code SAVE10
     * with part batches requests v1/coupons/SAVE10/batches.
     */
    @GET("v1/coupons/{code}/{part}")
    fun getCouponRows(@Header("Authorization") accessToken: String?, @Path("code") code: String?, @Path("part") part: String):
        Single<CouponRowsResponse>

    /**
     * The options list reuses CouponRowsResponse, so options and attached rows share one model.
     */
    @GET("v1/coupon-options/{part}")
    fun getCouponOptions(@Header("Authorization") accessToken: String?, @Path("part") part: String, @Query("search") search: String?):
        Single<CouponRowsResponse>

    /**
     * Applying a coupon replies with CourseCouponApplyModel. Removing it goes through a DELETE on
     * a separate store path.
     */
    @POST("v1/store/coupons/apply")
    fun applyCoupon(@Header("Authorization") accessToken: String?, @Body body: JsonObject):
        Single<CourseCouponApplyModel>

    @DELETE("v1/store/coupons/{code}")
    fun removeAppliedCoupon(@Header("Authorization") accessToken: String?, @Path("code") code: String?): Single<BaseResponseModel>

    @GET("v1/store/gateways")
    fun getPaymentGateways(@Header("Authorization") accessToken: String?): Single<GatewaysPayloadData>

    /**
     * The offline data goes out in one JsonObject body, and the reply stays raw JSON.
     */
    @POST("v1/offline/sync")
    fun syncOfflineData(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<JsonObject>

    /**
     * checkUser and loginAsGuest send no header. Like login, they leave their reply as a raw
     * JsonObject.
     */
    @POST("v1/auth/check-user")
    fun checkUser(@Body body: JsonObject): Single<JsonObject>

    @POST("v1/auth/guest")
    fun loginAsGuest(@Body body: JsonObject): Single<JsonObject>

    /**
     * This is the unauthenticated twin of uploadAttachment and has the same reply type.
     */
    @POST("v1/uploads/public")
    fun uploadPublicAttachment(@Body body: JsonObject): Single<AttachmentUploadModel>

    @GET("v1/enquiries/filters")
    fun getEnquiryFilters(@Header("Authorization") accessToken: String?): Single<EnquiryFilters>

    /**
     * parentId is a required Int in the path, and the new details go in the body.
     */
    @PUT("v1/parents/{parentId}")
    fun updateParent(@Header("Authorization") accessToken: String?, @Path("parentId") parentId: Int, @Body body: JsonObject):
        Single<BaseResponseModel>
    /**
     * Joining is a POST with no body; the batch code in the path is the only input, and a null
     * code fails the request.
     */
    @POST("v1/batches/{batchCode}/join")
    fun joinBatch(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?): Single<JsonObject>
    /**
     * The sticky card is fetched and dismissed on the same base path. Dismissal has no body, so
     * the server knows the user only from the token.
     */
    @GET("v1/home/sticky-card")
    fun getStickyCard(@Header("Authorization") accessToken: String?): Single<DynamicCardCommonResponseModel>
    @GET("v1/home/roadblocks")
    fun getRoadblocks(@Header("Authorization") accessToken: String?): Single<InAppRoadblockResponseModel>
    @POST("v1/home/sticky-card/dismiss")
    fun dismissStickyCard(@Header("Authorization") accessToken: String?): Single<BaseResponseModel>
    /**
     * Faculty can be added to a batch by its code or to a course by its numeric id. Both return
     * raw JSON.
     */
    @POST("v1/batches/{batchCode}/faculty")
    fun addBatchFaculty(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?,
                        @Body body: JsonObject): Single<JsonObject>

    @POST("v1/courses/{courseId}/faculty")
    fun addCourseFaculty(@Header("Authorization") accessToken: String?, @Path("courseId") courseId: Int,
                         @Body body: JsonObject): Single<JsonObject>

    /**
     * kind fills a path segment, so its value decides which URL is called, for example
     * v1/caretakers/parents for "parents".
     */
    @POST("v1/caretakers/{kind}")
    fun addCaretakers(@Header("Authorization") accessToken: String?, @Path("kind") kind: String,
                      @Body body: JsonObject): Single<JsonObject>

    /**
     * folderId is dropped when null; the list comes back as a raw JsonObject.
     */
    @GET("v1/free-tests")
    fun getFreeTests(@Header("Authorization") accessToken: String?, @Query("folderId") folderId: String?): Single<JsonObject>

    @POST("v1/free-tests")
    fun importFreeTest(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * id is nullable in the path, so a null id fails the request before sending.
     */
    @PUT("v1/free-tests/{id}")
    fun updateFreeTest(@Header("Authorization") accessToken: String?, @Path("id") id: String?,
                       @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * This PUT to the profile path saves one section of it. getProfileTabs uses the same path with
     * GET.
     */
    @PUT("v1/users/{id}/profile")
    fun saveProfileSection(@Header("Authorization") accessToken: String?, @Path("id") userId: Int, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * The email check and the OTP calls each send their own request. This interface imposes no
     * order between them, so callers decide the sequence.
     */
    @POST("v1/profile/email/check")
    fun checkProfileEmail(@Header("Authorization") accessToken: String?, @Body body: JsonObject):
        Single<VerifyEmailResponseModel>

    /**
     * Sending the profile OTP needs only the token, and the code is then submitted to
     * verifyProfileOtp in its body.
     */
    @POST("v1/profile/otp")
    fun sendProfileOtp(@Header("Authorization") accessToken: String?): Single<BaseResponseModel>

    @POST("v1/profile/otp/verify")
    fun verifyProfileOtp(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<BaseResponseModel>

    @POST("v1/chats/groups")
    fun createGroup(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<JsonObject>

    /**
     * conversationId, query and page are all non-null, so each is always sent, even when query is
     * an empty string.
     */
    @GET("v1/chats/conversations/{id}/participants")
    fun getParticipants(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String, @Query("query") query: String,
                        @Query("page") page: Int): Single<ParticipantsResponseModel>

    @POST("v1/chats/conversations/{id}/participants")
    fun addParticipants(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String, @Body body: JsonObject): Single<JsonObject>

    /**
     * The user id in the path picks which participant is removed or has their reply permission
     * changed.
     */
    @DELETE("v1/chats/conversations/{id}/participants/{userId}")
    fun removeParticipant(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String, @Path("userId") userId: Int): Single<JsonObject>

    @PUT("v1/chats/conversations/{id}/participants/{userId}/reply")
    fun updateReplyPermission(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String, @Path("userId") userId: Int,
                              @Body body: JsonObject): Single<JsonObject>

    @PUT("v1/chats/conversations/{id}")
    fun updateGroupName(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String, @Body body: JsonObject): Single<JsonObject>

    /**
     * The conversation id may be null in the type, but a null value fails the request. messageId
     * is required.
     */
    @DELETE("v1/chats/conversations/{id}/messages/{messageId}")
    fun deleteMessage(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String?, @Path("messageId") messageId: String):
        Single<JsonObject>

    @PUT("v1/chats/conversations/{id}/messages/{messageId}/pin")
    fun pinMessage(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String?, @Path("messageId") messageId: String,
                   @Body body: JsonObject): Single<JsonObject>

    /**
     * Both ids are nullable path values, and either being null fails the request before sending.
     */
    @POST("v1/chats/conversations/{id}/messages/{messageId}/report")
    fun reportMessage(@Header("Authorization") accessToken: String?, @Path("id") conversationId: String?, @Path("messageId") messageId: String?,
                      @Body body: JsonObject): Single<JsonObject>
    /**
     * page and limit are required Ints and are always sent.
     */
    @GET("v1/grow/my-videos")
    fun getMyVideos(@Header("Authorization") accessToken: String?, @Query("page") page: Int, @Query("limit") limit: Int):
        Single<MyVideosTemplatesModel>

    @DELETE("v1/grow/my-videos/{videoId}")
    fun deleteMyVideo(@Header("Authorization") accessToken: String?, @Path("videoId") videoId: String): Single<JsonObject>

    /**
     * The recipients come back as a bare array of NameId with no wrapper.
     */
    @GET("v1/grow/templates/{templateId}/recipients")
    fun getGrowTemplateRecipients(@Header("Authorization") accessToken: String?, @Path("templateId") templateId: String,
                                  @Query("type") type: String): Single<ArrayList<NameId>>

    /**
     * batchCode and courseId are each dropped when null, so the form can be asked for with either
     * one, both or neither.
     */
    @GET("v1/grow/templates/{templateId}/form")
    fun getGrowTemplateForm(@Header("Authorization") accessToken: String?, @Path("templateId") templateId: String,
                            @Query("batchCode") batchCode: String?, @Query("courseId") courseId: String?):
        Single<GrowVideoTemplateFormModel>

    /**
     * The template id is in the path; the video details go in the body.
     */
    @POST("v1/grow/templates/{templateId}/videos")
    fun createGrowVideo(@Header("Authorization") accessToken: String?, @Path("templateId") templateId: String,
                        @Body body: JsonObject): Single<JsonObject>

    @GET("v1/store/user-state")
    fun getUserState(@Header("Authorization") accessToken: String?): Single<JsonObject>

    /**
     * Here the course id is a String in the path, unlike the Int course ids of the other store
     * calls.
     */
    @GET("v1/store/courses/{id}/bundles")
    fun getBundleRecommendations(@Header("Authorization") accessToken: String?, @Path("id") courseId: String):
        Single<BaseBundleModel>

    /**
     * courseIds is dropped when null, which leaves only the path course id in the request.
     */
    @GET("v1/store/courses/{id}/pricing")
    fun getBundlePricing(@Header("Authorization") accessToken: String?, @Path("id") courseId: String,
                         @Query("courseIds") courseIds: String?): Single<CourseCouponsModel>

    /**
     * The order is created with POST and then checked through verifyBundlePayment using the
     * orderId from the reply. Both replies stay raw JsonObject.
     */
    @POST("v1/store/orders")
    fun createBundleOrder(@Header("Authorization") accessToken: String?, @Body body: JsonObject): Single<JsonObject>

    /**
     * orderId is a non-null path value, and the payment proof goes in the body.
     */
    @POST("v1/store/orders/{orderId}/verify")
    fun verifyBundlePayment(@Header("Authorization") accessToken: String?, @Path("orderId") orderId: String,
                            @Body body: JsonObject): Single<JsonObject>
    /**
     * The homework list is a bare array. create and update each return the single saved
     * AssignmentDetail.
     */
    @GET("v1/batches/{batchCode}/homework")
    fun getBatchHomework(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?):
        Single<ArrayList<AssignmentDetail>>

    @POST("v1/batches/{batchCode}/homework")
    fun createHomework(@Header("Authorization") accessToken: String?, @Path("batchCode") batchCode: String?, @Body body: JsonObject):
        Single<AssignmentDetail>

    @PUT("v1/homework/{id}")
    fun updateHomework(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Body body: JsonObject):
        Single<AssignmentDetail>
    /**
     * Every filter map entry becomes one query pair, so {"status":"open","page":"2"} gives
     * ?status=open&page=2. A null key or value fails the request.
     */
    @GET("v1/enquiries")
    fun getEnquiries(@Header("Authorization") accessToken: String?, @QueryMap filters: Map<String, String>):
        Single<ArrayList<Enquiry>>

    /**
     * The typed Enquiry is serialised as the body, and the saved Enquiry is parsed back from the
     * reply.
     */
    @POST("v1/enquiries")
    fun createEnquiry(@Header("Authorization") accessToken: String?, @Body enquiry: Enquiry):
        Single<Enquiry>

    @PUT("v1/enquiries/{id}")
    fun updateEnquiry(@Header("Authorization") accessToken: String?, @Path("id") id: Int,
                      @Body enquiry: Enquiry): Single<Enquiry>

    /**
     * tutorId is a non-null Int here and is always sent, unlike the optional tutorId of the
     * payment calls.
     */
    @DELETE("v1/enquiries/{id}")
    fun deleteEnquiry(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int):
        Single<BaseResponseModel>

    @PUT("v1/enquiries/{id}/status")
    fun updateEnquiryStatus(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int,
                            @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * history is a required Int, sent as a number such as 0 or 1 rather than as a boolean.
     */
    @GET("v1/enquiries/{id}/activities")
    fun getEnquiryActivities(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int,
                             @Query("history") history: Int): Single<EnquiryListActivityModel>

    /**
     * The typed EnquiryActivity is serialised as the body. tutorId is always in the query.
     */
    @POST("v1/enquiries/{id}/activities")
    fun scheduleEnquiryActivity(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Query("tutorId") tutorId: Int,
                                @Body activity: EnquiryActivity): Single<BaseResponseModel>

    /**
     * The enquiry id and the activity id are both path segments. The change to the activity goes
     * in the body.
     */
    @PUT("v1/enquiries/{id}/activities/{activityId}")
    fun markEnquiryActivity(@Header("Authorization") accessToken: String?, @Path("id") id: Int, @Path("activityId") activityId: Int,
                            @Query("tutorId") tutorId: Int, @Body body: JsonObject): Single<BaseResponseModel>
}
