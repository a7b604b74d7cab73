/*
 * The create-test screen as its presenter sees it: batch settings and subjects to show, the
 * assigned test with its sharing data, and a practice test's web address and ids.
 */
package co.valmera.app.ui.tutor.createtest

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.batch.settings.BatchSettingsModel
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.common.appSharability.data.AppSharingData

interface CreateTestMvpView : MvpView {
    fun showBatchSettings(batchSettings: BatchSettingsModel.BatchSettings)
    fun showSubjects(list: ArrayList<NameId>)
    fun showTestAssigned(createdTest: TestBaseModel, data: AppSharingData?)
    fun showPracticeTest(webViewUrl: String, batchTestId: Int, testId: Int)
}
