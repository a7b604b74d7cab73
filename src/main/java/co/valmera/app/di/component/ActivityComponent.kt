/*
 * Declares the per-activity child graph of AppComponent. It joins ActivityModule, which carries
 * one activity, with feature modules that alias presenter classes to their contracts, and it can
 * also use every binding of the parent, such as the view model factory and the network singletons.
 * A screen gets it through AppComponent.activityComponent(ActivityModule(activity)) and then calls
 * the inject overload for its own type, which fills that type's @Inject members. The component has
 * no scope, so each injection builds new unscoped objects, while @Singleton ones come shared from
 * the parent.
 */
package co.valmera.app.di.component

import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.di.module.ActivityModule
import co.valmera.app.di.module.AuthModule
import co.valmera.app.di.module.CreateTestModule
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.otp.OtpActivity
import co.valmera.app.ui.tutor.createtest.selectchapter.SelectChapterFragment
import co.valmera.app.ui.tutor.createtest.selecttopic.SelectTopicFragment
import co.valmera.app.ui.tutor.createtest.testtimings.TestTimingsFragment
import co.valmera.app.ui.tutor.createtest.testtype.TestTypeFragment
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.common.creditmanagement.info.CreditInfoActivity
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.leaderboard.LeaderBoardFragment

import co.valmera.app.di.module.FeesModule
import co.valmera.app.di.module.ClassesModule
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.PaymentNotificationsActivity
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.ui.common.videostore.categoryListing.CategoryListingActivity

import co.valmera.app.ui.student.onboardingKyc.StudentKycActivity
import co.valmera.app.ui.student.cms.question.SingleQuesFragment
import co.valmera.app.di.module.StudentModule
import dagger.Subcomponent

/**
 * Bindings of these modules exist only in this component, not in AppComponent; each contract may
 * be bound once across them and the parent, or the graph fails to build.
 */
@Subcomponent(
    modules = [
        ActivityModule::class,
        CreateTestModule::class,
        AuthModule::class,
        FeesModule::class,
        ClassesModule::class,
        StudentModule::class,
        co.valmera.app.di.module.BatchesModule::class,
        co.valmera.app.di.module.CouponsModule::class,
        co.valmera.app.di.module.OfflineModule::class,
        co.valmera.app.di.module.SignupModule::class,
        co.valmera.app.di.module.WalletModule::class,
    ]
)
interface ActivityComponent {

    fun inject(activity: BaseActivity)

    /**
     * ValmeraBuildInfo sits in the root package, not under ui, yet injecting it still needs this
     * child graph and so an ActivityModule built around an AppCompatActivity.
     */
    fun inject(activity: ValmeraBuildInfo)

    /**
     * The create-test steps and CreateTestActivity can receive the presenters CreateTestModule
     * aliases; a contract field declared with another view type argument finds no binding.
     */
    fun inject(fragment: TestTypeFragment)

    fun inject(fragment: SelectChapterFragment)

    fun inject(fragment: SelectTopicFragment)

    fun inject(fragment: TestTimingsFragment)

    /**
     * AuthModule supplies OtpPresenter<OtpView> here as OtpPresenterImpl; loginV2's OtpFragment
     * further down is a separate type with its own overload.
     */
    fun inject(activity: OtpActivity)

    fun inject(activity: AddContactManuallyActivity)

    fun inject(activity: CustomGradingActivity)

    fun inject(activity: CreditInfoActivity)

    fun inject(fragment: LeaderBoardFragment)

    /**
     * This screen and the fee-record, payments, SMS recharge and structures screens below share
     * packages with the presenters FeesModule binds, so those contracts can be injected into them.
     */
    fun inject(activity: PaymentNotificationsActivity)

