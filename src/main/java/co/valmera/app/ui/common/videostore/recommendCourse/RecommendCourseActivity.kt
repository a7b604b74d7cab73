/*
 * Lets the user write a recommendation for one course and send it to chosen recipients.
 * createIntent packs the course id and an optional prefilled title and message into extras.
 * onCreate builds the view, injects the presenter, and then initViews reads those extras and sets
 * up the listeners. Recipients are picked in RecommendReceiptActivity using request code 169, and
 * onActivityResult loads that selection into the adapter. The Recommend button checks the
 * recipients, then the title, then the message, before handing off to the presenter, whose errors
 * close the screen.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.widget.CompoundButton
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import co.valmera.app.databinding.ActivityRecommendCourseBinding
import javax.inject.Inject

class RecommendCourseActivity : BaseActivity(), RecommendUserAdapter.AdapterListener, RecommendCourseView {

    /**
     * Set in onCreate before any other member touches it; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var binding: ActivityRecommendCourseBinding

    /**
     * Filled by attachPresenter through the activity component; calls made before inject runs
     * would throw.
     */
    @Inject
    lateinit var presenter: RecommendCoursePresenter<RecommendCourseView>

    /**
     * Stays -1 when the launching intent has no EXTRA_COURSE_ID, and that value is passed on
     * unchanged to the receipt screen and the presenter.
     */
    private var courseId: Int = -1
    private var recommendTitle: String? = null
    private var recommendMessage: String? = null
    /**
     * Null until initViews runs, which is why every listener reaches it through a safe call.
     */
    private var adapter: RecommendUserAdapter? = null

    /**
     * Progress value shown when the message is empty; nothing here changes it from 0.
     */
    private var lastProgress = 0

    /**
     * Shows the error and then leaves, so a failed request ends the whole compose screen.
     */
    override fun onError(errorMessage: String?) {
        showError(errorMessage)
        onBackPressed()
    }

    override fun onCloseClick() {
        onBackPressed()
    }

    private fun attachPresenter() {
        getActivityComponent()?.inject(this)
        presenter.attachView(this)
    }

    /**
     * Order matters: the binding must exist before the toolbar and views use it, and the presenter
     * is attached before initViews so the buttons reach a live presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecommendCourseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()
        attachPresenter()
        initViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.label_recommend_course)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        setupToolbar()

        courseId = intent.getIntExtra(EXTRA_COURSE_ID, -1)
        recommendTitle = intent.getStringExtra(EXTRA_RECOMMEND_TITLE)
        recommendMessage = intent.getStringExtra(EXTRA_RECOMMEND_MESSAGE)

        if (!TextUtils.isEmpty(recommendTitle)) {
            binding.etTitle.setText(recommendTitle)
        }

        if (!TextUtils.isEmpty(recommendMessage)) {
            binding.etMessage.setText(recommendMessage)
            // The TextWatcher is only added further down, so the prefilled message needs this
            // direct call to show its length.
            recommendMessage?.let { updateCharCount(it) }
        }

        // Starts with no recipients; the horizontal list fills only after a result comes back from
        // the receipt screen.
        adapter = RecommendUserAdapter(this, ArrayList(), true, this)
        binding.rvRecipients.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvRecipients.adapter = adapter

        binding.etMessage.movementMethod = ScrollingMovementMethod()

        // Passes the current selection so the picker opens with it; the request code 169 must
        // match the one checked in onActivityResult.
        binding.selectRecipients.setOnClickListener {
            adapter?.getSelectedUsers()?.let {
                RecommendReceiptActivity.create(this, courseId, getString(R.string.select_recipients), 1, it)
                    ?.let { receiptIntent -> startActivityForResult(receiptIntent, 169) }
            }
        }

        binding.etMessage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateCharCount(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        binding.checkbox.setOnCheckedChangeListener { _: CompoundButton, checked: Boolean ->

        }

        // Checks run in a fixed order (recipients, then title, then message), and only the first
        // failure is shown.
        binding.btnRecommend.setOnClickListener {
            adapter?.getSelectedUsers()?.let { receipts ->
                if (receipts.size > 0) {
                    if (binding.etTitle.text.toString().isNotEmpty()) {
                        if (binding.etMessage.text.toString().isNotEmpty()) {
                            presenter.recommendCourse(courseId, binding.etTitle.text.toString(), binding.etMessage.text.toString(),
                                binding.checkbox.isChecked, receipts)
                        } else {
                            showError(getString(R.string.please_input_text))
                        }
                    } else {
                        showError(getString(R.string.please_input_title))
                    }
                } else {
                    showError(getString(R.string.please_select_atleast_one_recipient))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 169 && resultCode == RESULT_OK) {
            if (data != null) {
                // The key must match the one the receipt screen uses; a missing extra gives null,
                // which is handled below.
                val users = data.getSerializableExtra("extra_selected_items") as ArrayList<RecommendUser>?
                if (!users.isNullOrEmpty()) {
                    // A non-empty result replaces the adapter's selection; an empty one keeps the
                    // old selection and shows an error.
                    adapter?.setSelectedUsers(users)
                } else {
                    showError(getString(R.string.please_select_atleast_one_recipient))
                }
            }
        }
    }

    // Shows the message length against a limit of 200 characters
    private fun updateCharCount(text: String) {
        // Empty text resets the counter to "0" and the bar to lastProgress.
        if (TextUtils.isEmpty(text)) {
            binding.charCountProgress.setProgress(lastProgress)
            binding.charCountProgress.setText("0")
            return
        }

        val currentCount = text.length
        // For example, 150 characters shows "150" with progress 150 of 200, while 201 characters
        // only shows an error and leaves the counter at its last value; the text itself is not
        // cut.
        if (currentCount < 201) {
            binding.charCountProgress.setText(currentCount.toString())
            binding.charCountProgress.setMax(200)
            binding.charCountProgress.setProgress(text.length)
        } else {
            showError(getString(R.string.max_char_limit_reached))
        }
    }

    companion object {
        private const val EXTRA_COURSE_ID = "EXTRA_COURSE_ID"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_RECOMMEND_TITLE = "EXTRA_RECOMMEND_TITLE"
        private const val EXTRA_RECOMMEND_MESSAGE = "EXTRA_RECOMMEND_MESSAGE"

        /**
         * Null title or message extras are read back as null, so initViews then leaves those
         * fields empty.
         */
        fun createIntent(context: Context, courseId: Int, title: String, recommendTitle: String?,
                         recommendMessage: String?): Intent {
            return Intent(context, RecommendCourseActivity::class.java)
                .putExtra(EXTRA_COURSE_ID, courseId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_RECOMMEND_TITLE, recommendTitle)
                .putExtra(EXTRA_RECOMMEND_MESSAGE, recommendMessage)
        }
    }
}
