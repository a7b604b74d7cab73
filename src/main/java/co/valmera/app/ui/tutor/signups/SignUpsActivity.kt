/*
 * Shows the first page of students who signed up themselves and turns each row action from
 * SignUpsAdapter into another screen or an Intent. Network calls run on the io scheduler and
 * return on the main thread, and every one is held in a single CompositeDisposable that onDestroy
 * clears. Adding a student to a batch takes two steps: onAddToBatch stores the student and opens
 * the batch picker, and onActivityResult reads the chosen batch and posts that student's name and
 * mobile to it.
 */
package co.valmera.app.ui.tutor.signups

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.signups.SignUpsStudentModel
import co.valmera.app.databinding.ActivitySignUpsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.ui.tutor.enquiry.edit.EditEnquiryActivity
import co.valmera.app.ui.tutor.enquiry.enterdetails.EnquiryDetailsFragment
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The students who signed up in the app themselves (the drawer's SCREEN_SIGNUPS), newest first: the picture opens a
 * student's profile, the row's menu calls, messages or edits the student, or adds them to a batch or the enquiries.
 */
class SignUpsActivity : BaseActivity(), SignUpsAdapter.SignUpsListener {

    private lateinit var binding: ActivitySignUpsBinding
    private lateinit var adapter: SignUpsAdapter
    /**
     * This is also handed to the adapter's BasePresenter, so clearing it in onDestroy stops the
     * adapter's requests as well as this screen's.
     */
    private val disposables = CompositeDisposable()
    /**
     * The data manager is fetched from the application object each time it is read and is not
     * cached.
     */
    private val dataManager get() = (application as ValmeraApplication).dataManager
    /**
     * Holds the student from the moment the batch picker opens until its result arrives. A second
     * tap before the result replaces it, so the student tapped last is the one added.
     */
    private var studentToAdd: SignUpsStudentModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignUpsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.sign_ups)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        adapter = SignUpsAdapter(this, ArrayList(), this, BasePresenter(dataManager, SchedulerProvider(), disposables), false)
        binding.rvSignUps.layoutManager = LinearLayoutManager(this)
        binding.rvSignUps.adapter = adapter
        // Only page 1 is requested. The empty message depends on that page alone, so it shows when
        // the first page comes back with no students.
        disposables.add(dataManager.getSignUps(1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                adapter.addStudents(it)
                binding.tvEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            }, { onError(it.message) }))
    }

    override fun onSelectAllChanged(selected: Boolean) {}

    override fun onStudentInfoClicked(student: SignUpsStudentModel) {
        startActivity(Intent(this, UserProfileActivity::class.java).putExtra("EXTRA_USER_ID", student.id.toString()))
    }

    /** Picks one of the tutor's batches; the student joins it when the picker answers. */
    override fun onAddToBatch(student: SignUpsStudentModel) {
        studentToAdd = student
        // The picker lists only the first page of batches. A null data list becomes an empty one,
        // so the extra is never null.
        disposables.add(dataManager.getBatchList(1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                startActivityForResult(Intent(this, SelectActivity::class.java)
                    .putParcelableArrayListExtra("param_selectable_list", ArrayList(it.data.orEmpty())), REQUEST_BATCH)
            }, { onError(it.message) }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val batch = data?.getParcelableExtra<BatchBaseModel>("param_selected_item")
        val student = studentToAdd
        // Any other request code, a cancelled picker, a missing batch or no remembered student
        // ends here without a request.
        if (requestCode != REQUEST_BATCH || resultCode != RESULT_OK || batch == null || student == null) return
        val contact = JsonObject().apply {
            addProperty("name", student.name)
            addProperty("mobile", student.mobile)
        }
        // The body is {"contacts": [{name, mobile}]} with one contact per call. Success only shows
        // a toast; the list is not reloaded.
        disposables.add(dataManager.addBatchStudents(dataManager.getAccessToken(), batch.batchCode,
            JsonObject().apply { add("contacts", JsonArray().apply { add(contact) }) })
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showToast(R.string.student_added) }, { onError(it.message) }))
    }

    override fun onCallStudent(student: SignUpsStudentModel) {
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + student.mobile)))
    }

    override fun onEditStudent(student: SignUpsStudentModel) {
        startActivity(Intent(this, EditUserProfile::class.java).putExtra(EditUserProfile.USER_ID_KEY, student.id))
    }

    override fun onMessageStudent(student: SignUpsStudentModel) {
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + student.mobile)))
    }

    override fun onAddToEnquiry(user: SignUpsStudentModel) {
        startActivity(Intent(this, EditEnquiryActivity::class.java)
            .putExtra(EnquiryDetailsFragment.PARAM_NAME, user.name).putExtra(EnquiryDetailsFragment.PARAM_MOBILE, user.mobile))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing first means no pending response reaches the views after the activity is gone.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_BATCH = 1
    }
}
