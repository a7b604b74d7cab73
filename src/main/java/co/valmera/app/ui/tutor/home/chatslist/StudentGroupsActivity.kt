/*
 * Hosts a ChatsListFragment in the frame layout under a toolbar that carries the student-groups
 * title and an up arrow that acts as back. It implements the fragment's FragmentListener and
 * answers false to isRefreshNeeded.
 */
package co.valmera.app.ui.tutor.home.chatslist

import android.os.Bundle
import android.view.MenuItem
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityStudentGroupsBinding

class StudentGroupsActivity : BaseActivity(), ChatsListFragment.FragmentListener {

    lateinit var binding: ActivityStudentGroupsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityStudentGroupsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()

        // The fragment is built with newInstanceWithType(true, 2) and added on every call to
        // onCreate.
        supportFragmentManager.beginTransaction()
            .add(
                R.id.frameLayout,
                ChatsListFragment.newInstanceWithType(true, 2)
            ).commit()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.title_student_groups)
    }

    override fun isRefreshNeeded() = false

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up goes through onBackPressed rather than finish, so it follows the activity's
                // normal back handling.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
