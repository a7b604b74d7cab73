/*
 * Hosts the attendance screen for one student in a batch. The batch id, the batch code and the
 * student must all be in the launch intent, or the screen shows an error and closes. The optional
 * batch created date is kept for the fragment to read through the listener. initView sets up the
 * toolbar, then creates the fragment and puts it in the frame. The fragment then asks the activity
 * through AttendanceListener to reload or to give the date.
 */
package co.valmera.app.ui.tutor.studentDetails.studentattendance

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment

class StudentAttendanceActivity : BaseActivity(), StudentAttendanceFragment.AttendanceListener {

    private var student: StudentBaseModel? = null
    private var batchId: Int = 0
    private var batchCode: String? = null
    private var batchCreatedDate: String? = null
    /**
     * Set in addAttendanceFragment, and later used by onLoadRequested.
     */
    private var fragment: StudentAttendanceFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The toolbar and frame_layout ids used below must exist in this layout.
        setContentView(R.layout.activity_create_batch)
        // A batch id of -1 counts as missing, because -1 is the default given to getIntExtra.
        if (intent == null || intent.getIntExtra("PARAM_BATCH_ID", -1) == -1 || intent.getStringExtra("PARAM_BATCH_CODE") == null || intent.getParcelableExtra<StudentBaseModel>("PARAM_STUDENT") == null) {
            showError(getString(R.string.error_showing_attendance_try_again))
            finish()
            return
        }
        batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        batchCreatedDate = intent.getStringExtra("PARAM_BATCH_CREATED_DATE")
        batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
        student = intent.getParcelableExtra("PARAM_STUDENT")
        initView()
    }

    override fun onLoadRequested() {
        // Sends the fragment's reload request back to that same fragment. This assumes the
        // fragment was created in onCreate before the request came.
        fragment!!.onReload()
    }

    override fun getBatchCode(): String {
        // The fragment reads this as the batch's created date (its earliest month); empty when not passed.
        return batchCreatedDate ?: ""
    }

    private fun addAttendanceFragment() {
        fragment = StudentAttendanceFragment.newInstance(batchCode, batchId, student)
        if (fragment != null) {
            fragment!!.setListener(this)
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val fragmentTag = StudentAttendanceFragment.TAG
            // Replaces whatever is in the frame. The entry goes on the back stack, but
            // onBackPressed closes the activity instead of popping it.
            fragmentTransaction.replace(R.id.frame_layout, fragment!!, fragmentTag).addToBackStack(fragmentTag)
            fragmentTransaction.commit()
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(R.string.student_attendance)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initView() {
        setupToolbar()
        addAttendanceFragment()
    }

    /**
     * Closes the activity so back never shows an empty frame after the fragment is popped.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
