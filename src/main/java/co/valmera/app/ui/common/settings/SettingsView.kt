/*
 * Declares the callbacks the settings screen gives its presenter for loading, switch refreshes and
 * the end of logout.
 */
package co.valmera.app.ui.common.settings

import co.valmera.app.ui.base.MvpView

interface SettingsView : MvpView {
    fun onDataLoaded()
    fun onStoragePermissionGranted()
    fun refreshPrimarySwitch()
    fun refreshSecondarySwitch()
    fun refreshPictureInPictureSwitch()
    fun showUpdateButton()
    fun onLogoutComplete()
}
