package co.valmera.app.ui.student.onboardingKyc

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.utils.ViewUtils
import co.valmera.app.data.model.kycSurvey.SurveyResponseData
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.utils.AppConstants
import co.valmera.app.databinding.KycBinding
import co.valmera.app.ui.student.onboardingKyc.SurveyAnswerListener
import co.valmera.app.ui.student.onboardingKyc.SurveyQuestionAdapter
import co.valmera.app.ui.student.onboardingKyc.StudentKycViewModel
import co.valmera.app.ui.base.ResourceError

/**
 * Activity for displaying and managing student KYC surveys.
 *
 * This activity handles:
 * - Displaying survey questions fetched from the backend
 * - Collecting and validating user responses
 * - Submitting answers to the server
 * - Managing loading/error states
 */
class StudentKycActivity : BaseActivity(), SurveyAnswerListener {

    private lateinit var viewModel: StudentKycViewModel
    private lateinit var binding: KycBinding
    private var adapter: SurveyQuestionAdapter? = null
    private var surveyData: SurveyResponseData? = null

    // Answer tracking for form validation and submission
    private val selectedOptions = hashMapOf<String, HashSet<String>>() // questionId -> set of selected option IDs
    private val textAnswers = hashMapOf<String, String>()             // questionId -> text input
    private val singleSelectIndex = hashMapOf<String, Int>()         // questionId -> option index

    // Validation state
    private val requiredQuestionIds = hashSetOf<String>()  // IDs of all required questions
    private val answeredQuestionIds = hashSetOf<String>()  // IDs of questions user has answered

    companion object {
        // Intent extra keys for passing data to the activity
        private const val PARAM_SURVEY_ID = "PARAM_SURVEY_ID"           // ID of the survey to load
        private const val PARAM_SCREEN_BLOCKED = "PARAM_SCREEN_BLOCKED" // Whether the screen is blocked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getActivityComponent().inject(this)

        viewModel = ViewModelProvider(this, viewModelFactory).get(StudentKycViewModel::class.java)
        binding = KycBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initially hide content until data is loaded
        binding.root.visibility = View.GONE

        // Observers are attached before the fetch so the LOADING state reaches them.
        observeViewModel()
        //Load Survey
        viewModel.fetchSurvey(intent.getStringExtra(PARAM_SURVEY_ID))
    }

