/*
 * Registers view model classes in a Dagger map keyed by their Class and binds ViewModelFactory as
 * ViewModelProvider.Factory. ViewModelFactory receives the map and calls get() on the provider for
 * the requested class; these bindings are unscoped, so each get() builds a new instance and any
 * reuse comes from the ViewModelProvider store. Adding a view model takes one @Binds @IntoMap
 * method whose @ViewModelKey class equals its parameter type; a class left out makes create()
 * throw IllegalArgumentException at run time.
 */
package co.valmera.app.di.module

import co.valmera.app.ui.student.onboardingKyc.StudentKycViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import co.valmera.app.config.BuildInfoViewModel
import co.valmera.app.di.ViewModelFactory
import co.valmera.app.di.ViewModelKey
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.AddContactViewModel
import co.valmera.app.ui.common.chatV2.feedback.FeedbackViewModel
import co.valmera.app.ui.common.dynamiccard.bottomsheets.CategoriesViewModel

import co.valmera.app.ui.common.loginV2.LoginViewModel
import co.valmera.app.ui.common.splash.SplashViewModel
import co.valmera.app.ui.parent.home.ParentHomeViewModel
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap

@Module
abstract class ViewModelModule {

    /**
     * Installed in AppComponent, so screens in ActivityComponent can inject
     * ViewModelProvider.Factory too.
     */
    @Binds
    abstract fun bindViewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory

    @Binds
    @IntoMap
    @ViewModelKey(BuildInfoViewModel::class)
    abstract fun bindBuildInfoViewModel(viewModel: BuildInfoViewModel): ViewModel

    /**
     * The key and the parameter must name the same class, or create() hands callers an object of
     * the wrong type.
     */
    @Binds
    @IntoMap
    @ViewModelKey(AddContactViewModel::class)
    abstract fun bindAddContactViewModel(viewModel: AddContactViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(StudentKycViewModel::class)
    abstract fun bindStudentKycViewModel(viewModel: StudentKycViewModel): ViewModel

    /**
     * Keys are classes, so same-named types in different packages never collide, while a repeated
     * class key makes the graph fail to build.
     */
    @Binds
    @IntoMap
    @ViewModelKey(FeedbackViewModel::class)
    abstract fun bindFeedbackViewModel(viewModel: FeedbackViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(CategoriesViewModel::class)
    abstract fun bindCategoriesViewModel(viewModel: CategoriesViewModel): ViewModel

    /**
     * From here the classes are written fully qualified instead of imported; key and parameter
     * still name one class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.batchdetails.BatchDetailsViewModel::class)
    abstract fun bindBatchDetailsViewModel(viewModel: co.valmera.app.ui.tutor.batchdetails.BatchDetailsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.batchdetails.resources.ResourcesViewModel::class)
    abstract fun bindResourcesViewModel(viewModel: co.valmera.app.ui.tutor.batchdetails.resources.ResourcesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceViewModel::class)
    abstract fun bindAddResourceViewModel(viewModel: co.valmera.app.ui.tutor.batchdetails.resources.addresource.AddResourceViewModel): ViewModel
    /**
     * SplashViewModel is imported, so the key uses the short name.
     */
    @Binds
    @IntoMap
    @ViewModelKey(SplashViewModel::class)
    abstract fun bindSplashViewModel(viewModel: SplashViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LoginViewModel::class)
    abstract fun bindLoginViewModel(viewModel: LoginViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ParentHomeViewModel::class)
    abstract fun bindParentHomeViewModel(viewModel: ParentHomeViewModel): ViewModel
    /**
     * The antmedia session package contributes two entries, this one and the next.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.antmedia.ui.session.viewmodel.SessionViewModel::class)
    abstract fun bindSessionViewModel(viewModel: co.valmera.app.ui.antmedia.ui.session.viewmodel.SessionViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel::class)
    abstract fun bindLiveSessionViewModel(viewModel: co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel): ViewModel

    /**
     * Course list live view model for the liveClasses screens.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveViewModel::class)
    abstract fun bindCourseListLiveViewModel(viewModel: co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveViewModel): ViewModel
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialViewModel::class)
    abstract fun bindStudyMaterialViewModel(viewModel: co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderViewModel::class)
    abstract fun bindNewFolderViewModel(viewModel: co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.freeresources.FreeResourcesViewModel::class)
    abstract fun bindFreeResourcesViewModel(viewModel: co.valmera.app.ui.common.freeresources.FreeResourcesViewModel): ViewModel

    /**
     * Wallet and transaction view models share the wallet package but are separate keys.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.wallet.WalletViewModel::class)
    abstract fun bindWalletViewModel(viewModel: co.valmera.app.ui.tutor.wallet.WalletViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.wallet.TransactionViewModel::class)
    abstract fun bindTransactionViewModel(viewModel: co.valmera.app.ui.tutor.wallet.TransactionViewModel): ViewModel

    /**
     * CommonRechargeViewModel's package has no screen among ActivityComponent's overloads; the map
     * entry works regardless.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.commonrecharge.CommonRechargeViewModel::class)
    abstract fun bindCommonRechargeViewModel(viewModel: co.valmera.app.ui.tutor.commonrecharge.CommonRechargeViewModel): ViewModel
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsViewModel::class)
    abstract fun bindBatchDetailsTestsViewModel(viewModel: co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsViewModel): ViewModel
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.signup.SignUpViewModel::class)
    abstract fun bindSignUpViewModel(viewModel: co.valmera.app.ui.common.signup.SignUpViewModel): ViewModel

    /**
     * A base-activity view model is resolved through the same map as the screen-specific ones.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.base.BottomSheetBaseActivityViewModel::class)
    abstract fun bindBottomSheetBaseActivityViewModel(viewModel: co.valmera.app.ui.base.BottomSheetBaseActivityViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.freeresources.freetest.addtests.TestTimelineViewModel::class)
    abstract fun bindTestTimelineViewModel(viewModel: co.valmera.app.ui.common.freeresources.freetest.addtests.TestTimelineViewModel): ViewModel
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.edituserprofile.bottomsheets.OtpVerifyViewModel::class)
    abstract fun bindOtpVerifyViewModel(viewModel: co.valmera.app.ui.common.edituserprofile.bottomsheets.OtpVerifyViewModel): ViewModel
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.grow.videos.MyVideosViewModel::class)
    abstract fun bindMyVideosViewModel(viewModel: co.valmera.app.ui.tutor.grow.videos.MyVideosViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayViewModel::class)
    abstract fun bindGrowVideoPlayViewModel(viewModel: co.valmera.app.ui.tutor.grow.videos.GrowVideoPlayViewModel): ViewModel

    /**
     * This LiveSessionViewModel is the videostore.webview class, a separate key from the antmedia
     * LiveSessionViewModel bound above.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.common.videostore.webview.LiveSessionViewModel::class)
    abstract fun bindStoreLiveSessionViewModel(viewModel: co.valmera.app.ui.common.videostore.webview.LiveSessionViewModel): ViewModel
    /**
     * Last map entry; a new view model repeats these three annotations with its own class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(co.valmera.app.ui.tutor.batchdetails.homework.HomeworkViewModel::class)
    abstract fun bindHomeworkViewModel(viewModel: co.valmera.app.ui.tutor.batchdetails.homework.HomeworkViewModel): ViewModel
}
