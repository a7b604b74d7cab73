/*
 * Builds a tabbed leaderboard from intent extras. PARAM_TYPE decides which LeaderBoardFragment
 * pages go into the BatchDetailsPagerAdapter: one batch page, one course page, or batch and
 * institute tabs. onCreate must read the extras before setupViews, because setupViewPager switches
 * on type and contentId. Fragments report through ShareVisibilityListener whether the share button
 * should show. A stored preference decides whether the button is styled and acts as a generic
 * share or a WhatsApp share. getCurrentFragment feeds both the share action and the refresh of the
 * second tab when it is selected.
 */
package co.valmera.app.ui.common.leaderboard

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.databinding.ActivityLeaderboardBinding
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ShareHelper

class LeaderBoardActivity : BaseActivity(), LeaderBoardFragment.ShareVisibilityListener {

    private lateinit var binding: ActivityLeaderboardBinding
    /**
     * Defaults stand when extras are absent: -1 means an id was not given, and contentId stays
     * null when PARAM_CONTENT_ID is missing.
     */
    private var isSubjective: Boolean = false
    private var contentId: Int? = null
    /**
     * TYPE_BOTH applies only when PARAM_TYPE is missing. A present but null extra becomes "",
     * which matches no branch in setupViewPager, so the pager gets no pages.
     */
    private var type: String = "TYPE_BOTH"
    private var testId: Int = -1
    private var batchTestId: Int = -1
    private var limit: Int = -1
    private var courseId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLeaderboardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (intent.hasExtra("PARAM_TYPE")) {
            type = intent.getStringExtra("PARAM_TYPE") ?: ""
        }
        if (intent.hasExtra("IS_SUBJECTIVE_TEST")) {
            isSubjective = intent.getBooleanExtra("IS_SUBJECTIVE_TEST", isSubjective)
        }
        if (intent.hasExtra("PARAM_COURSE_ID")) {
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        }
        if (intent.hasExtra("PARAM_CONTENT_ID")) {
            contentId = intent.getIntExtra("PARAM_CONTENT_ID", -1)
        }
        // setupViews runs last so that type, courseId and contentId are already set when the pages
        // are chosen.
        setupViews()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar
        actionBar?.let {
            it.title = getString(R.string.leaderboard)
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupViews() {
        setupToolbar()
        setupViewPager(binding.viewPagerLeaderboard)
        // Generic share gets the primary background, a plain share icon and "share" text;
        // otherwise the button is styled for WhatsApp. onShareClicked re-checks the same flag, so
        // the look and the action stay in step.
        if (isGenericShare()) {
            binding.clShareWhatsappButton.btnShare.background =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.bg_btn_primary
                )
            binding.clShareWhatsappButton.ivShareIcon.setImageResource(R.drawable.ic_share_white)
            binding.clShareWhatsappButton.tvShareText.text = getString(R.string.share)
        } else {
            binding.clShareWhatsappButton.btnShare.background =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.bg_btn_share_whatsapp
                )
            binding.clShareWhatsappButton.ivShareIcon.setImageResource(R.drawable.ic_whatsapp_outline_iv)
            binding.clShareWhatsappButton.tvShareText.text = getString(R.string.share_on_whatsapp)
        }
        binding.clShareWhatsappButton.btnShare.setOnClickListener { onShareClicked(this, it) }

    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = BatchDetailsPagerAdapter(supportFragmentManager)
        // limit is passed only to the TYPE_BATCH_ONLY and TYPE_SUBJECTIVE fragments; TYPE_BOTH
        // ignores it.
        limit = intent.getIntExtra("PARAM_LIMIT", -1)

