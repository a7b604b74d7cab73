/*
 * Turns edits of an existing test into JSON bodies, sends them through callWithLoading and reports
 * success to the view. updateTest changes timing, attempts, result visibility and the selected
 * students. updatePracticeTest also sends the paper's files and marking scheme, then opens the
 * returned web page. updateTestSections replaces the sections. backendTime converts times from the
 * device's date-time pattern to the server format.
 */
package co.valmera.app.ui.tutor.testdetails.testupdate

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Saves a test's new timing, students, practice-test paper and marking, or sections. */
class UpdateTestPresenter<V : UpdateTestView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private fun backendTime(time: String?) = DateUtils2.convertDateFormat(time, DateUtils2.getDateTimePattern(), "yyyy-MM-dd HH:mm:ss")

    /**
     * A null list yields an empty array, so both id keys are always present.
     */
    private fun ids(list: ArrayList<Int>?) = JsonArray().apply { list?.forEach { add(it) } }

    /** [endTime] is the test time (end for online tests, start for class tests); [startTime] only for CMS tests. */
    fun updateTest(test: TestBaseModel, endTime: String, startTime: String?) {
        val body = JsonObject().apply {
            addProperty("testTime", backendTime(endTime))
            // startTestTime and resultVisibilityTime are added only when present, so a null leaves
            // the key out of the body.
            startTime?.let { addProperty("startTestTime", backendTime(it)) }
            test.resultTime?.let { addProperty("resultVisibilityTime", backendTime(it)) }
            addProperty("numberOfAttempts", test.numberOfAttempts)
            addProperty("isResultVisible", test.resultCheck)
            addProperty("isAllSelected", test.isAllSelected)
            add("selectedIdArray", ids(test.selectedIds))
            add("unselectedIdArray", ids(test.unselectedIds))
            // A null or false sendSMS is sent as 0.
            addProperty("sendSMS", if (test.sendSMS == true) 1 else 0)
        }
        // The view receives endTime as entered, not the converted value.
        callWithLoading(getDataManager().updateTest(getDataManager().getAccessToken(), test.batchTestId, body)) { getMvpView().onTestUpdated(endTime) }
    }

    fun updatePracticeTest(attachments: List<Attachment>?, test: TestBaseModel, correct: Double, incorrect: Double, maxMarks: Double,
                           totalQuestions: Int, batchTestId: Int, testId: Int, batchId: Int) {
        val body = JsonObject().apply {
            addProperty("testId", testId)
            addProperty("batchId", batchId)
            addProperty("isAllSelected", test.isAllSelected)
            add("selectedIdArray", ids(test.selectedIds))
            add("unselectedIdArray", ids(test.unselectedIds))
            addProperty("correctMarks", correct)
            addProperty("incorrectMarks", incorrect)
            addProperty("maxMarks", maxMarks)
            addProperty("totalQuestions", totalQuestions)
            // Without attachments the key is omitted; an empty list sends an empty array.
            attachments?.let { files ->
                add("attachments", JsonArray().apply {
                    files.forEach { add(JsonObject().apply { addProperty("attachment", it.url); addProperty("fileName", it.fileName); addProperty("type", it.format) }) }
                })
            }
        }
        // Success opens the web view URL from the response instead of only confirming the update.
        callWithLoading(getDataManager().updatePracticeTest(getDataManager().getAccessToken(), batchTestId, body)) { getMvpView().openCmsUrl(it.data.webViewUrl) }
    }

    fun updateTestSections(test: TestBaseModel, sections: ArrayList<TestSections>, totalMarks: Int) {
        val body = JsonObject().apply {
            // Only totalMarks and each section's name and maximum are sent here.
            addProperty("totalMarks", totalMarks)
            add("sections", JsonArray().apply {
                sections.forEach { add(JsonObject().apply { addProperty("name", it.sectionName); addProperty("marks", it.maxMarks) }) }
            })
        }
        // The view is given the test's start time, or an empty string when it has none.
        callWithLoading(getDataManager().updateTestSections(getDataManager().getAccessToken(), test.batchTestId, body)) { getMvpView().onTestUpdated(test.startTime.orEmpty()) }
    }
}
