/*
 * Callbacks to a notice's screen after a delete or an edit, plus the screen's name.
 */
package co.valmera.app.ui.tutor.batchdetails.announcements

import co.valmera.app.ui.base.MvpView

interface AnnouncementView : MvpView {
    fun onNoticeDeleted()
    fun onNoticeEdited(description: String)
    fun getScreenName(): String?
}
