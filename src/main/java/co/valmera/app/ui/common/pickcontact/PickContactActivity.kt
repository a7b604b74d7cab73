/*
 * Runs a contact picker screen that returns the picked contacts to the activity that launched it.
 * onCreate reads the multi-select flag from the launch intent and adds the selection fragment
 * once. The fragment reports its choice through the listener callback. The activity then cleans
 * each mobile number, puts the list in a result intent under the public key, and finishes. Closing
 * from the toolbar or with the back button finishes without calling setResult, so the caller gets
 * Android's default cancelled result.
 */
package co.valmera.app.ui.common.pickcontact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment

class PickContactActivity : BaseActivity(), SelectContactsFragment.OnFragmentInteractionListener {

    private var isSelectMulti: Boolean = false

    companion object {
        private const val PARAM_SELECT_MULTI = "param_is_select_multi"
        const val PARAM_SELECTED_CONTACTS = "param_selected_contacts"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_batch)

        this.isSelectMulti = intent.getBooleanExtra(PARAM_SELECT_MULTI, false)
        showSelectContactsFragment()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        toolbar.setTitleTextColor(resources.getColor(R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar!!.setTitle(R.string.pick_contact)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showSelectContactsFragment(){
        setupToolbar()
        // Adding is skipped when a fragment with this tag already exists, as after a configuration
        // change when the fragment manager restores it, so the picker is never stacked twice; the
        // toolbar is still set up every time.
        if (supportFragmentManager.findFragmentByTag("SelectContactsFragment") != null) return
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The fragment receives the negation of the flag, so the default of false, used when the
        // extra is absent, passes true.
        val selectContactsFragment = SelectContactsFragment.newInstance(!isSelectMulti)
        fragmentTransaction.add(R.id.frame_layout, selectContactsFragment, "SelectContactsFragment")
        fragmentTransaction.addToBackStack("SelectContactsFragment")
        fragmentTransaction.commit()
    }

    /**
     * Finishes the activity outright instead of popping the fragment's back stack entry.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onContactsSelected(selectedContacts: ArrayList<ContactModel>) {
        // Strip spaces, dashes and brackets from each number, then trim it
        selectedContacts.forEach {
            // Example: "(555) 123-4567" becomes "(555)123-4567" without spaces, then
            // "(555)1234567" without dashes, then "5551234567" without brackets. A null mobile
            // stays null.
            it.mobile = it.mobile?.replace(" ".toRegex(), "")?.replace("-".toRegex(), "")
                    ?.replace("\\(".toRegex(), "")?.replace("\\)".toRegex(), "")?.trim { char -> char <= ' ' }
        }
        val intent = Intent()
        intent.putParcelableArrayListExtra(PARAM_SELECTED_CONTACTS, selectedContacts)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