        // There is no else branch, so an unknown type leaves the adapter empty while the tab bar
        // keeps its layout visibility.
        when (type) {
            "TYPE_BATCH_ONLY" -> {
                binding.tabLayout.visibility = View.GONE
                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                batchTestId = intent.getIntExtra("PARAM_BATCH_TEST_ID", -1)
                adapter.addFragment(
                    LeaderBoardFragment().newBatchFragment(
                        limit,
                        "BATCH",
                        testId, batchTestId
                    ), "BATCH"
                )
            }
            "TYPE_SUBJECTIVE" -> {
                binding.tabLayout.visibility = View.GONE
                // A null contentId adds no page and raises no error. An explicit -1 reaches
                // onError(null) instead.
                contentId?.let {
                    if (it != -1) {
                        adapter.addFragment(
                            LeaderBoardFragment().newCourseFragment(
                                limit,
                                it, courseId, "COURSE",
                            ), "COURSE"
                        )
                    } else onError(null)
                }
            }
            "TYPE_BOTH" -> {
                // Page order here sets the tab indices: 0 is BATCH and 1 is INSTITUTE.
                // onPageSelected and onShareVisibilityChanged rely on these indices.
                binding.tabLayout.visibility = View.VISIBLE
                testId = intent.getIntExtra("PARAM_TEST_ID", -1)
                batchTestId = intent.getIntExtra("PARAM_BATCH_TEST_ID", -1)
                adapter.addFragment(
                    LeaderBoardFragment().newBatchTestFragment(
                        "BATCH",
                        testId,
                        batchTestId
                    ), "BATCH"
                )
                adapter.addFragment(
                    LeaderBoardFragment().newInstituteFragment(
                        "INSTITUTE",
                        testId
                    ), "INSTITUTE"
                )
            }
        }
        viewPager.adapter = adapter
        binding.tabLayout.setupWithViewPager(viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int,
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Only index 1 triggers refreshData(false). That index exists only in TYPE_BOTH,
                // where it is the institute page, so single-page modes never reach this. Failures
                // are logged, not rethrown.
                if (position == 1) {
                    try {
                        val fragment = getCurrentFragment()
                        if (fragment != null && fragment is LeaderBoardFragment) {
                            fragment.refreshData(false)
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
            }

            override fun onPageScrollStateChanged(no: Int) {
            }
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Here we check if `Generic::Share` is enabled or not.
     *
     * If it is enabled, we show normal Android share.
     * If it is disabled, then we show Whatsapp share.
     *
     */
    private fun isGenericShare(): Boolean = ViewUtils.isTrue(
        getSharedPreferences(
            "valmera_pref_app",
            Context.MODE_PRIVATE
        ).getInt(
            "PREF_KEY_IS_GENERIC_SHARE", 0
        )
    )

    /**
     * Shows or hides the whole included share layout, not just the button.
     */
    fun setShareButtonVisible(visible: Boolean) {
        if (visible) {
            ViewUtils.show(binding.clShareWhatsappButton.root)
        } else {
            ViewUtils.hide(binding.clShareWhatsappButton.root)
        }
    }

    override fun onShareVisibilityChanged(visible: Boolean, checkCurrentTab: Boolean) {
        // With checkCurrentTab set, a report takes effect only while page 0 is displayed,
        // whichever fragment sent it. For example, a visible=true report arriving while tab 1 is
        // shown is dropped.
        if (checkCurrentTab) {
            if (binding.viewPagerLeaderboard.currentItem == 0) {
                setShareButtonVisible(visible)
            }
        } else {
            setShareButtonVisible(visible)
        }

    }

    companion object {
        // Share
        @JvmStatic
        private fun onShareClicked(activity: LeaderBoardActivity, view: View) {
            val fragment = activity.getCurrentFragment()
            if (fragment != null && fragment is LeaderBoardFragment) {
                if (activity.isGenericShare()) {
                    val shareContent = fragment.getShareContent()
                    ShareHelper.shareImage(
                        shareContent.bitmap,
                        activity,
                        shareContent.shareText
                    )
                } else {
                    ShareHelper.shareContent(activity, fragment.getShareContent())
                }
            }
        }
    }

    private fun getCurrentFragment(): Fragment? {
        // Returns whatever the adapter's getItem gives for the current index, and null only when
        // no adapter is set. The cast assumes the pager adapter is a FragmentPagerAdapter.
        val adapter = binding.viewPagerLeaderboard.adapter
        return if (adapter != null) {
            adapter as FragmentPagerAdapter
            return adapter.getItem(binding.viewPagerLeaderboard.currentItem)
        } else {
            null
        }
    }
}
