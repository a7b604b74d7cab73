/*
 * Sends the tutor's requests for a test's results: the first page of statistics in a given order,
 * a marks upload, a new section layout and deletion of the test. Each request passes through run,
 * which ties together the loading indicator, the io and ui schedulers and the routing of errors.
 * saveMarks reads the test from the view's getBatchStats, while the other calls take their ids as
 * arguments. All request bodies are built as Gson JsonObjects.
 */
package co.valmera.app.ui.tutor.testdetails

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.data.model.tests.stats.StudentMarks
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a test's results for the tutor, uploads marks and sections, and deletes the test. */
class TestPerformancePresenter<V : TestPerformanceView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun getUserInfo() = currentUserModel

    /** Only the batch owner can buy premium for it. */
    fun canPurchasePremium(ownerId: Int) = ownerId == getDataManager().getUserId()

    fun loadStats(batchTestId: Int, sortBy: String?, sortAsc: Boolean, onlineTestType: Int) {
        // Always asks for page 1. A failure goes to onStatsError instead of the shared error
        // handling in run.
        run(getDataManager().getTestStats(getDataManager().getAccessToken(), batchTestId, 1, sortBy, sortAsc, onlineTestType),
            { getMvpView().onStatsError() }) { getMvpView().onStatsLoaded(it.data) }
    }

    /** Marks out of [positiveMarks] (less [negativeMarks] per wrong answer) for the listed students; absent ones carry no marks. */
    fun saveMarks(positiveMarks: Int, negativeMarks: Int, marks: ArrayList<StudentMarks>, isAbsent: Boolean, ranks: HashSet<Int>, onlineTestType: Int) {
        // The test id comes from the view's current stats, so stats must be loaded before marks
        // are saved; if there are none, id 0 is sent.
        val test = getMvpView().getBatchStats()?.testDetails
        val body = JsonObject().apply {
            addProperty("positiveMarks", positiveMarks)
            addProperty("negativeMarks", negativeMarks)
            addProperty("isAbsent", isAbsent)
            addProperty("onlineTestType", onlineTestType)
            // A HashSet has no fixed order, so the order of the ranks array is not defined.
            add("ranks", JsonArray().apply { ranks.forEach { add(it) } })
            add("marks", JsonArray().apply {
                marks.forEach { m ->
                    add(JsonObject().apply {
                        addProperty("studentId", m.studentId)
                        addProperty("marks", m.marks)
                        addProperty("isAbsent", m.isAbsent)
                    })
                }
            })
        }
        run(getDataManager().uploadTestMarks(getDataManager().getAccessToken(), test?.testId ?: 0, body)) {
            // A response isPartial value of 1 becomes true; any other value becomes false.
            getMvpView().onMarksUploaded(it.isPartial == 1)
        }
    }

    fun saveSections(questions: Int, sections: ArrayList<TestSections>, positive: Int, test: TestBaseModel) {
        val body = JsonObject().apply {
            addProperty("numberOfQuestions", questions)
            addProperty("positiveMarks", positive)
            add("sections", JsonArray().apply {
                // Each section sends only its name and its maximum marks.
                sections.forEach { add(JsonObject().apply { addProperty("name", it.sectionName); addProperty("marks", it.maxMarks) }) }
            })
        }
        // Success reloads the statistics rather than updating them locally.
        run(getDataManager().updateTestSections(getDataManager().getAccessToken(), test.batchTestId, body)) { getMvpView().reloadStats() }
    }

    fun deleteTest(batchTestId: Int, batchCode: String?, onlineTestType: Int) {
        run(getDataManager().deleteTest(getDataManager().getAccessToken(), batchTestId, batchCode, onlineTestType)) { getMvpView().onTestDeleted() }
    }

    /**
     * Shows loading, subscribes on io and delivers on ui, and both paths hide loading first. On
     * failure, an onFail callback takes priority; otherwise a RetrofitException goes to
     * handleError and any other error's message goes to onError.
     */
    private fun <T : Any> run(call: Single<T>, onFail: (() -> Unit)? = null, onDone: (T) -> Unit) {
        getMvpView().showLoading()
        getCompositeDisposable().add(call
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ result ->
                getMvpView().hideLoading()
                onDone(result)
            }, { error ->
                getMvpView().hideLoading()
                when {
                    onFail != null -> onFail()
                    error is RetrofitException -> handleError(error, null, null)
                    else -> getMvpView().onError(error.message)
                }
            }))
    }
}
