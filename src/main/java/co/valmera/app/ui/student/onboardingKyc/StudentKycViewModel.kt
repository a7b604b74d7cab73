/*
 * Runs the survey's three requests: loading it, storing one option pick and submitting all
 * answers. Each request publishes through its own LiveData as loading, then success or error.
 * Results are set from the ui scheduler because LiveData values set this way must be set on the
 * main thread. The loading state is set directly, so every method must be called from the main
 * thread.
 */
package co.valmera.app.ui.student.onboardingKyc

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceError
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads a survey, stores each option pick, and submits the answers; failures carry a [ResourceError]. */
class StudentKycViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Kept mutable inside and handed out only as read-only LiveData through the getters below.
     */
    private val survey = MutableLiveData<Resource<SurveyResponseData>>()
    private val submit = MutableLiveData<Resource<SurveyResponseData.SubmitResponse>>()
    private val questionUpdate = MutableLiveData<Resource<Pair<String, SurveyResponseData.Question>>>()

    fun getSurveyLiveData(): LiveData<Resource<SurveyResponseData>> = survey

    fun getSubmitLiveData(): LiveData<Resource<SurveyResponseData.SubmitResponse>> = submit

    fun getQuestionUpdateLiveData(): LiveData<Resource<Pair<String, SurveyResponseData.Question>>> = questionUpdate

    fun fetchSurvey(id: String?) {
        survey.value = Resource.loading()
        compositeDisposable.add(dataManager.getSurvey(id)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ survey.value = Resource.success(it.data) }, { survey.value = Resource.error(errorOf(it)) }))
    }

    /** Stores the pick; the question comes back as stored and replaces its row. */
    fun selectOption(surveyId: String, questionId: String?, optionId: String, index: Int) {
        val body = JsonObject().apply {
            addProperty("optionId", optionId)
            addProperty("index", index)
        }
        questionUpdate.value = Resource.loading()
        // On success the row update is keyed by the returned question's id. If that id is null,
        // the success carries no pair, so the screen has no row to replace.
        compositeDisposable.add(dataManager.selectSurveyOption(surveyId, questionId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ r -> questionUpdate.value = Resource.success(r.data.id?.let { Pair(it, r.data) }) },
                { questionUpdate.value = Resource.error(errorOf(it)) }))
    }

    fun submitSurvey(selectedOptions: HashMap<String, HashSet<String>>, textAnswers: HashMap<String, String>, id: String?) {
        val body = JsonObject().apply {
            // Gson turns the maps into JSON objects, for example {"q1":["o2","o5"]} for picks and
            // {"q4":"typed text"} for text; the order within a set is not fixed.
            add("selectedOptions", Gson().toJsonTree(selectedOptions))
            add("textAnswers", Gson().toJsonTree(textAnswers))
        }
        submit.value = Resource.loading()
        compositeDisposable.add(dataManager.submitSurvey(id, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ submit.value = Resource.success(it) }, { submit.value = Resource.error(errorOf(it)) }))
    }

    /**
     * Errors that are not Retrofit ones give a ResourceError built with null.
     */
    private fun errorOf(throwable: Throwable) = ResourceError(throwable as? RetrofitException)
}