    /**
     * Observes ViewModel LiveData for state changes.
     * Handles survey loading, submission results, and question updates.
     */
    fun observeViewModel() {
        viewModel.getSurveyLiveData().observe(this) { resource ->
            // Handle survey data loaded or error
            when (resource.status) {

                ResourceStatus.SUCCESS -> run {
                    hideLoading()
                    surveyData = resource.data
                    // This must run before bindSurveyViews. That method checks the submit button
                    // against requiredQuestionIds and answeredQuestionIds, and builds the adapter
                    // from selectedOptions and singleSelectIndex, so all of these must already be
                    // filled from the server data.
                    collectSurveyAnswers()
                    bindSurveyViews()
                }

                ResourceStatus.ERROR -> run {
                    hideLoading()
                    (resource.error as? ResourceError)?.let {
                        it.retrofitException?.getErrorMessage()?.let { it1 -> showToast(it1) }
                    }
                    // Any load failure closes the screen, whether or not a message could be shown.
                    finish()
                }

                ResourceStatus.LOADING -> {
                    showLoading()
                }
            }
        }

        viewModel.getSubmitLiveData().observe(this) { resource ->
            // Handle submission result
            when (resource.status) {
                ResourceStatus.SUCCESS -> run {
                    hideLoading()
                    resource.data?.message?.let { showToast(it) }
                    finish()
                }
                ResourceStatus.ERROR -> run {
                    hideLoading()
                    val error = resource.error as? ResourceError
                    error?.retrofitException?.getErrorMessage()?.let { showToast(it) }
                   // A 400 response leaves the screen open with its toast, so the answers can be
                   // changed and submitted again. Any other error code closes the screen.
                   if (error != null && error.retrofitException != null && error.retrofitException!!.getErrorCode() != 400) {
                        finish()
                    }
                    else if(error == null || error.retrofitException == null)
                        finish()

                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
            }
        }

        viewModel.getQuestionUpdateLiveData().observe(this) { resource ->
            // Handle question update
            when (resource.status) {
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    resource.data?.let { data ->
                        adapter?.updateItem(data.first, data.second)
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                }
                ResourceStatus.LOADING -> {
                    showLoading()
                }
            }
        }

    }

    // Sets up the UI with survey data, answer options, and event listeners.
    fun bindSurveyViews() {
        updateSubmitButton()
        binding.root.visibility = View.VISIBLE

        // Set survey title
        binding.tvTitle.text = surveyData?.headerInfo?.title

        // Set instruction text, hide if empty
        val instruction = surveyData?.headerInfo?.instruction
        if (instruction.isNullOrEmpty()) {
            binding.tvInstruction.visibility = View.GONE
        } else {
            binding.tvInstruction.text = instruction
        }

        // Hide back button if screen is blocked
        val isBlocked: String? = intent.getStringExtra(PARAM_SCREEN_BLOCKED)
        // Only the exact string "true" hides the back button; a missing or other value keeps it
        // visible.
        binding.ivBack.visibility = ViewUtils.toVisibility(!isBlocked.equals("true"))

        // Initialize adapter with survey questions
        adapter = surveyData?.questions?.let {
            SurveyQuestionAdapter(
                context = this,
                list = it,
                surveyAnswerListener = this,
                selectedOptions = selectedOptions,
                singleSelectIndex = singleSelectIndex,
            )
        }
        // If questions is null, the adapter stays null and the list shows nothing.
        binding.rvQuestions.adapter = adapter
        binding.rvQuestions.layoutManager = LinearLayoutManager(this)

        // Set click listeners for buttons
        binding.btnSubmit.setOnClickListener { onSubmitClicked(it) }
        binding.ivBack.setOnClickListener { onBackClicked(it) }
    }

    private fun onSubmitClicked(view: View) {
        viewModel.submitSurvey(selectedOptions, textAnswers, intent.getStringExtra(PARAM_SURVEY_ID))
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // If screen is blocked, submit the answers; otherwise just close
        val isBlocked: String? = intent.getStringExtra(PARAM_SCREEN_BLOCKED)
        // A missing extra gives null, and the null-safe equals returns false, so the screen counts
        // as not blocked. When blocked, back submits instead of closing, and the screen then
        // closes only through the submit result handlers.
        if (isBlocked.equals("true")) {
            viewModel.submitSurvey(selectedOptions, textAnswers, intent.getStringExtra(PARAM_SURVEY_ID))
        } else {
            finish()
        }
    }

    override fun onAnswerChanged(questionId: String, optionIds: HashSet<String>?, textAnswer: String?) {
        // When a text answer is given, it is stored and optionIds is not stored. A blank text is
        // still stored, but the question stops counting as answered.
        if (textAnswer != null) {
            // Text input answer
            textAnswers[questionId] = textAnswer
        } else if (optionIds != null) {
            // Option selection
            selectedOptions[questionId] = optionIds
        }
        // Track that this question has been answered (for validation)
        if (ViewUtils.isNotEmpty(textAnswer) || !optionIds.isNullOrEmpty()) {
            answeredQuestionIds.add(questionId)
        } else {
            answeredQuestionIds.remove(questionId)
        }
        // Update submit button based on validation
        updateSubmitButton()
    }

    override fun onOptionSelected(questionId: String?, optionId: String, selectedIndex: Int) {
        // Selections made before the survey has loaded, or on a survey without an id, are not
        // forwarded.
        surveyData?.id?.let {
            viewModel.selectOption(it,questionId,optionId, selectedIndex)
        }
    }

    override fun onAnswerRemoved(questionId: String?) {
        answeredQuestionIds.remove(questionId)
    }

    override fun updateSubmitButton() {
        // With no required questions, containsAll on the empty set returns true, so the button
        // starts enabled.
        binding.btnSubmit.isEnabled =  answeredQuestionIds.containsAll(requiredQuestionIds)
    }

    // Collects initial answers from survey data and sets up validation tracking.
    // Pre-populates selected options from server-provided data.
    fun collectSurveyAnswers() {
        // Does nothing until a survey has loaded.
        val surveyData = surveyData ?: return

        surveyData.questions.forEach { question ->
            val selectedOptionIds = hashSetOf<String>()

            // Track required questions for validation
            if (question.isRequired) {
                question.id?.let { requiredQuestionIds.add(it) }
            }

            // Collect pre-selected options and track answered questions
            question.options.forEachIndexed { index, option ->
                if (option.isSelected) {
                    option.id?.let { selectedOptionIds.add(it) }
                    question.id?.let { answeredQuestionIds.add(it) }
                    // Track index of the selected option for single-select questions
                    if (question.type == AppConstants.QuestionType.SINGLE_SELECT.value) {
                        // If more than one option comes pre-selected on a single-select question,
                        // the last index wins.
                        question.id?.let { singleSelectIndex[it] = index }
                    }
                }
            }

            // Questions without an id are left out of every map and of the required set.
            question.id?.let { qId ->
                selectedOptions[qId] = selectedOptionIds
            }
        }
    }
}
