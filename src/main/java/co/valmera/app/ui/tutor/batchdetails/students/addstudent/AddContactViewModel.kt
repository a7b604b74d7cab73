/*
 * Every add request follows one pattern: remember what was sent, post loading on addStudents, run
 * the request, then post success or error. Failures are passed to handleApiError with a tag, and
 * retryApiCall uses that tag to resend the remembered request. The pending fields are therefore
 * set before each request starts. Faculty and caretaker requests share addPeople, which wraps them
 * in Single.defer so a retry builds the request again. countryCode and batchCode must be set
 * first, since the request bodies read them.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Adds contacts to a batch as students, or one contact as a student's parent. Contacts the backend refuses come back
 * on the errors LiveData; the add LiveData succeeds only when every contact was added.
 */
class AddContactViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val addStudents = MutableLiveData<Resource<Any>>()
    private val studentErrors = MutableLiveData<Resource<StudentErrorModel>>()
    /**
     * Sent as countryCode in every body; holds its initial value until setCountryCode is called.
     */
    private var countryCode = ""
    private var batchCode: String? = null
    /**
     * Kept for retries; a parent add stores its single contact here.
     */
    private var pendingContacts: List<ContactModel> = emptyList()
    private var pendingStudentId = 0

    fun getDataManager(): DataManager = dataManager

    fun setCountryCode(iso: String) {
        countryCode = iso
    }

    fun setBatchCode(code: String?) {
        batchCode = code
    }

    fun getAddStudentsLiveData(): LiveData<Resource<Any>> = addStudents

    fun getStudentErrorsLiveData(): LiveData<Resource<StudentErrorModel>> = studentErrors

    fun addContacts(contacts: List<ContactModel>) {
        // Remembered before sending so a failed request can be retried with the same contacts.
        pendingContacts = contacts
        val body = JsonObject().apply {
            addProperty("countryCode", countryCode)
            add("contacts", Gson().toJsonTree(contacts))
        }
        addStudents.value = Resource.loading()
        compositeDisposable.add(dataManager.addBatchStudents(dataManager.getAccessToken(), batchCode, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ onContactsAdded(it) }, { onAddFailed(it, TAG_ADD_STUDENTS) }))
    }

    /** The contacts corrected on the error sheet are sent again. */
    fun resolveContactErrors(errorList: ArrayList<ContactErrorModel>) {
        // Only name, mobile and email are carried over from each error row.
        addContacts(errorList.map { ContactModel(it.name, it.mobile).apply { email = it.email } })
    }

    fun addContactForStudent(contact: ContactModel, studentId: Int) {
        pendingContacts = listOf(contact)
        pendingStudentId = studentId
        // The contact's own fields form the body, with the batch and country codes added
        // alongside.
        val body = Gson().toJsonTree(contact).asJsonObject.apply {
            addProperty("batchCode", batchCode)
            addProperty("countryCode", countryCode)
        }
        addStudents.value = Resource.loading()
        compositeDisposable.add(dataManager.addStudentParent(dataManager.getAccessToken(), studentId, body)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ addStudents.value = Resource.success(it) }, { onAddFailed(it, TAG_ADD_PARENT) }))
    }

    private fun onContactsAdded(result: StudentErrorModel) {
        // A null or empty errorList means every contact was added.
        if (result.errorList.isNullOrEmpty()) {
            addStudents.value = Resource.success(result)
        } else {
            // Partial failure: addStudents turns to error with no throwable, while the refused
            // contacts go to studentErrors for the error sheet.
            addStudents.value = Resource.error(null)
            studentErrors.value = Resource.success(result)
        }
    }

    private fun onAddFailed(throwable: Throwable, tag: String) {
        addStudents.value = Resource.error(throwable)
        // A throwable that is not a RetrofitException is passed on as null; the empty bundle is
        // all that retryApiCall gets back.
        handleApiError(throwable as? RetrofitException, Bundle(), tag)
    }

    override fun retryApiCall(bundle: Bundle?, tag: String?) {
        when (tag) {
            TAG_ADD_STUDENTS -> addContacts(pendingContacts)
            // Relies on the one-element list that addContactForStudent stored.
            TAG_ADD_PARENT -> addContactForStudent(pendingContacts.first(), pendingStudentId)
            // With no stored people request, the base class handles the retry.
            TAG_ADD_PEOPLE -> pendingPeopleCall?.let { addPeople(it) } ?: super.retryApiCall(bundle, tag)
            else -> super.retryApiCall(bundle, tag)
        }
    }

    /**
     * Cleared and refilled only on a successful people request, so a failure keeps the previous
     * names.
     */
    private val addedNameIds = ArrayList<NameId>()
    /**
     * Holds the deferred request itself, so a retry subscribes again and rebuilds the body with
     * the current codes.
     */
    private var pendingPeopleCall: Single<JsonObject>? = null

    /** The people the last faculty or caretaker call added, as the backend named them. */
    fun getAddedNameIds(): ArrayList<NameId> = addedNameIds

    fun addFaculty(contacts: List<ContactModel>, type: Int) = addPeople(Single.defer { dataManager.addBatchFaculty(batchCode, peopleBody(contacts, type)) })

    fun addFacultyToCourse(contacts: List<ContactModel>, courseId: Int, type: Int) =
        addPeople(Single.defer { dataManager.addCourseFaculty(courseId, peopleBody(contacts, type)) })

    fun addPaymentCaretakers(contacts: List<ContactModel>) = addPeople(Single.defer { dataManager.addCaretakers("payment", peopleBody(contacts, null)) })

    fun addEnquiryCaretakers(contacts: List<ContactModel>) = addPeople(Single.defer { dataManager.addCaretakers("enquiry", peopleBody(contacts, null)) })

    private fun peopleBody(contacts: List<ContactModel>, type: Int?) = JsonObject().apply {
        addProperty("countryCode", countryCode)
        // Caretaker requests pass a null type, which is written as JSON null.
        addProperty("type", type)
        add("contacts", Gson().toJsonTree(contacts))
    }

    private fun addPeople(call: Single<JsonObject>) {
        pendingPeopleCall = call
        addStudents.value = Resource.loading()
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                addedNameIds.clear()
                // Reads data.added from the response; a missing object or array leaves the list
                // empty.
                response.getAsJsonObject("data")?.getAsJsonArray("added")?.forEach { addedNameIds.add(Gson().fromJson(it, NameId::class.java)) }
                // Success carries no data; callers read getAddedNameIds instead.
                addStudents.value = Resource.success(null)
            }, { onAddFailed(it, TAG_ADD_PEOPLE) }))
    }

    companion object {
        private const val TAG_ADD_PEOPLE = "API_ADD_PEOPLE"
        private const val TAG_ADD_STUDENTS = "API_ADD_STUDENTS"
        private const val TAG_ADD_PARENT = "API_ADD_PARENT"
    }
}
