package co.valmera.app.ui.tutor.createclass

import co.valmera.app.ui.base.MvpView

/** The class create and edit screens; each overrides the callbacks of its own flow. */
interface CreateClassView : MvpView {
    fun onDataLoaded() {}
    fun onDataRefreshed() {}
    fun onSubjectUpdated() {}
    fun onFacultyUpdated() {}
    fun onClassCreated() {}
    fun onLoadStarted() {}
    fun onLoadFinished() {}
    fun onLoadError() {}
    fun onLoadEmpty() {}
    fun onUpdateSuccess() {}
}
