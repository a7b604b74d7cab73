/*
 * Offers the two ways to add students as a pair of buttons on a shared page layout, and relays
 * their result back. Each button starts its screen for a result with a copy of this screen's own
 * extras, so the child sees the same batch data. A RESULT_OK for that request is passed up with
 * its data unchanged, and this screen then closes.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent

import android.content.Intent
import android.os.Bundle
import android.view.View
import co.valmera.app.R
import co.valmera.app.databinding.ActivityBatchPageBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity

/**
 * How a tutor adds students to a batch: from the phone's contacts or typed in by hand. The chosen screen's
 * RESULT_OK (with param_added_students) is handed back to the batch.
 */
class AddStudentsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityBatchPageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.add_students)
        binding.tvPageText.text = intent.getStringExtra(PARAM_BATCH_NAME)
        binding.btnPageAction.setText(R.string.add_manually)
        binding.btnPageAction.setOnClickListener { open(AddContactManuallyActivity::class.java) }
        binding.btnPageSecond.setText(R.string.add_from_contacts)
        binding.btnPageSecond.visibility = View.VISIBLE
        binding.btnPageSecond.setOnClickListener { open(AddStudentFromContactsActivity::class.java) }
    }

    private fun open(screen: Class<*>) {
        // putExtras(intent) copies every extra this screen was started with, such as the batch
        // name, into the child's intent.
        startActivityForResult(Intent(this, screen).putExtras(intent), REQUEST_ADD)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed child leaves this screen open, so the tutor can still try the
        // other way.
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    companion object {
        private const val PARAM_BATCH_NAME = "PARAM_BATCH_NAME"
        private const val REQUEST_ADD = 4
    }
}
