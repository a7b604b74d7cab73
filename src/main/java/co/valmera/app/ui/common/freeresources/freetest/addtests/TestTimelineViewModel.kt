package co.valmera.app.ui.common.freeresources.freetest.addtests

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.freeresources.TestFolderListItem
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * A free test's timeline in a folder: when students may start and must end it, and how many attempts they get (-1
 * unlimited). It imports a test into the folder, or in edit mode saves the timeline of one that is there.
 */
class TestTimelineViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val importResult = MutableLiveData<Resource<BaseResponseModel>>()
    private val editResult = MutableLiveData<Resource<BaseResponseModel>>()
    private var editMode = false
    private var parentFolderId: String? = null
    private var attempts: Int? = null
    private var startTime: Long? = null
    private var endTime: Long? = null

    fun setEditMode(edit: Boolean) {
        editMode = edit
    }

    fun isEditMode(): Boolean = editMode

    fun setParentFolderId(id: String?) {
        parentFolderId = id
    }

    fun isStartTimeEnabled(): Boolean = startTime != null

    fun isEndTimeEnabled(): Boolean = endTime != null

    /** The count to show in the attempts sheet; empty when none was chosen or attempts are unlimited. */
    fun getAttempts(): String = attempts?.takeIf { it > 0 }?.toString() ?: ""

    /** The attempts as the screen shows them: a number, or any other text (unlimited) for -1. */
    fun setAttempts(text: String) {
        attempts = text.trim().toIntOrNull() ?: -1
    }

    fun setStartTime(millis: Long) {
        startTime = millis
    }

    fun setEndTime(millis: Long) {
        endTime = millis
    }

    fun importResult(): LiveData<Resource<BaseResponseModel>> = importResult

    fun editResult(): LiveData<Resource<BaseResponseModel>> = editResult

    /** Imports the test into the folder with the chosen timeline. */
    fun createTest(item: TestFolderListItem) = send(dataManager.importFreeTest(timeline(item).apply {
        addProperty("testId", item.id)
        addProperty("parentFolderId", parentFolderId)
    }), importResult, TAG_IMPORT, item)

    /** Saves the chosen timeline of a test already in a folder. */
    fun updateTest(item: TestFolderListItem) = send(dataManager.updateFreeTest(item.id, timeline(item)), editResult, TAG_EDIT, item)

    /** What was not chosen here keeps the item's own value. */
    private fun timeline(item: TestFolderListItem) = JsonObject().apply {
        addProperty("noOfAttempts", attempts ?: item.noOfAttempts ?: -1)
        addProperty("epochStartTime", startTime ?: item.epochStartTime)
        addProperty("epochEndTime", endTime ?: item.epochEndTime)
    }

    private var lastItem: TestFolderListItem? = null

    private fun send(call: Single<BaseResponseModel>, result: MutableLiveData<Resource<BaseResponseModel>>, tag: String,
                     item: TestFolderListItem) {
        lastItem = item
        result.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ result.value = Resource.success(it) }, {
                result.value = Resource.error(it)
                handleApiError(it as? RetrofitException, Bundle(), tag)
            }))
    }

    override fun retryApiCall(bundle: Bundle?, tag: String?) {
        val item = lastItem
        when {
            item != null && tag == TAG_IMPORT -> createTest(item)
            item != null && tag == TAG_EDIT -> updateTest(item)
            else -> super.retryApiCall(bundle, tag)
        }
    }

    companion object {
        private const val TAG_IMPORT = "API_IMPORT_FREE_TEST"
        private const val TAG_EDIT = "API_EDIT_FREE_TEST"
    }
}
