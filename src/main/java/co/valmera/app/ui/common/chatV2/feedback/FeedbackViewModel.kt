/*
 * Holds the feedback flow's state for its screen and makes its backend calls. fetchFeedback and
 * submitFeedback post loading, then success or error, on their LiveData, which the screen
 * observes. The plain getters and setters only keep values (the submitting flag, feedback id and
 * deeplink) between those steps. Answers arrive per question through updateAnswers and are cleared
 * when setCustomerFeedbackId names a different form, so the id must be set before a new form's
 * answers come in.
 */
package co.valmera.app.ui.common.chatV2.feedback

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the user's feedback form, keeps the answers ticked per question and sends them for that form. */
class FeedbackViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    val feedbackLiveData = MutableLiveData<Resource<CustomerFeedbackResponseModel>>()
    val submitLiveData = MutableLiveData<Resource<Any>>()

    /**
     * Sorted by question index, so the request lists questions in order; for example, ticks on
     * question 2 and then question 0 are sent as 0, then 2.
     */
    private val answers = sortedMapOf<Int, HashSet<Option>>()
    private var submitting = false
    private var feedbackId: String? = null
    private var deeplink: DeeplinkModel? = null
    private var customerFeedbackId: String? = null

    fun getUser(): UserBaseModel = dataManager.getCurrentUser()

    fun isSubmitting() = submitting
    fun setSubmitting(submitting: Boolean) {
        this.submitting = submitting
    }

    fun getFeedbackId() = feedbackId
    fun setFeedbackId(feedbackId: String?) {
        this.feedbackId = feedbackId
    }

    fun getDeeplink() = deeplink
    fun setDeeplink(deeplink: DeeplinkModel?) {
        this.deeplink = deeplink
    }

    /** A new form starts with no answers. */
    fun setCustomerFeedbackId(id: String?) {
        // Setting the same id again keeps the answers collected so far.
        if (id != customerFeedbackId) answers.clear()
        customerFeedbackId = id
    }

    fun updateAnswers(questionIndex: Int, answerSet: HashSet<Option>) {
        // Replaces that question's earlier set; an empty set stays in the map and is sent as an
        // empty options list.
        answers[questionIndex] = answerSet
    }

    fun fetchFeedback(message: String? = null) {
        // Loading is posted before the request starts, so observers see it before any result.
        feedbackLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.getCustomerFeedback(message)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ feedbackLiveData.value = Resource.success(it) }, { feedbackLiveData.value = Resource.error(it) }))
    }

    /** Sends `{"answers":[{"question":index,"options":[ids]}]}` for the form on screen. */
    fun submitFeedback() {
        val list = JsonArray()
        answers.forEach { (index, options) ->
            list.add(JsonObject().apply {
                addProperty("question", index)
                add("options", JsonArray().apply { options.forEach { add(it.id) } })
            })
        }
        submitLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.submitCustomerFeedback(customerFeedbackId, JsonObject().apply { add("answers", list) })
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ submitLiveData.value = Resource.success(it) }, { submitLiveData.value = Resource.error(it) }))
    }
}
