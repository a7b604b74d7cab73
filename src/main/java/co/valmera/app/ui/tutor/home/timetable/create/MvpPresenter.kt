/*
 * Backs the create/edit timetable event screen. It loads the batches to pick from and turns the
 * picked ones into names or ids. It sends create or update requests built from the same name, date
 * and notify fields. Every request goes through callWithLoading, and each success reports to the
 * view.
 */
package co.valmera.app.ui.tutor.home.timetable.create

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import java.util.Calendar
import javax.inject.Inject

/** Creates a timetable event for picked batches, or renames / moves one. */
class MvpPresenter<V : UserProfile2> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /** The tutor's batches, none picked yet. */
    fun fetchBatches() {
        callWithLoading(getDataManager().fetchBatches(getDataManager().getAccessToken(), null, 1)) {
            getMvpView().onBatchesSelected(it.data ?: ArrayList())
        }
    }

    /**
     * Takes only the selected batches, joined with a comma and a space, and a nameless batch adds
     * an empty entry; A and B selected give "A, B".
     */
    fun getBatchNames(batches: ArrayList<BatchBaseModel>?): String =
        batches.orEmpty().filter { it.isSelected }.joinToString(", ") { it.name.orEmpty() }

    /** True when the picked day at hour:minute is already past. */
    fun isBeforeCurrentTime(day: Calendar, hourOfDay: Int, minute: Int): Boolean {
        // Works on a copy so the caller's Calendar keeps its time; seconds and milliseconds carry
        // over from day. Example: today at 09:30 when it is now 10:00 gives true.
        val picked = day.clone() as Calendar
        picked.set(Calendar.HOUR_OF_DAY, hourOfDay)
        picked.set(Calendar.MINUTE, minute)
        return picked.before(Calendar.getInstance())
    }

    /** Needs at least one picked batch. */
    fun createEvent(name: String, batches: ArrayList<BatchBaseModel>?, date: String, notify: Boolean) {
        val ids = JsonArray().apply { batches.orEmpty().filter { it.isSelected }.forEach { add(it.batchId) } }
        // With no batch picked, the view is told and no request is sent.
        if (ids.size() == 0) {
            getMvpView().onSelectBatchError()
            return
        }
        val body = eventBody(name, date, notify).apply { add("batchIds", ids) }
        callWithLoading(getDataManager().createTimetableEvent(body)) { getMvpView().onEventCreated(false, true) }
    }

    fun updateEvent(id: Int, date: String, name: String, notify: Boolean) {
        callWithLoading(getDataManager().updateTimetableEvent(id, eventBody(name, date, notify))) { getMvpView().onEventUpdated() }
    }

    private fun eventBody(name: String, date: String, notify: Boolean) = JsonObject().apply {
        addProperty("name", name)
        addProperty("date", date)
        // The flag is sent as 1 or 0.
        addProperty("notify", if (notify) 1 else 0)
    }
}
