/*
 * Holds the callbacks MvpPresenter uses: a missing batch choice, a finished update or create, and
 * the batches to pick from.
 */
package co.valmera.app.ui.tutor.home.timetable.create

import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.MvpView

/** The create/edit timetable event screen. */
interface UserProfile2 : MvpView {
    fun onSelectBatchError()
    fun onEventUpdated()
    fun onEventCreated(isUpdating: Boolean, isSuccess: Boolean?)
    fun onBatchesSelected(batches: ArrayList<BatchBaseModel>?)
}
