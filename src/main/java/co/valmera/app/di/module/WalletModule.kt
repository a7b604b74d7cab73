/*
 * Dagger module that makes any request for MvpPresenter<EnquiryFilterView> be met with an
 * EnquiryFilterPresenter.
 */
package co.valmera.app.di.module

import co.valmera.app.ui.tutor.enquiry.list.filter.EnquiryFilterPresenter
import co.valmera.app.ui.tutor.enquiry.list.filter.EnquiryFilterView
import co.valmera.app.ui.tutor.enquiry.list.filter.MvpPresenter
import dagger.Binds
import dagger.Module

/** The enquiry screens inject their presenters by contract. */
@Module
abstract class WalletModule {

    /**
     * Abstract with no body, because Dagger generates the binding itself.
     */
    @Binds
    abstract fun bindEnquiryFilterPresenter(presenter: EnquiryFilterPresenter<EnquiryFilterView>): MvpPresenter<EnquiryFilterView>
}
