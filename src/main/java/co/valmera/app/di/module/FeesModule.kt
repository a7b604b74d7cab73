package co.valmera.app.di.module

import co.valmera.app.ui.tutor.feemanagement.settings.notifications.MvpPresenter
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.MvpView
import co.valmera.app.ui.tutor.feemanagement.settings.notifications.NotificationsPresenter

import dagger.Binds
import dagger.Module

/** The fee screens inject their presenters by contract. */
@Module
abstract class FeesModule {

    @Binds
    abstract fun bindNotificationsPresenter(presenter: NotificationsPresenter<MvpView>): MvpPresenter<MvpView>
}
