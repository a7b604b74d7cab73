package co.valmera.app.di.module

import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import dagger.Module
import dagger.Provides

/** The coupon screens: the first create step injects its date picker. */
@Module
class CouponsModule {

    @Provides
    fun provideDatePickerDialogFragment(): DatePickerDialogFragment = DatePickerDialogFragment()
}
