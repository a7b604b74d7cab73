/*
 * Declares the callbacks a presenter uses on its screen: loading state, toasts and errors, a retry
 * dialog, results of fee, lead and organization requests, and session actions.
 */
package co.valmera.app.ui.base

import android.content.Context
import android.os.Bundle

import androidx.annotation.StringRes

import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel

/** What BasePresenter asks of the screen it is attached to; BaseActivity and BaseFragment implement it. */
interface MvpView {
    fun showLoading()
    fun hideLoading()
    fun showToast(@StringRes resId: Int)
    fun showError(@StringRes resId: Int)
    fun onError(message: String?)
    fun showApiError(message: String?)
    fun showRetryDialog(bundle: Bundle?, tag: String?, mode: String?)
    fun onTaxRateUpdated()
    fun onFeeSettingsFetched(feeSettings: FeeSettingsModel)
    fun onFeeSettingsFailed()
    fun onLeadCreated(response: CreateLeadResponse)
    fun onOrgDetailsFetched()
    /**
     * Nullable because BaseFragment answers with getContext(), which is null once the fragment is
     * detached.
     */
    fun getViewContext(): Context?
    fun openLoginScreen()
    fun onLogout()
    fun deleteOfflineDownloads()
    fun getOrgId(): Int
}
