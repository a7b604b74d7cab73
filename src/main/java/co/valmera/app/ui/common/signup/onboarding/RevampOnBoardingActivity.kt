/*
 * Runs a four-page onboarding pager whose texts and illustrations depend on a role read from the
 * intent extra "param_type", which defaults to student. setupPager builds the adapter and
 * indicator and sets the first page's texts. A page listener then swaps the heading and
 * description and shows Get Started in place of Next and Skip on the last page. setClickListeners
 * wires Next to advancePage, Skip to the last page and Get Started to openSignup. openSignup sends
 * the launching intent on to a signup screen chosen by role and then finishes.
 */
package co.valmera.app.ui.common.signup.onboarding

import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.viewpager.widget.ViewPager
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.registrationtutor.AfterTutorSignupActivity
import co.valmera.app.ui.common.signup.SignUpActivityV2
import co.valmera.app.utils.AppConstants.UserRole
import co.valmera.app.databinding.ActivityNewOnboardingBinding

class RevampOnBoardingActivity : BaseActivity() {
    var binding: ActivityNewOnboardingBinding? = null
    private var userType = 0
    private var pagerAdapter: ConceptDiffAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userType = intent.getIntExtra("param_type", UserRole.STUDENT.value)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_new_onboarding);
        setupPager()
        setClickListeners()
    }

    fun setClickListeners() {
        binding?.apply {
            btnNext.setOnClickListener { advancePage() }
            // Skip jumps straight to the last onboarding page
            btnSkip.setOnClickListener { binding?.viewPager?.setCurrentItem(3) }
            btnGetStarted.setOnClickListener { openSignup() }
        }
    }

    fun setupPager() {
        val isStudent = userType == UserRole.STUDENT.value
        // The heading and subheading arrays are indexed by page position, so each needs at least
        // as many entries as the adapter has pages, or onPageSelected throws.
        val headingList = if (isStudent) {
            resources.getStringArray(R.array.onboarding_revamp_text_student).toCollection(
                ArrayList()
            )
        } else {
            resources.getStringArray(R.array.onboarding_revamp_text_parent).toCollection(
                ArrayList()
            )
        }
        val subHeadingList = if (userType == UserRole.STUDENT.value) {
            resources.getStringArray(R.array.onboarding_revamp_sub_text_student).toCollection(
                ArrayList()
            )
        } else {
            resources.getStringArray(R.array.onboarding_revamp_sub_text_parent).toCollection(
                ArrayList()
            )
        }

        // Students get the store illustration as the third page and every other role gets
        // parentfees. The other three pages are the same.
        val illustrationList = if (userType == UserRole.STUDENT.value) {
            getSecondIllustrations()
        } else {
            getFirstIllustrations()
        }

        pagerAdapter = ConceptDiffAdapter(
            this@RevampOnBoardingActivity,
            illustrationList
        )
        binding?.viewPager?.adapter = pagerAdapter
        binding?.indicator?.setViewPager(binding?.viewPager)
        binding?.btnNext?.setOnClickListener {
            advancePage()
        }

        // The page listener is only added below, so the texts for page 0 are set here directly.
        binding?.tvHeading?.text = headingList[0]
        binding?.tvDesc?.text = subHeadingList[0]

        binding?.viewPager?.setCurrentItem(0, true)
        binding?.viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // This runs on every scroll frame, and position is the left-most visible page.
                // With four pages lastPage is 3, so while dragging from page 2 toward 3 the
                // buttons do not change until page 3 becomes the left-most page.
                val lastPage = pagerAdapter!!.count - 1
                if (position == lastPage) {
                    binding?.btnNext?.visibility = View.GONE
                    binding?.btnSkip?.visibility = View.GONE
                    binding?.btnGetStarted?.visibility = View.VISIBLE
                } else {
                    binding?.btnNext?.visibility = View.VISIBLE
                    binding?.btnSkip?.visibility = View.VISIBLE
                    binding?.btnGetStarted?.visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(position: Int) {}
            override fun onPageSelected(position: Int) {
                binding?.tvHeading?.text = headingList[position]
                binding?.tvDesc?.text = subHeadingList[position]
            }

        })
    }

    /**
     * Moves one page forward. On the last page it does not move and only forces Get Started to
     * show.
     */
    fun advancePage() {
        if (binding?.viewPager == null) {
            return
        }
        // For example, at currentItem 1 of four pages it moves to 2. At 3 the else branch runs.
        val currentPage = binding?.viewPager?.currentItem!!
        val lastPage = pagerAdapter?.count!! - 1
        if (currentPage < lastPage) {
            binding?.viewPager?.setCurrentItem(binding?.viewPager?.currentItem!! + 1, true);
        } else if (binding?.viewPager?.currentItem == pagerAdapter!!.count - 1) {
            binding?.btnNext?.visibility = View.GONE
            binding?.btnSkip?.visibility = View.GONE
            binding?.btnGetStarted?.visibility = View.VISIBLE
        }
    }


    fun openSignup() {
        // The launching intent is reused, so its extras, including param_type, carry over to the
        // signup screen.
        val intent = getIntent()
        // Tutors go to AfterTutorSignupActivity, and every other role goes to SignUpActivityV2.
        if (userType == UserRole.TUTOR.value) {
            intent.setClass(this, AfterTutorSignupActivity::class.java)
        } else {
            intent.setClass(this, SignUpActivityV2::class.java)
        }
        startActivity(intent)
        // Finishing removes onboarding from the back stack.
        finish()
    }

    companion object {
        /**
         * Both lists hold four drawables in the same order and differ only at index 2.
         */
        fun getSecondIllustrations() = arrayListOf(R.drawable.consuming,R.drawable.chatannouncements,R.drawable.store,R.drawable.testanalysis)
        fun getFirstIllustrations() = arrayListOf(R.drawable.consuming,R.drawable.chatannouncements,R.drawable.parentfees,R.drawable.testanalysis)
    }
}
