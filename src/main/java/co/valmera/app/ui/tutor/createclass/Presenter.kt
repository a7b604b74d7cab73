/*
 * Holds the state of the class create and edit screens and sends it to the server. setBatchId
 * starts loading the batch's subject and faculty options and tells the view when they arrive. The
 * screen then reads and writes the chosen subject, faculty and times through the getters and
 * setters. createClass builds its request body either from a single timing or from the selected
 * days, while updateClass sends the stored start and end times. Both report success through the
 * view's callbacks.
 */
package co.valmera.app.ui.tutor.createclass

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.BasePresenter2
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Subject, faculty and times of a class being added to or edited in a batch timetable. */
interface Presenter<V : CreateClassView> : BasePresenter2<V> {
    fun setBatchId(batchId: Int)
    fun setBatchDetails(batchCode: String?, ownerUid: Int, ownerName: String)
    fun getSubjectList(): ArrayList<NameId>
    fun setSubjectList(list: ArrayList<NameId>)
    fun getSelectedSubject(): NameId?
    fun setSelectedSubject(subject: NameId?)
    fun getFacultyList(): ArrayList<NameId>
    fun setFacultyList(list: ArrayList<NameId>)
    fun getSelectedFaculty(): NameId?
    fun setSelectedFaculty(faculty: NameId?)
    fun getStartTime(): String
    fun setStartTime(time: String)
    fun getEndTime(): String
    fun setEndTime(time: String)
    fun isEndTimeAfterStartTime(): Boolean
    fun isOneTimeClassAllowed(): Boolean
    fun isClassMode(): Boolean
    fun getTutor(): UserBaseModel?
    fun getTutorDetails(): DataManager
    fun createClass(days: ArrayList<DayV2>?, batchId: Int, timing: Timing?)
    fun updateClass(id: Int, batchId: Int, name: String?, date: String?, isOneTimeClass: Int)
}

/**
 * State lives only in this instance: selections start as null and times as empty strings until the
 * screen sets them.
 */
class ClassPresenter<V : CreateClassView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), Presenter<V> {

    private var batchId = -1
    private var subjects = ArrayList<NameId>()
    private var faculty = ArrayList<NameId>()
    private var subject: NameId? = null
    private var selectedFaculty: NameId? = null
    private var startTime = ""
    private var endTime = ""

