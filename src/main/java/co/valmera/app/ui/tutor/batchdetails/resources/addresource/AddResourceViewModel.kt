/*
 * The add-video screen runs on two calls. fetchYoutubeDetails remembers the id and the fetched
 * item. setVideoLink then builds the save body from them, the chosen tags and the folder, so the
 * fetch must succeed before saving. Each request goes through load, which posts loading, success
 * or error on its own LiveData.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.addresource

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.resources.YoutubeItem
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.time.Duration
import javax.inject.Inject

/** Adds a YouTube video to a batch (or the free library): checks the link, then saves it with its title and tags. */
class AddResourceViewModel @Inject constructor(
    val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    var isFreeResource = false
    var batchDetails: BatchBaseModel? = null
    var parentFolderId = 0
    var isFilterVisible = true
    var selectedTags = ArrayList<NameId>()
    var youtubeItem: YoutubeItem? = null
    /**
     * Set as soon as a fetch starts, even if it later fails, so a save uses the last id requested.
     */
    private var videoId: String? = null

    val youtubeResult = MutableLiveData<Resource<YoutubeItem>>()
    val shareResult = MutableLiveData<Resource<AppSharingData>>()
    val tagsResult = MutableLiveData<Resource<ArrayList<NameId>>>()

    /**
     * Tags are on only when the organisation value is exactly 1.
     */
    val isTagsEnabled: Boolean get() = getOrganizationDetails()?.isTagsEnabled == 1

    fun isBatchVideoEnabled(): Boolean = !isFreeResource

    private fun <T> load(call: Single<T>, target: MutableLiveData<Resource<T>>, onSuccess: (T) -> Unit = {}) {
        target.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ onSuccess(it); target.value = Resource.success(it) }, { target.value = Resource.error(it) }))
    }

    fun fetchYoutubeDetails(id: String) {
        videoId = id
        load(dataManager.getYoutubeDetails(id), youtubeResult) { youtubeItem = it }
    }

    /** Saves the checked video under the (edited) title of youtubeItem. */
    fun setVideoLink(link: String) {
        val body = JsonObject().apply {
            // When no video was fetched, the title is null and Gson writes the property as JSON
            // null.
            addProperty("name", youtubeItem?.snippet?.title)
            addProperty("youtubeKey", videoId)
            addProperty("link", link)
            addProperty("parentFolderId", parentFolderId)
            // Only tag ids are sent; an empty selection gives an empty array.
            add("tagIds", JsonArray().apply { selectedTags.forEach { add(it.id) } })
        }
        // Saved under batchDetails' batch code, which is null when no batch was set.
        load(dataManager.addBatchVideo(batchDetails?.batchCode, body), shareResult)
    }

    fun loadTags() = load(dataManager.getTags(), tagsResult)

    /** "PT1H2M3S" as "1:02:03", "PT4M5S" as "4:05". */
    fun formatDuration(duration: String?): String {
        // Expects an ISO-8601 duration. Null, empty or unparsable input becomes 0 and shows as
        // 0:00.
        val seconds = try { Duration.parse(duration.orEmpty()).seconds } catch (e: Exception) { 0L }
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        // For 3723 seconds, h is 1, m is 2 and s is 3, giving 1:02:03; for 245 seconds the hour
        // part is dropped, giving 4:05.
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /**
     * Names are joined with commas; a tag without a name adds an empty entry.
     */
    fun getTagsDisplayText(): String = selectedTags.joinToString(", ") { it.name.orEmpty() }
}
