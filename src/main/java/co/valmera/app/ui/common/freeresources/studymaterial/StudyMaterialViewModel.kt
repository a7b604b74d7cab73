package co.valmera.app.ui.common.freeresources.studymaterial

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse
import co.valmera.app.data.model.freeresources.TagListModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.PermissionHelper
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * One folder level of study material, free (resource type 0) or of a batch (1): pages of its folders and files,
 * and the tutor's changes to them (link, upload, rename, delete), each answered on its own LiveData.
 */
class StudyMaterialViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    data class RenameResult(val updatedName: String, val renamedItemPosition: Int, val responseMessage: String?)

    val folderResult = MutableLiveData<Resource<Pair<MultilevelFolderResponse.MultilevelFolder, Boolean>>>()
    val linkResult = MutableLiveData<Resource<Pair<String?, Boolean>>>()
    val deleteResult = MutableLiveData<Resource<JsonObject>>()
    val updateResult = MutableLiveData<Resource<JsonObject>>()
    val uploadResult = MutableLiveData<Resource<JsonObject>>()
    val tagsResult = MutableLiveData<Resource<TagListModel>>()
    val renameResult = MutableLiveData<Resource<RenameResult>>()

    var isLoading = false
    private var batchId = 0
    private var resourceType = 0
    private var folderId = 0
    private var page = 1
    private var hasMore = false
    private var filterVisible = true

    fun setBatchId(batchId: Int) {
        this.batchId = batchId
    }

    fun setResourceType(resourceType: Int) {
        this.resourceType = resourceType
    }

    fun setFolderId(folderId: Int) {
        this.folderId = folderId
    }

    fun dataManager(): DataManager = dataManager

    fun getCurrentUser(): UserBaseModel = dataManager.getCurrentUser()

    /** Tutors manage the organisation's free material. */
    fun canManageFreeResources(): Boolean = isTutor()

    /** The batch's owner manages its material, and a co-owner the batch lets manage its resources. */
    fun canManageBatch(batch: BatchList, coownerSettings: BatchCoownerSettings?): Boolean = isTutor() &&
        (batch.ownerId == dataManager.getUserId() || coownerSettings?.resourceManagementPermission == AppConstants.TriState.YES.value)

    /** A parent's own login sees the study material through the child's account only. */
    fun isChildAccount(): Boolean = dataManager.getUserType() == AppConstants.UserRole.PARENT.value

    /** Someone not signed in is sent to sign in on every tap. */
    fun shouldUseCustomListener(): Boolean = !dataManager.isLoggedIn()

    /** A sub-admin has full access only with the batches' full permission. */
    fun hasFullAccess(): Boolean = !dataManager.isSubAdmin() || dataManager.getBatchFullPermission() == AppConstants.TriState.YES.value

    fun getPermissions(vararg permissions: String) = PermissionHelper.getPermissionEnums(*permissions)

    fun isFilterVisible() = filterVisible

    fun setFilterVisible(filterVisible: Boolean) {
        this.filterVisible = filterVisible
    }

    fun hasNextPage() = hasMore

    /** Loads page one (refresh) or the next page; the pair's second value tells the list to start over. */
    fun fetchItems(refresh: Boolean, tags: String?, search: String?, sortKey: String?) {
        if (refresh) page = 1
        isLoading = true
        folderResult.value = Resource.loading()
        compositeDisposable.add(dataManager.getStudyMaterial(resourceType, batchId, folderId, tags, search, sortKey, page, PAGE_SIZE)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({
                isLoading = false
                val folder = it.data
                hasMore = (page * PAGE_SIZE) < folder.foldersCount + folder.attachmentsCount
                folderResult.value = Resource.success(Pair(folder, page == 1))
                page++
            }, {
                isLoading = false
                folderResult.value = error(it)
            }))
    }

    fun fetchTags(batchCode: String?) = call(tagsResult, dataManager.getTagList())

    /** Sets (or with an empty url removes) the batch's external link; edit tells an edit from an add. */
    fun saveExternalLink(batchCode: String?, url: String, edit: Boolean) =
        call(linkResult, dataManager.saveStudyMaterialLink(batchId, JsonObject().apply { addProperty("url", url) })
            .map { Pair<String?, Boolean>(url, edit) })

    fun deleteAttachment(attachment: Attachment) = call(deleteResult, dataManager.deleteStudyMaterialAttachment(attachment.id))

    fun deleteFolder(id: Int) = call(deleteResult, dataManager.deleteStudyMaterialFolder(id))

    fun renameFile(id: Int, newName: String, position: Int) =
        call(renameResult, dataManager.renameStudyMaterialAttachment(id, JsonObject().apply { addProperty("fileName", newName) })
            .map { RenameResult(newName, position, it.get("message")?.asString) })

    /** Adds the uploaded files to this folder level. */
    fun uploadAttachments(attachments: ArrayList<Attachment>) {
        val list = JsonArray()
        attachments.forEach {
            list.add(JsonObject().apply {
                addProperty("url", it.url)
                addProperty("fileName", it.fileName)
                addProperty("format", it.format)
            })
        }
        call(uploadResult, dataManager.addStudyMaterialAttachments(JsonObject().apply {
            addProperty("type", resourceType)
            addProperty("batchId", batchId)
            addProperty("folderId", folderId)
            add("attachments", list)
        }))
    }

    private fun <T> call(liveData: MutableLiveData<Resource<T>>, single: Single<T>) {
        liveData.value = Resource.loading()
        compositeDisposable.add(single
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ liveData.value = Resource.success(it) }, { liveData.value = error(it) }))
    }

    private fun <T> error(throwable: Throwable): Resource<T> = Resource.error(ResourceError(throwable as? RetrofitException))

    companion object {
        const val PAGE_SIZE = 20
    }
}