    /** Loads the batch's subjects and the organisation's faculty for the pickers. */
    override fun setBatchId(batchId: Int) {
        this.batchId = batchId
        getCompositeDisposable().add(getDataManager().getClassOptions(getDataManager().getAccessToken(), batchId)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ options ->
                subjects = options.subjects ?: ArrayList()
                // An empty or missing faculty list from the server keeps whatever is already
                // there, such as the owner entry set by setBatchDetails.
                if (!options.faculty.isNullOrEmpty()) faculty = options.faculty
                // The view may have gone while the request ran, so it is only told when still
                // attached.
                if (isViewAttached) getMvpView().onDataLoaded()
            }, { error -> if (isViewAttached && error is RetrofitException) handleError(error, null, null) }))
    }

    /** Until the faculty list arrives, the batch owner is the only faculty to pick. */
    override fun setBatchDetails(batchCode: String?, ownerUid: Int, ownerName: String) {
        // Only fills an empty list, so a non-empty faculty list is never replaced by the owner; an
        // ownerUid of -1 adds nothing.
        if (faculty.isEmpty() && ownerUid != -1) faculty = arrayListOf(NameId(ownerUid, ownerName))
    }

    override fun getSubjectList() = subjects
    override fun setSubjectList(list: ArrayList<NameId>) { subjects = list }
    override fun getSelectedSubject() = subject
    override fun setSelectedSubject(subject: NameId?) { this.subject = subject }
    override fun getFacultyList() = faculty
    override fun setFacultyList(list: ArrayList<NameId>) { faculty = list }
    override fun getSelectedFaculty() = selectedFaculty
    override fun setSelectedFaculty(faculty: NameId?) { selectedFaculty = faculty }
    override fun getStartTime() = startTime
    override fun setStartTime(time: String) { startTime = time }
    override fun getEndTime() = endTime
    override fun setEndTime(time: String) { endTime = time }

    /** Times come as "HH:mm:ss" (edit screen) or "hh:mm a" (create screen). */
    override fun isEndTimeAfterStartTime(): Boolean {
        // Tries the 24-hour pattern first and then DateUtils2.TIME_FORMAT; if either time parses
        // with neither pattern, the answer is false rather than an error.
        val start = parseTime(startTime) ?: return false
        val end = parseTime(endTime) ?: return false
        // Equal times give false, so a class must end strictly after it starts.
        return end.after(start)
    }

    private fun parseTime(time: String) = DateUtils2.parseDate(time, "HH:mm:ss") ?: DateUtils2.parseDate(time, DateUtils2.TIME_FORMAT)

    /** One-time classes and class ids belong to organisations with calendar timings. */
    override fun isOneTimeClassAllowed() = organizationDetails?.isCalendarTimingsEnabled.isTrue()
    /**
     * Class mode is on under the same organisation setting as one-time classes.
     */
    override fun isClassMode() = isOneTimeClassAllowed()
    override fun getTutor(): UserBaseModel? = currentUserModel
    override fun getTutorDetails() = getDataManager()

    override fun createClass(days: ArrayList<DayV2>?, batchId: Int, timing: Timing?) {
        val body = JsonObject()
        // A missing subject or faculty sends the property as a JSON null through Gson's
        // addProperty.
        body.addProperty("subjectId", subject?.id)
        body.addProperty("facultyId", selectedFaculty?.id)
        // A given timing wins: the body then carries its single-class fields and no days array,
        // and the days argument is ignored.
        if (timing != null) {
            body.addProperty("isOneTimeClass", timing.isOneTimeClass)
            body.addProperty("className", timing.className)
            body.addProperty("date", timing.date)
            body.addProperty("day", timing.day)
            body.addProperty("start", timing.start)
            body.addProperty("end", timing.end)
        } else {
            val dayArray = JsonArray()
            // Only selected days are sent, each as its day number with all its timings, and a null
            // days list sends an empty days array. For example, a selected day numbered 2 with one
            // timing becomes {"day": 2, "timings": [{"start": …, "end": …}]}.
            days?.filter { it.isSelected }?.forEach { day ->
                val timings = JsonArray()
                day.timingList.forEach { t -> timings.add(JsonObject().apply {
                    addProperty("start", t.dayStartTime)
                    addProperty("end", t.dayEndTime)
                }) }
                dayArray.add(JsonObject().apply {
                    addProperty("day", day.dayNumber)
                    add("timings", timings)
                })
            }
            body.add("days", dayArray)
        }
        // onClassCreated is passed as the success action of callWithLoading.
        callWithLoading(getDataManager().createBatchClass(getDataManager().getAccessToken(), batchId, body)) { getMvpView().onClassCreated() }
    }

    override fun updateClass(id: Int, batchId: Int, name: String?, date: String?, isOneTimeClass: Int) {
        val body = JsonObject()
        body.addProperty("subjectId", subject?.id)
        body.addProperty("facultyId", selectedFaculty?.id)
        // Unlike createClass, the edit body takes the times from this presenter's own start and
        // end, so setStartTime and setEndTime must be called first.
        body.addProperty("start", startTime)
        body.addProperty("end", endTime)
        body.addProperty("className", name)
        body.addProperty("date", date)
        body.addProperty("isOneTimeClass", isOneTimeClass)
        callWithLoading(getDataManager().updateBatchClass(getDataManager().getAccessToken(), batchId, id, body)) { getMvpView().onUpdateSuccess() }
    }
}
