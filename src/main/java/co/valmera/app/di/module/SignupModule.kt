/*
 * Aliases three sign-up presenters to their contracts. The signupType and registrationtutor
 * packages both name their contracts MvpPresenter and MvpView, so both are imported under aliases.
 */
package co.valmera.app.di.module

import co.valmera.app.ui.common.registrationtutor.TutorSignupPresenter
import co.valmera.app.ui.common.signup.SignupMvpPresenter
import co.valmera.app.ui.common.signup.SignupMvpView
import co.valmera.app.ui.common.signup.SignupPresenter
import co.valmera.app.ui.common.signupType.SignUpTypePresenter
import dagger.Binds
import dagger.Module
import co.valmera.app.ui.common.registrationtutor.MvpPresenter as TutorSignupMvpPresenter
import co.valmera.app.ui.common.registrationtutor.MvpView as TutorSignupMvpView
import co.valmera.app.ui.common.signupType.MvpPresenter as SignUpTypeMvpPresenter
import co.valmera.app.ui.common.signupType.MvpView as SignUpTypeMvpView

/** The sign-up screens' presenters, under the interface types the screens inject. */
@Module
abstract class SignupModule {

    /**
     * SignUpTypeMvpPresenter and SignUpTypeMvpView are import aliases for the signupType package's
     * MvpPresenter and MvpView.
     */
    @Binds
    abstract fun bindSignUpTypePresenter(presenter: SignUpTypePresenter<SignUpTypeMvpView>): SignUpTypeMvpPresenter<SignUpTypeMvpView>

    /**
     * The signup package names its contracts SignupMvpPresenter and SignupMvpView, so no alias is
     * needed.
     */
    @Binds
    abstract fun bindSignupPresenter(presenter: SignupPresenter<SignupMvpView>): SignupMvpPresenter<SignupMvpView>

    /**
     * TutorSignupMvpPresenter names registrationtutor's MvpPresenter; the key stays that package's
     * type.
     */
    @Binds
    abstract fun bindTutorSignupPresenter(presenter: TutorSignupPresenter<TutorSignupMvpView>): TutorSignupMvpPresenter<TutorSignupMvpView>
}
