package co.valmera.app.ui.tutor.testdetails.testupdate

import co.valmera.app.ui.base.MvpView

/** The test-edit screen as its presenter drives it. */
interface UpdateTestView : MvpView {
    /** The test's new time (DateUtils2's default pattern) once saved. */
    fun onTestUpdated(duration: String)

    fun openCmsUrl(url: String)
}
