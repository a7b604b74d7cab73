/*
 * Holds the free-resources screen's state: its title, source, up to three study-material tabs, a
 * category flag and the tags chosen in the filter. The screen sets and reads this state through
 * plain accessors. Two network calls, for a video's status and for the tag list, go through the
 * shared call helper. Each publishes Resource states on its own LiveData. Those LiveData are
 * exposed only as read-only LiveData, so only this view model writes to them.
 */
package co.valmera.app.ui.common.freeresources

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import co.valmera.app.data.model.tabs.StudyMaterialTabModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** The free-resources screen: its title and tabs, a shared video's status, and the tags its filter picks from. */
class FreeResourcesViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * The status of the video requested by loadVideo: loading, then success or error.
     */
    private val statusLiveData = MutableLiveData<Resource<ResourceStatusResponseModel>>()
    /**
     * The tags loaded by onFilterClicked, which the screen offers in its tag picker.
     */
    private val videoListLiveData = MutableLiveData<Resource<ArrayList<NameId>>>()
    private var toolbarTitle: String? = null
    private var source: String? = null
    /**
     * The tabs stay null until the screen sets them, and each getter returns whatever was last
     * set.
     */
    private var firstTab: StudyMaterialTabModel? = null
    private var secondTab: StudyMaterialTabModel? = null
    private var thirdTab: StudyMaterialTabModel? = null
    private var showCategory = false
    /**
     * The tags picked in the filter; null until the screen sets them.
     */
    private var selectedItems: ArrayList<NameId>? = null

    /**
     * Returned typed as LiveData, so callers outside this class cannot post values to it.
     */
    fun getStatusLiveData(): LiveData<Resource<ResourceStatusResponseModel>> = statusLiveData
    fun getVideoListLiveData(): LiveData<Resource<ArrayList<NameId>>> = videoListLiveData

    fun setToolbarTitle(title: String?) {
        toolbarTitle = title
    }

    fun getToolbarTitle() = toolbarTitle

    fun setSource(source: String) {
        this.source = source
    }

    fun setFirstTab(tab: StudyMaterialTabModel?) {
        firstTab = tab
    }

    fun getFirstTab() = firstTab

    fun setSecondTab(tab: StudyMaterialTabModel?) {
        secondTab = tab
    }

    fun getSecondTab() = secondTab

    fun setThirdTab(tab: StudyMaterialTabModel?) {
        thirdTab = tab
    }

    fun getThirdTab() = thirdTab

    fun setShowCategory(show: Boolean) {
        showCategory = show
    }

    fun getSelectedItems() = selectedItems

    fun setSelectedItems(items: ArrayList<NameId>?) {
        selectedItems = items
    }

    /** Whether the organisation lets its material be filtered by tag (its video-upload setting). */
    fun isBatchVideoUploadEnabled(): Boolean = dataManager.getBatchVideoUploadEnabled() == 1

    /**
     * The id may be null; it is passed on as given, together with the organisation id.
     */
    fun loadVideo(id: String?, orgId: Int) = call(statusLiveData, dataManager.getVideoStatus(id, orgId))

    /** Loads the tags, then the screen opens the tag picker. */
    fun onFilterClicked() = call(videoListLiveData, dataManager.getTags())

    /**
     * Generic over the payload type, so both calls share one loading, success and error flow. Each
     * subscription is added to compositeDisposable.
     */
    private fun <T> call(liveData: MutableLiveData<Resource<T>>, single: Single<T>) {
        // Set on the caller's thread before the request starts, so the screen can show progress at
        // once.
        liveData.value = Resource.loading()
        compositeDisposable.add(single
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ liveData.value = Resource.success(it) }, { liveData.value = Resource.error(it) }))
    }
}
