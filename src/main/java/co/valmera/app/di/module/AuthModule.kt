package co.valmera.app.di.module

import co.valmera.app.ui.common.otp.OtpPresenter
import co.valmera.app.ui.common.otp.OtpPresenterImpl
import co.valmera.app.ui.common.otp.OtpView

import dagger.Binds
import dagger.Module

/** The presenters of the legacy sign-in screens, under the interface types the screens inject. */
@Module
abstract class AuthModule {

    @Binds
    abstract fun bindOtpPresenter(presenter: OtpPresenterImpl<OtpView>): OtpPresenter<OtpView>
}
