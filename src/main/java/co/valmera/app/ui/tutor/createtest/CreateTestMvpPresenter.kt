/*
 * The create-test screen's presenter contract. It covers reading the batch code and question
 * count, fetching batch settings and subjects, sending a practice test's files and marking, and
 * assigning the finished test with its sections and total marks.
 */
package co.valmera.app.ui.tutor.createtest

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import co.valmera.app.ui.base.BasePresenter2

/** The create-test screen's presenter: batch settings and subjects, then assigning the test. */
interface CreateTestMvpPresenter<V : CreateTestMvpView> : BasePresenter2<V> {
    fun getQuestionCount(): Int
    fun getBatchCode(): String?
    fun fetchBatchSettings(batchCode: String?)
    fun fetchSubjects(batchId: Int, subjectId: Int)
    fun createPracticeTest(questionFileArrayList: ArrayList<Attachment>, model: TestBaseModel?, correctMarks: Double?,
                           incorrectMarks: Double?, maxMarks: Double?, totalQuestions: Int)
    fun assignTest(testModel: TestBaseModel?, sections: ArrayList<TestSections>?, totalMarks: Int)
}
