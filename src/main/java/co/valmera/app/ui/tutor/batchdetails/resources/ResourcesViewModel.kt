/*
 * The view model keeps the page's state across view recreation and turns each request into
 * Resource updates. run posts loading first, then success with the returned list or the error.
 * Renames and visibility changes go through the same run, so their response replaces the list that
 * is shown. The fragment sets batchCode and isFreeResource before any load.
 */
package co.valmera.app.ui.tutor.batchdetails.resources

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.resources.ResourceItem
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** A batch's (or the free) videos: lists them, renames one and shows or hides it from students. */
class ResourcesViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    val resources = MutableLiveData<Resource<ArrayList<ResourceItem>>>()
    var batchCode: String? = null
    var isFreeResource = false
    /** The item being renamed: a folder is the one without a video. */
    var renaming: ResourceItem? = null

    /**
     * No item at all, or a null or empty youtubeKey, counts as a folder.
     */
    fun isFolder(): Boolean = renaming?.youtubeKey.isNullOrEmpty()

    /** A batch's videos, or the organisation's free videos. */
    fun loadResources() = run(if (isFreeResource) dataManager.getFreeVideos() else dataManager.getBatchResources(batchCode))

    private fun run(call: Single<ArrayList<ResourceItem>>) {
        // LiveData.value must be set on the main thread, so callers start requests from there.
        resources.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ resources.value = Resource.success(it) }, { resources.value = Resource.error(it) }))
    }

    fun renameResource(id: Int, name: String, position: Int) =
        run(dataManager.updateResource(id, JsonObject().apply { addProperty("name", name) }))

    /**
     * A folder rename sends the same name-only update as a video rename.
     */
    fun renameFolder(id: Int, name: String, position: Int) = renameResource(id, name, position)

    /**
     * Visibility is sent as 1 for shown and 0 for hidden.
     */
    fun updateVisibility(id: Int, visible: Boolean) =
        run(dataManager.updateResource(id, JsonObject().apply { addProperty("visible", if (visible) 1 else 0) }))
}
