package co.valmera.app.ui.tutor.grow.videos

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplate
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.PermissionHelper
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import rebus.permissionutils.PermissionEnum

/**
 * A grow video being played (a template or one of the tutor's saved videos), and the steps that make a video from a
 * template: the recipient it is for, its form, and the video made from the filled form.
 */
class GrowVideoPlayViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    class LoadingState {
        var isLoading = false
    }

    val loadingState = LoadingState()
    val templateFormLiveData = MutableLiveData<Resource<GrowVideoTemplateFormModel>>()
    val deleteLiveData = MutableLiveData<Resource<Any?>>()
    val recipientsLiveData = MutableLiveData<Resource<ArrayList<NameId>>>()
    val createdLiveData = MutableLiveData<Resource<Any?>>()
    private var template: VideoTemplate? = null
    private var myVideo: MyVideoTemplateModel? = null

    @get:JvmName("isTutorUser")
    val isTutor: Boolean get() = isTutor()

    val userDetails: UserBaseModel get() = dataManager.getCurrentUser()

    fun setVideoTemplate(template: VideoTemplate?) {
        this.template = template
    }

    fun setMyVideo(myVideo: MyVideoTemplateModel?) {
        this.myVideo = myVideo
    }

    fun getTemplate() = template

    fun getMyVideo() = myVideo

    fun checkPermissions(vararg permissions: String): Array<PermissionEnum> = PermissionHelper.getPermissionEnums(*permissions)

    /** How many numbered copies of the title are on disk (0: the file has the plain title). */
    fun getDownloadStatus(title: String): Int = dataManager.getVideoFileCount(title)

    fun markRetry(title: String) = dataManager.incrementVideoFileCount(title)

    fun fetchTemplateForm(templateId: String, batchCode: String?, courseId: String?) =
        run(templateFormLiveData, dataManager.getGrowTemplateForm(templateId, batchCode, courseId))

    fun deleteVideo(videoId: String) = run(deleteLiveData, dataManager.deleteMyVideo(videoId).map<Any?> { it })

    /** The batches or courses ("batch" / "course") a template's video can be made for. */
    fun fetchRecipients(templateId: String, type: String) =
        run(recipientsLiveData, dataManager.getGrowTemplateRecipients(templateId, type))

    fun createVideo(templateId: String, body: JsonObject) =
        run(createdLiveData, dataManager.createGrowVideo(templateId, body).map<Any?> { it })

    private fun <T> run(liveData: MutableLiveData<Resource<T>>, call: Single<T>) {
        liveData.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ liveData.value = Resource.success(it) }, { liveData.value = Resource.error(it) }))
    }
}
