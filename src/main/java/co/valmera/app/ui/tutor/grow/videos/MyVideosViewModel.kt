/*
 * Loads the tutor's saved videos page by page and deletes one, each request running on the io
 * scheduler and delivering on the ui scheduler. Each step is published as a Resource on its own
 * LiveData. The paging state (page, loading, hasMore) lives only here, and the screen reads it
 * through isLoading and hasMoreItems. File-name counts and the current user come straight from
 * DataManager.
 */
package co.valmera.app.ui.tutor.grow.videos

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.grow.videos.MyVideosTemplatesModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.PermissionHelper
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import rebus.permissionutils.PermissionEnum

/** The tutor's saved grow videos: pages of the list, deleting one, and the numbered names their files are saved under. */
class MyVideosViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Each fetch posts loading, then success or error; the success model carries toClear so the
     * observer knows whether to replace the rows or append them.
     */
    private val myVideosLiveData = MutableLiveData<Resource<MyVideosTemplatesModel>>()
    private val deleteVideoLiveData = MutableLiveData<Resource<Any?>>()
    private var page = 1
    private var loading = false
    private var hasMore = true

    fun getMyVideosLiveData(): LiveData<Resource<MyVideosTemplatesModel>> = myVideosLiveData

    fun getDeleteVideoLiveData(): LiveData<Resource<Any?>> = deleteVideoLiveData

    fun isLoading() = loading

    fun hasMoreItems() = hasMore

    fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    fun getPermissions(vararg permissions: String): Array<PermissionEnum> = PermissionHelper.getPermissionEnums(*permissions)

    fun getFileCount(name: String): Int = dataManager.getVideoFileCount(name)

    fun incrementFileCount(name: String) = dataManager.incrementVideoFileCount(name)

    fun fetchMyVideos(firstPage: Boolean) {
        if (firstPage) page = 1
        // Set before the request and cleared on both success and error, so isLoading reports true
        // for the whole request.
        loading = true
        myVideosLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.getMyVideos(page, PAGE_SIZE)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                loading = false
                it.toClear = firstPage
                // Uses the page just loaded, before page is incremented: page times PAGE_SIZE is
                // compared with the size of the returned list, and a missing list counts as 0.
                hasMore = page * PAGE_SIZE < (it.list?.count ?: 0)
                // Only a success advances the page, so after an error the next call asks for the
                // same page again.
                page++
                myVideosLiveData.value = Resource.success(it)
            }, {
                loading = false
                myVideosLiveData.value = Resource.error(it)
            }))
    }

    fun deleteVideo(videoId: String) {
        // The delete result goes to its own LiveData, so the list's Resource is left alone, and
        // the list is not changed here.
        deleteVideoLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.deleteMyVideo(videoId)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ deleteVideoLiveData.value = Resource.success(it) }, { deleteVideoLiveData.value = Resource.error(it) }))
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
