/*
 * Holds the new-folder screen's inputs set through setters and turns them into create or update
 * requests on the DataManager. create and update build a JSON body from the stored name and tag
 * ids. call then posts loading, followed by success or error, on the chosen LiveData on the UI
 * scheduler. The setters, and setSelectedTags when tags are wanted, must run before a create or
 * update, because the body reads the fields at call time.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Creates or renames a study-material folder with its tags. New folders go into the parent folder, for the batch
 * when one is given (else as free material); the answer comes on the state of the screen's folder type.
 */
class NewFolderViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Each state is exposed read-only through its matching State() getter. The values are
     * Resource<Any>, so any response type fits.
     */
    private val batchFolder = MutableLiveData<Resource<Any>>()
    private val folderCreated = MutableLiveData<Resource<Any>>()
    private val folderSaved = MutableLiveData<Resource<Any>>()
    private val folderDetails = MutableLiveData<Resource<Any>>()
    private val tagsLoaded = MutableLiveData<Resource<Any>>()
    private val simpleResult = MutableLiveData<Resource<Any>>()

    /**
     * folderType and the Int ids start at -1 as an unset marker. create sends 0 in place of a
     * negative parent or batch id.
     */
    private var folderType = -1
    private var folderName: String? = null
    private var folderId = -1
    private var preselectedTags = arrayListOf<NameId>()
    /**
     * Replaced as a whole by setSelectedTags. Only entries with isSelected set count toward
     * selectedTagNames and toward the tagIds of a body built with tags.
     */
    private var tags = arrayListOf<NameId>()
    private var testFolderId: String? = null
    private var testParentFolderId: String? = null
    private var parentFolderId = -1
    private var batchResource: String? = null
    private var filterVisible = true
    private var batchResourceId = -1

    fun batchFolderState(): LiveData<Resource<Any>> = batchFolder
    fun folderCreatedState(): LiveData<Resource<Any>> = folderCreated
    fun folderSavedState(): LiveData<Resource<Any>> = folderSaved
    fun folderDetailsState(): LiveData<Resource<Any>> = folderDetails
    fun tagsLoadedState(): LiveData<Resource<Any>> = tagsLoaded
    fun simpleResultState(): LiveData<Resource<Any>> = simpleResult

    fun setFolderType(type: Int) {
        folderType = type
    }

    fun folderType() = folderType

    fun setFolderName(name: String?) {
        folderName = name
    }

    fun folderName() = folderName

    fun setFolderId(id: Int) {
        folderId = id
    }

    /** The folder's tags as the caller sent them. */
    fun setTags(list: ArrayList<NameId>) {
        preselectedTags = list
    }

    fun preselectedTags() = preselectedTags

    /** Every tag of the organisation once loaded, with the picked ones selected. */
    fun tags() = tags

    fun setSelectedTags(list: ArrayList<NameId>) {
        tags = list
    }

    fun selectedTagNames(): String = DateUtils2.joinNames(tags.filter { it.isSelected })

    fun setTestFolderId(id: String?) {
        testFolderId = id
    }

    fun setTestParentFolderId(id: String?) {
        testParentFolderId = id
    }

    fun setParentFolderId(id: Int) {
        parentFolderId = id
    }

    fun setBatchResource(resource: String?) {
        batchResource = resource
    }

    fun setFilterVisible(visible: Boolean) {
        filterVisible = visible
    }

    fun filterVisible() = filterVisible

    fun setBatchResourceId(id: Int) {
        batchResourceId = id
    }

    /**
     * The result arrives on tagsLoadedState and is not stored here, so the screen passes the list
     * back through setSelectedTags.
     */
    fun loadTags() = call(tagsLoaded, dataManager.getTags())

    /**
     * The wrappers differ only in target state and tag source. Batch creates answer on
     * batchFolder, other creates on folderCreated, and every update on folderSaved. hasTags=false
     * sends preselectedTags instead of the picked tags.
     */
    fun createBatchFolder() = create(batchFolder, true)
    fun createFolder() = create(folderCreated, false)
    fun updateFolder() = update(false)
    fun addFolderWithTags(hasTags: Boolean) = create(folderCreated, hasTags)
    fun updateFolderWithTags(hasTags: Boolean) = update(hasTags)
    fun addBatchFolderWithTags(hasTags: Boolean) = create(batchFolder, hasTags)
    fun updateBatchFolderWithTags(hasTags: Boolean) = update(hasTags)

    private fun create(state: MutableLiveData<Resource<Any>>, withTags: Boolean) =
        call(state, dataManager.createStudyMaterialFolder(body(withTags).apply {
            // Negative ids become 0, and type follows batchResourceId: -1 gives batchId 0 and type
            // 0; 42 gives batchId 42 and type 1; 0 also gives type 0.
            addProperty("parentFolderId", if (parentFolderId < 0) 0 else parentFolderId)
            addProperty("batchId", if (batchResourceId < 0) 0 else batchResourceId)
            addProperty("type", if (batchResourceId > 0) 1 else 0)
        }))

    /**
     * Updates send only name and tagIds for folderId. The parent and batch fields are not part of
     * this body.
     */
    private fun update(withTags: Boolean) = call(folderSaved, dataManager.updateStudyMaterialFolder(folderId, body(withTags)))

    /** The name, and the tag ids: the picked ones once tags were loaded, else the folder's own. */
    private fun body(withTags: Boolean) = JsonObject().apply {
        // Surrounding spaces are dropped, and a null name is sent as JSON null.
        addProperty("name", folderName?.trim())
        val ids = JsonArray()
        (if (withTags) tags.filter { it.isSelected } else preselectedTags).forEach { ids.add(it.id) }
        add("tagIds", ids)
    }

    /**
     * Each result replaces the state's value, so when calls overlap on one state, whichever
     * finishes last is shown. The subscription is held in compositeDisposable.
     */
    private fun <T : Any> call(state: MutableLiveData<Resource<Any>>, single: Single<T>) {
        state.value = Resource.loading()
        compositeDisposable.add(single
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ state.value = Resource.success(it) },
                { state.value = Resource.error(ResourceError(it as? RetrofitException)) }))
    }
}
