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

    @Binds
    abstract fun bindPaymentsPresenter(
        presenter: co.valmera.app.ui.tutor.feemanagement.PaymentsPresenter<co.valmera.app.ui.tutor.feemanagement.MvpView>
    ): co.valmera.app.ui.tutor.feemanagement.MvpPresenter<co.valmera.app.ui.tutor.feemanagement.MvpView>

    @Binds
    abstract fun bindSmsRechargePresenter(
        presenter: co.valmera.app.ui.tutor.smsrecharge.SmsRechargePresenter<co.valmera.app.ui.tutor.smsrecharge.SmsRechargeView>
    ): co.valmera.app.ui.tutor.smsrecharge.SmsRechargeMvpPresenter<co.valmera.app.ui.tutor.smsrecharge.SmsRechargeView>
}
