package co.valmera.app.di.module

import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.FeeRecordMvpPresenter
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.FeeRecordMvpView
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.FeeRecordPresenter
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

    @Binds
    abstract fun bindFeeRecordPresenter(presenter: FeeRecordPresenter<FeeRecordMvpView>): FeeRecordMvpPresenter<FeeRecordMvpView>
}