    fun inject(activity: PaymentsInstallmentsActivity)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.PaymentsActivity)

    fun inject(fragment: co.valmera.app.ui.tutor.feemanagement.upcoming.UpcomingFragment)

    fun inject(fragment: co.valmera.app.ui.tutor.feemanagement.paid.PaidFragment)

    fun inject(fragment: co.valmera.app.ui.tutor.feemanagement.students.list.PaymentStudentsFragment)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity)

    fun inject(activity: co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.settings.PaymentSettingsActivity)

    fun inject(activity: co.valmera.app.ui.student.payfee.PayFeeActivity)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist.StudentListActivity)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.settings.structures.StructuresSettingsActivity)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.structure.FeeStructureActivity)

    fun inject(activity: co.valmera.app.ui.tutor.feemanagement.structure.installments.StructureInstallmentsActivity)

    fun inject(activity: co.valmera.app.ui.common.creditmanagement.CreditManagementActivity)

    fun inject(activity: co.valmera.app.ui.tutor.createtest.CreateTestActivity)

    /**
     * ClassesModule binds createclass's Presenter<CreateClassView> to ClassPresenter for these two
     * screens' package, and the attendance MvpPresenter for AttendanceActivity's.
     */
    fun inject(activity: co.valmera.app.ui.tutor.createclass.CreateClassActivity)

    fun inject(activity: co.valmera.app.ui.tutor.createclass.UpdateClassActivity)

    fun inject(activity: co.valmera.app.ui.tutor.attendance.AttendanceActivity)

    /**
     * A screen here that injects ViewModelProvider.Factory gets ViewModelFactory from the parent,
     * whose map includes StudentKycViewModel.
     */
    fun inject(activity: StudentKycActivity)

    /**
     * StudentModule binds MvpPresenter<Any>; since Dagger keys include type arguments, a field
     * declared as MvpPresenter<Any> resolves to SingleQuesPresenter and other arguments find no
     * binding.
     */
    fun inject(fragment: SingleQuesFragment)

    fun inject(activity: FeedbackActivity)

    fun inject(activity: CategoryActivity)

    fun inject(activity: CategoryListingActivity)

    fun inject(activity: SelectTagsActivity)

    /**
     * Declaration order and blank lines mean nothing to Dagger; only each overload's parameter
     * type counts, and no type may appear twice.
     */
    fun inject(activity: co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity)
    fun inject(activity: co.valmera.app.ui.common.userprofile.UserProfileActivity)

    fun inject(fragment: co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment)
    fun inject(activity: co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.courseListing.CourseListingActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.ContentActivity)
    fun inject(activity: co.valmera.app.ui.common.videostore.batchdetail.settings.OnlineBatchSettingsActivity)

    fun inject(activity: co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity)

    fun inject(activity: co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity)
    /**
     * BatchesModule aliases StudentsPresenter to StudentsMvpPresenter<StudentsView> in this
     * fragment's package; the two screens after it live there too.
     */
    fun inject(fragment: co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment)

    fun inject(fragment: co.valmera.app.ui.tutor.batchdetails.students.BatchStudentFragment)

    fun inject(activity: co.valmera.app.ui.tutor.batchdetails.students.RequestedStudentsActivity)

    fun inject(activity: co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity)

    fun inject(fragment: co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment)

    /**
     * BatchesModule's MvpPresenter<MvpView> binding to SelectStudentsPresenter belongs to this
     * fragment's package.
     */
    fun inject(fragment: co.valmera.app.ui.tutor.createbatch.selectstudents.SelectStudentsFragment)

    fun inject(fragment: co.valmera.app.ui.common.selectcontacts.SelectContactsFragment)

    fun inject(activity: co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceActivity)
    fun inject(activity: co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity)
    fun inject(fragment: co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment)
    fun inject(activity: co.valmera.app.ui.student.testdetails.StudentTestPerformanceActivity)
    fun inject(activity: co.valmera.app.ui.student.batchdetails.StudentBatchDetailsActivity)

    fun inject(fragment: co.valmera.app.ui.student.dashboard.StudentDashboardFragment)
    fun inject(fragment: co.valmera.app.ui.student.attendance.StudentAttendanceFragment)
    fun inject(activity: co.valmera.app.ui.tutor.testdetails.TestPerformanceActivity)
    fun inject(fragment: co.valmera.app.ui.tutor.testdetails.stats.TestStatsFragment)
    fun inject(activity: co.valmera.app.ui.tutor.testdetails.testupdate.UpdateTestActivity)
    fun inject(activity: co.valmera.app.ui.student.cms.instructions.InstructionsActivity)
    fun inject(activity: co.valmera.app.ui.common.liveClasses.GlobalFolderActivity)

    fun inject(activity: co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity)

    /**
     * The antmedia SessionViewModel and LiveSessionViewModel are registered in the parent's view
     * model map.
     */
    fun inject(activity: co.valmera.app.ui.antmedia.ui.session.activities.SessionPreviewActivity)
    fun inject(activity: co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity)
    fun inject(activity: co.valmera.app.ui.common.freeresources.FreeResourcesActivity)
    fun inject(fragment: co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment)
    /**
     * The splash and loginV2 packages also hold SplashViewModel and LoginViewModel, which the
     * parent's map registers.
     */
    fun inject(activity: co.valmera.app.ui.common.splash.KSplashActivity)
    fun inject(activity: co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity)
    fun inject(fragment: co.valmera.app.ui.common.loginV2.OtpFragment)
    fun inject(activity: co.valmera.app.ui.tutor.home.HomeActivity)
    fun inject(activity: co.valmera.app.ui.student.home.StudentHomeActivity)
    fun inject(activity: co.valmera.app.ui.common.settings.SettingsActivity)
    fun inject(activity: co.valmera.app.ui.common.dynamicscreen.DynamicScreenActivity)
    fun inject(activity: co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity)
    fun inject(fragment: co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment)
    fun inject(activity: co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity)
    fun inject(activity: co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity)

    fun inject(fragment: co.valmera.app.ui.common.notifications.recieve.NotificationPanelFragment)

    /**
     * WalletViewModel and TransactionViewModel share this package and are in the parent's view
     * model map.
     */
    fun inject(activity: co.valmera.app.ui.tutor.wallet.WalletActivity)
    fun inject(activity: co.valmera.app.ui.tutor.wallet.TransactionsHistoryActivity)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponRows.CouponRowsActivity)
    /**
     * OfflineModule binds both download presenters from the package these two activities share.
     */
    fun inject(activity: co.valmera.app.ui.common.offline.download.OfflineDownloadActivity)

    fun inject(activity: co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity)
    fun inject(activity: co.valmera.app.ui.tutor.enquiry.list.filter.EnquiryFilterActivity)
    fun inject(activity: co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity)
    fun inject(activity: co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity)
    fun inject(activity: co.valmera.app.ui.common.edituserprofile.EditUserProfile)
    fun inject(activity: co.valmera.app.ui.common.notifications.details.NotificationDetailActivity)
    /**
     * Any coupon screen that injects DatePickerDialogFragment gets a new one each time, as
     * CouponsModule's provider has no scope.
     */
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType)
    fun inject(activity: co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon)
    /**
     * The sign-up screens after this one share packages with the three presenters SignupModule
     * aliases: signupType, signup and registrationtutor.
     */
    fun inject(activity: co.valmera.app.ui.common.checkUser.CheckUserActivity)
    fun inject(activity: co.valmera.app.ui.common.signupType.SignUpTypeActivity)
    fun inject(activity: co.valmera.app.ui.common.signup.SignUpActivityV2)
    fun inject(activity: co.valmera.app.ui.common.signup.SignupActivity)
    fun inject(activity: co.valmera.app.ui.common.registrationtutor.AfterTutorSignupActivity)
    fun inject(activity: co.valmera.app.ui.common.deeplink.DeepLinkActivity)
    fun inject(activity: co.valmera.app.ui.common.deeplink.NotificationLandingActivity)

    fun inject(activity: co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity)
    /**
     * This screen can inject ChatWindowPresenterFactory<ChatWindowMvpView>, which ActivityModule
     * builds.
     */
    fun inject(activity: co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity)
    /**
     * MyVideosViewModel and GrowVideoPlayViewModel share this package and sit in the parent's map.
     */
    fun inject(activity: co.valmera.app.ui.tutor.grow.videos.MyVideosActivity)
    fun inject(activity: co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayActivity)
    fun inject(activity: co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity)
    fun inject(fragment: co.valmera.app.ui.common.videostore.webview.StoreCommonWebViewFragment)
    fun inject(fragment: co.valmera.app.ui.tutor.batchdetails.homework.createupdate.HomeworkCreateUpdateFragment)
    fun inject(activity: co.valmera.app.ui.tutor.enquiry.details.EnquiryDetailsActivity)
    fun inject(fragment: co.valmera.app.ui.tutor.enquiry.enterdetails.EnquiryDetailsFragment)
    fun inject(activity: co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity)
    fun inject(activity: co.valmera.app.ui.tutor.enquiry.details.history.EnquiryHistoryActivity)
    fun inject(activity: co.valmera.app.ui.tutor.enquiry.create.AssignLeadActivity)
    /**
     * A new screen needs its own overload here before it calls inject with its own type.
     */
    fun inject(activity: co.valmera.app.ui.tutor.enquiry.list.EnquiryListActivity)
}
