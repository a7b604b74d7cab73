/*
 * Lets the add or edit parent presenter read the country ISO and close the screen.
 */
package co.valmera.app.ui.common.userprofile.editparent

import co.valmera.app.ui.base.MvpView

interface AddEditParentView : MvpView {
    fun fillContact(name: String, mobile: String)
    fun finishWithResult()
    fun getCountryIso(): String
}
