/*
 * Hosts a single fragment chosen by a screen key from the launching intent, under a toolbar whose
 * title also comes from the intent. onCreate reads the extras, picks the fragment and its tag,
 * sets whether the floating action button is visible, and adds the fragment only on a fresh start.
 * The button forwards each press through refreshCurrentFragment to the hosted fragment's action or
 * add handler. Tutors and other users get different fragments for batches and reports, and
 * different button visibility.
 */
package co.valmera.app.ui.common.dynamicscreen

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.dynamicStore.DynamicStoreFragment
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.common.videostore.VideoStoreFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.student.home.batcheslist.BatchesFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.dashboard.DashboardFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.app.databinding.ActivityDynamicScreenBinding
import co.valmera.app.utils.ErrorLogger
import javax.inject.Inject

class DynamicScreenActivity : BaseActivity(),
    BatchesFragment.OnFragmentInteractionListener,
    co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment.OnFragmentInteractionListener,
    TimeTableFragment.OnFragmentInteractionListener, ChatsListFragment.FragmentListener {


    /**
     * These screen keys are compared against EXTRA_PARAM_ONE. Each key except SCREEN_HOME is also
     * used as the tag of the fragment it adds.
     */
    companion object {
        private const val SCREEN_DYNAMIC_STORE = "SCREEN_DYNAMIC_STORE"
        private const val SCREEN_BATCHES = "SCREEN_BATCHES"
        private const val SCREEN_TIMETABLE = "SCREEN_TIMETABLE"
        private const val SCREEN_REPORTS = "SCREEN_REPORTS"
        private const val SCREEN_CHATS = "SCREEN_CHATS"
        private const val SCREEN_STORE = "SCREEN_STORE"
        private const val SCREEN_DYNAMIC = "SCREEN_DYNAMIC"
        private const val SCREEN_HOME = "SCREEN_HOME"

    }

    @Inject
    lateinit var presenter: DynamicScreenPresenter<Any>
    private lateinit var binding: ActivityDynamicScreenBinding
    private var screenKey: String? = null
    private var title: String? = null
    private var extraParam: String? = null

    /**
     * Treats the first fragment in the manager as the hosted screen and calls its action or add
     * method. Fragments of any other type ignore the press, and any exception is only logged.
     */
    fun refreshCurrentFragment() {
        try {
            val fragment=if (supportFragmentManager.fragments.size > 0)
                supportFragmentManager.fragments[0]
            else null
            if (fragment != null) {
                when(fragment){
                    is co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment -> {fragment.onActionButtonClicked()}
                    is BatchesFragment -> {fragment.onActionButtonClicked()}
                    is TimeTableFragment -> {fragment.onAddClicked()}
                    is ChatsListFragment -> {fragment.onAddClicked()}
                }

            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDynamicScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getActivityComponent().inject(this)
        presenter.attachView(this)
        // EXTRA_PARAM_ONE is the screen key, TWO the title and THREE the value passed to the store
        // and dynamic fragments. Without a key the screen closes; finish() does not return, so
        // setup below still runs with screenKey null. That matches no branch and adds no fragment.
        if (!TextUtils.isEmpty(intent.getStringExtra("EXTRA_PARAM_ONE"))) {
            screenKey = intent.getStringExtra("EXTRA_PARAM_ONE")
            title = intent.getStringExtra("EXTRA_PARAM_TWO")
            extraParam = intent.getStringExtra("EXTRA_PARAM_THREE")
        } else {
            showToast(R.string.some_error_occurred)
            finish()
        }


        // setup toolbar
        setSupportActionBar(binding.toolbar)
        // With no title extra, the toolbar shows an empty string.
        supportActionBar?.setTitle(if (!TextUtils.isEmpty(title)) title else "")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each branch sets the button's visibility and yields the fragment with its tag. An
        // unknown key yields null, the same as a missing one, so the button keeps the visibility
        // the layout gives it.
        val selectedFragmentPair = when (screenKey) {
            SCREEN_DYNAMIC_STORE -> { binding.actionButton.hide();
                Pair(DynamicStoreFragment.newInstance(extraParam, "", true),
                    SCREEN_DYNAMIC_STORE
                )
            }

            // Home and batches share one fragment, and both are tagged SCREEN_BATCHES.
            SCREEN_HOME, SCREEN_BATCHES -> batchesPair()
            // On the timetable and chats screens, the button is shown only to tutors.
            SCREEN_TIMETABLE -> {if (presenter.isTutorLoggedIn()) binding.actionButton.show() else binding.actionButton.hide();
                Pair(TimeTableFragment.newInstanceWithWork(true),
                    SCREEN_TIMETABLE
                )
            }
            SCREEN_REPORTS -> {binding.actionButton.hide();
                if (presenter.isTutorLoggedIn()) {
                    Pair(DashboardFragment.newInstance(true),
                        SCREEN_REPORTS
                    )

                } else {
                    // The flag is written only if newInstance already created an arguments bundle;
                    // with none, the safe call skips it.
                    Pair( StudentDashboardFragment.newInstance().apply { arguments?.putBoolean("TO_PERFORM_API_WORK", true) },
                        SCREEN_REPORTS
                    )
                }
            }
            SCREEN_CHATS -> {if (presenter.isTutorLoggedIn()) binding.actionButton.show() else binding.actionButton.hide();
                Pair(ChatsListFragment.newInstance(true),
                    SCREEN_CHATS
                )
            }
            SCREEN_STORE -> {binding.actionButton.hide();
                Pair(VideoStoreFragment.newInstance(true),
                    SCREEN_STORE
                )
            }
            SCREEN_DYNAMIC -> { binding.actionButton.hide();
                Pair(
                    DynamicCardsFragment.newInstance(
                        extraParam,
                        null,
                        true
                    ),
                    SCREEN_DYNAMIC
                )

            }
            else -> null
        }

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if(selectedFragmentPair!=null && savedInstanceState == null)
        {
            supportFragmentManager.beginTransaction().add(R.id.containerDynamicScreen, selectedFragmentPair.first,
                selectedFragmentPair.second
            ).commit()

        }
        // The listener is set even when the button is hidden or no fragment was added;
        // refreshCurrentFragment then finds nothing to act on.
        binding.actionButton.setOnClickListener { refreshCurrentFragment() }
    }
    /**
     * Always shows the button, then picks the tutor batches fragment for a tutor and the student
     * one otherwise, both built with the same arguments.
     */
    private fun batchesPair( ): Pair<Fragment,String>
    {
        binding.actionButton.show()
        if (presenter.isTutorLoggedIn()) {
            return Pair(
                co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment.newInstance(
                    null, null, true
                ),
                SCREEN_BATCHES
            )
        } else {
            return Pair(
                BatchesFragment.newInstance(
                    null, null, true
                ),
                SCREEN_BATCHES
            )

        }

    }
    override fun isRefreshNeeded(): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as a back press.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }
}
