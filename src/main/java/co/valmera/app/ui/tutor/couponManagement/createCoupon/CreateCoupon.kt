/*
 * Activity for the first step of making a discount coupon: the tutor enters a name, a code, the
 * coupon type, the course scope, per-student and total usage limits and visibility, then moves on
 * to the course-details screen. A JSON coupon model arrives in the intent. In edit mode a second
 * JSON model prefills the form and locks the type and code fields. Text watchers and checkbox
 * listeners keep validationState and the submit button's look up to date. In create mode a publish
 * subject sends each code of five or more letters and digits to the presenter, whose callbacks
 * mark the code free or taken. On a valid submit the form is written back into the incoming model,
 * serialised again and passed on.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import androidx.core.content.ContextCompat
import co.valmera.app.databinding.CreateCouponBinding
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Implements CouponView so the injected presenter can report code availability back through
 * onCouponCodeAvailable and onCouponCodeUnavailable.
 */
class CreateCoupon : BaseActivity(), CouponView {

    /**
     * Filled by getActivityComponent().inject in injectDependencies and attached to this view
     * there, before any code check can reach it.
     */
    @Inject
    lateinit var presenter: MvpPresenter<CouponView>

    private lateinit var binding: CreateCouponBinding
    /**
     * Created once in setupBottomSheet and reused for both info sheets; only its three text views
     * are rewritten between showings.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetView : View? = null
    /**
     * Read from the PARAM_EDIT_COUPON extra. When true, the type and code fields are locked, the
     * availability watcher is skipped, and the flag is forwarded to the next screen.
     */
    private var isEditCoupon : Boolean = false
    /**
     * Parsed from the PARAM_COUPON_BUNDLE extra and changed in place by buildCouponModel, which
     * needs it to be non-null.
     */
    private var couponCreateModel : CouponCreateModel? = null
    /**
     * The existing coupon from PARAM_COUPON_CODE, read only in edit mode to fill the form.
     */
    private var editCouponModel : CouponListModel? = null
    // 0 before the first check, 1 while the form is incomplete, 2 when it can be submitted
    private var validationState = 0
    /**
     * Created in setupCodeWatcher, in create mode only; it receives each cleaned code of at least
     * five characters.
     */
    private var couponCodeSubject: PublishSubject<String>? = null
    /**
     * The subscription to that subject, disposed in onDestroy; it stays null in edit mode.
     */
    private var couponCodeDisposable: Disposable? = null
    /**
     * Keys passed to getBottomSheetTexts to choose which explanatory text the bottom sheet shows.
     */
    private val couponTypeInfoKey = "COUPON_TYPE_INFO"
    private val couponMinimumInfoKey = "COUPON_MINIMUM_INFO"
    /**
     * Kept as fields so populateFields can detach a listener while ticking a box and then attach
     * the same listener again.
     */
    private var userLimitCheckedListener: CompoundButton.OnCheckedChangeListener? = null
    private var totalLimitCheckedListener: CompoundButton.OnCheckedChangeListener? = null
    private val gson = Gson()
    /**
     * Holds the model built for the most recent hand-off to the details screen.
     */
    private var pendingCouponModel: CouponCreateModel? = null
    /**
     * Set by the presenter callbacks; while true, a complete form still leaves the submit button
     * disabled.
     */
    private var isCodeTaken = false

    companion object {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CreateCouponBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection and view attachment run before any listener or watcher can call the presenter.
        injectDependencies()
        setupToolbar()
        setupBottomSheet()
        setupClickListeners()

        // Gson turns the JSON extra into the working model. It is parsed before the edit check, so
        // both modes share it.
        couponCreateModel = gson.fromJson(getIntent().getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        isEditCoupon =  intent.getBooleanExtra("PARAM_EDIT_COUPON", false)

        // Fields are prefilled before the text watchers and checkbox listeners below are attached,
        // so filling them fires none of those callbacks; populateFields then runs the button check
        // itself.
        if (isEditCoupon){
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
            editCouponModel = gson.fromJson(getIntent().getStringExtra("PARAM_COUPON_CODE"), CouponListModel::class.java)
            populateFields(editCouponModel)
        }

        // Only new coupons get the availability check, since the code field is disabled in edit
        // mode.
        if (!isEditCoupon){
            setupCodeWatcher()
        }

        // One shared watcher serves all four fields; its afterTextChanged re-runs the
        // submit-button check after every edit.
        binding.couponName.addTextChangedListener(textWatcher)
        binding.couponCode.addTextChangedListener(textWatcher)
        binding.editStudentMaximum.addTextChangedListener(textWatcher)
        binding.editCodeMaximum.addTextChangedListener(textWatcher)

        // Tapping the whole row toggles the checkbox, which then runs the same handler as tapping
        // the box directly.
        totalLimitCheckedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> onTotalLimitCheckedChanged(buttonView, isChecked) }
        binding.checkCodeUnlimited.setOnCheckedChangeListener(totalLimitCheckedListener)
        binding.codeUnlimitedLayout.setOnClickListener { view -> onTotalLimitRowClick(view) }

        userLimitCheckedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> onUserLimitCheckedChanged(buttonView, isChecked) }
        binding.checkStudentUnlimited.setOnCheckedChangeListener(userLimitCheckedListener)
        binding.studentUnlimitedLayout.setOnClickListener { view -> onUserLimitRowClick(view) }

        binding.nextButton.setOnClickListener { view -> onSubmitClick(view) }
    }

    private fun setupClickListeners() {
        binding.couponTypeInfo.setOnClickListener { view -> onCouponTypeClick(view) }
        binding.couponSelectionInfo.setOnClickListener { view -> onSelectionTypeClick(view) }
    }

    override fun onDestroy() {
        // Stops code-check results from reaching a destroyed screen; the field is null in edit
        // mode, where no subscription exists.
        couponCodeDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the system back action.
        if ( item.itemId == android.R.id.home ) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    /**
     * Recomputes validationState from the current field texts. It checks the rules in order and
     * stops at the first one that fails: a name of at least three characters, a code of at least
     * five, and each limit field neither empty nor zero. For example, name "Spring", code "SPR25"
     * and per-student "0" give state 1, while per-student "2" and total "100" give state 2.
     */
    private fun updateSubmitButtonState() {
        validationState = when {
            binding.couponName.getText().toString().trim().length < 3 -> 1
            binding.couponCode.text.toString().trim().length < 5 -> 1
            binding.editStudentMaximum.text.toString().trim().isEmpty() -> 1
            // The unlimited string is compared case-insensitively before toInt, so only entries
            // other than that string are parsed as numbers.
            !binding.editStudentMaximum.text.toString().trim().isBlank() && !binding.editStudentMaximum.text.toString().trim().equals(getString(R.string.unlimited), true)  && binding.editStudentMaximum.text.toString().trim().toInt() == 0 -> 1
            binding.editCodeMaximum.text.toString().trim().isEmpty() -> 1
            !binding.editCodeMaximum.text.toString().trim().isBlank() && !binding.editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited), true)  && binding.editCodeMaximum.text.toString().trim().toInt() == 0 -> 1
            else -> 2
        }

        // A complete form gets the primary background and is enabled unless the last code check
        // reported the code as taken.
        if (validationState != 1) {
            binding.nextButton.isEnabled = !isCodeTaken
            binding.nextButton.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        } else {
            binding.nextButton.isEnabled = true
            binding.nextButton.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        }
    }

    /**
     * Adds a second watcher on the code field that strips disallowed characters and sends
     * long-enough codes into the subject, then builds the subscription that hands them to the
     * presenter.
     */
    private fun setupCodeWatcher() {
        binding.couponCode.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Any character that is not an ASCII letter or digit is disallowed.
                val notAllowed = "[^A-Za-z0-9]"
                var etText = charSequence.toString().trim()
                val pattern = Regex(notAllowed)
                val hasSpecialCharacters = pattern.containsMatchIn(etText)
                // Replacing the text re-enters this callback with the cleaned value, so returning
                // here leaves the length check and the subject push to that second pass. For
                // example, "SAVE-10" becomes "SAVE10", which then passes the length check.
                if (hasSpecialCharacters) {
                    binding.couponCode.setText(pattern.replace(etText, ""))
                    binding.couponCode.setSelection(binding.couponCode.text.length)
                    return
                }


                // For five or more characters, the code is sent for an availability check, the
                // length error is hidden and its text is reset to the generic required message.
                if (etText.length >4) {
                    couponCodeSubject?.onNext(etText)
                    binding.couponCodeError.setText(getString(R.string.field_required))
                    binding.couponCodeError.visibility = View.GONE
                } else {
                    // Shorter codes show the length error and hide the available marker until a
                    // longer code is checked.
                    binding.couponCodeError.setText(getString(R.string.coupon_code_atleast_5_char))
                    binding.couponCodeError.visibility = View.VISIBLE
                    binding.couponCodeAvailable.visibility = View.GONE

                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        couponCodeSubject = PublishSubject.create()
        // Results are observed on the main thread because both handlers change views; errors are
        // only printed.
        couponCodeDisposable =
            couponCodeSubject!!.debounce(0, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ query -> onCouponCodeDebounced(query)
                }) { throwable -> onCodeCheckError(throwable) }
    }

    /**
     * Blank codes never reach the presenter; they only clear the available marker and the error.
     */
    private fun onCouponCodeDebounced(couponCode: String) {
        if (!couponCode.isBlank()) {
            presenter.checkCouponCode(couponCode)
        } else {
            binding.couponCodeAvailable.visibility = View.GONE
            binding.couponCodeError.text = getString(R.string.field_required)
            binding.couponCodeError.visibility = View.GONE
        }
    }

    private fun onCodeCheckError(error: Throwable) {
        error.printStackTrace()
    }

    /**
     * The sheet view is inflated with no parent and handed to the dialog, whose container becomes
     * its parent; populateBottomSheet relies on that.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_coupon_type, null)
        bottomSheetDialog?.setContentView(bottomSheetView!!)

        bottomSheetView?.findViewById<Button>(R.id.tvDone)?.setOnClickListener { view -> onSheetDoneClick(view) }
    }

    /**
     * Expects the title, heading and subheading at indexes 0 to 2, as getBottomSheetTexts returns
     * them. The text views are looked up from the sheet's parent container.
     */
    private fun populateBottomSheet(text: Array<String>) {
        bottomSheetView?.let { view ->
            val parentView: View = (view.parent as View)
            parentView.findViewById<TextView>(R.id.tvTitle).text = text[0]
            parentView.findViewById<TextView>(R.id.tvHeading).text = text[1]
            parentView.findViewById<TextView>(R.id.tvSubHeading).text = text[2]
        }
    }

    /**
     * Makes a view inert to taps, focus and input, so edit mode can show values the user cannot
     * change.
     */
    private fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    /**
     * Copies an existing coupon into the form for edit mode; a null model leaves the form
     * untouched. A limit of -1 is shown as the unlimited string, with its box ticked and the field
     * made non-focusable. A null limit falls back to 0 and is shown as that number.
     */
    private fun populateFields(model: CouponListModel?) {
        model?.let {
            val couponType = it.couponType

            // Any other type string leaves both options as the layout set them.
            if (couponType == "PRIVATE") {
                binding.privateCoupon.isChecked = true
            } else if (couponType == "PUBLIC") {
                binding.publicCoupon.isChecked = true
            }

            // In edit mode, type and code are locked; the name, course scope, limits and
            // visibility stay editable.
            disableView(binding.publicCoupon)
            disableView(binding.privateCoupon)

            binding.couponName.setText("${it.name}")
            binding.couponName.setSelection(binding.couponName.text.toString().length)

            binding.couponCode.setText("${it.code}")
            binding.couponCode.setSelection(binding.couponCode.text.toString().length)
            // The available marker is shown directly, since no availability check runs in edit
            // mode.
            binding.couponCodeAvailable.visibility = View.VISIBLE
            disableView(binding.couponCode)

            val isApplicableToAllStudent = it.applicableToAllCourses ?: false
            if (isApplicableToAllStudent) {
                binding.allCourses.isChecked = true
            } else {
                binding.specificCourses.isChecked = true
            }

            val totalLimit = it.totalLimit ?: 0
            if (totalLimit == -1) {
                // The listener is removed while the box is ticked, so onTotalLimitCheckedChanged
                // does not run and reset the per-student field; it is put back afterwards.
                binding.checkCodeUnlimited.setOnCheckedChangeListener(null)
                binding.checkCodeUnlimited.isChecked = true
                binding.editCodeMaximum.setText(getString(R.string.unlimited))
                binding.editCodeMaximum.isFocusable = false
                binding.editCodeMaximum.isFocusableInTouchMode = false
                binding.editCodeMaximum.isClickable = false
                binding.unlimitedUsageNote.visibility = View.VISIBLE
                binding.checkCodeUnlimited.setOnCheckedChangeListener(totalLimitCheckedListener)
            } else {
                binding.editCodeMaximum.setText(totalLimit.toString())
                binding.editCodeMaximum.setSelection(binding.editCodeMaximum.text.toString().length)
                binding.unlimitedUsageNote.visibility = View.GONE
            }


            val userLimit = it.userLimit ?: 0
            if (userLimit == -1) {
                // The same detach-and-reattach keeps onUserLimitCheckedChanged from running while
                // the per-student box is ticked.
                binding.checkStudentUnlimited.setOnCheckedChangeListener(null)
                binding.checkStudentUnlimited.isChecked = true
                binding.editStudentMaximum.setText(getString(R.string.unlimited))
                binding.editStudentMaximum.isFocusable = false
                binding.editStudentMaximum.isFocusableInTouchMode = false
                binding.editStudentMaximum.isClickable = false
                binding.checkStudentUnlimited.setOnCheckedChangeListener(userLimitCheckedListener)
            } else {
                binding.editStudentMaximum.setText(userLimit.toString())
                binding.editStudentMaximum.setSelection(binding.editStudentMaximum.text.toString().length)
            }

            // A null visibility counts as hidden.
            binding.visibilitySwitch.isChecked = it.visible ?: false
            // Runs the check here because, when this is called from onCreate, the text watchers
            // are not attached yet.
            updateSubmitButtonState()
        }
    }

    private fun onSheetDoneClick(view: View) {
        bottomSheetDialog?.dismiss()
    }

    private fun onCouponTypeClick(view: View?) {
        populateBottomSheet(getBottomSheetTexts(couponTypeInfoKey))
        bottomSheetDialog?.show()
    }

    private fun onSelectionTypeClick(view: View?) {
        populateBottomSheet(getBottomSheetTexts(couponMinimumInfoKey))
        bottomSheetDialog?.show()
    }

    /**
     * Uppercases the code, then either reports each failing field or, for a complete form, checks
     * the two limits against each other and moves on. Setting the code text fires the watchers
     * again, so validationState is recomputed before it is read below, and in create mode a new
     * availability check is requested.
     */
    private fun onSubmitClick(view: View) {
        binding.couponCode.setText(binding.couponCode.text.toString().uppercase())
        binding.couponCode.setSelection(binding.couponCode.text.toString().length)
        // State 0, meaning no check has run yet, is handled the same way as an incomplete form.
        if (validationState != 2) {
            if ( (binding.couponName.text.toString().trim()) == "") {
                binding.couponNameError.visibility = View.VISIBLE
                binding.couponNameError.text = getString(R.string.field_required)
            } else {
                if ((binding.couponName.text.toString().trim()).length < 3) {
                    binding.couponNameError.visibility = View.VISIBLE
                    binding.couponNameError.text = getString(R.string.offer_name_atleast_3_char)
                } else {
                    binding.couponNameError.visibility = View.GONE
                }
            }

            if ((binding.couponCode.text.toString().trim()) == "") {
                binding.couponCodeError.visibility = View.VISIBLE
                binding.couponCodeError.text = getString(R.string.field_required)
            } else {
                if ((binding.couponCode.text.toString().trim()).length < 5) {
                    binding.couponCodeError.visibility = View.VISIBLE
                    binding.couponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
                } else {
                    binding.couponCodeError.visibility = View.GONE
                }
            }

            if ((binding.editStudentMaximum.text.toString().trim()) == "") {
                binding.editStudentMaximumError.visibility = View.VISIBLE
                binding.editStudentMaximumError.text = getString(R.string.field_required)
            } else {
                if (!binding.editStudentMaximum.text.toString().trim().equals(getString(R.string.unlimited), true) && !binding.editStudentMaximum.text.toString().trim().isBlank() && binding.editStudentMaximum.text.toString().trim().toInt() == 0) {
                    binding.editStudentMaximumError.visibility = View.VISIBLE
                    binding.editStudentMaximumError.text = getString(R.string.usqage_should_not_0)
                } else {
                    binding.editStudentMaximumError.visibility = View.GONE
                }
            }

            if ((binding.editCodeMaximum.text.toString().trim()) == "") {
                binding.editCodeMaximumError.visibility = View.VISIBLE
                binding.editCodeMaximumError.text = getString(R.string.field_required)
            } else if (!binding.editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited), true)) {
                if (!binding.editCodeMaximum.text.toString().trim().isBlank() && binding.editCodeMaximum.text.toString().trim().toInt() == 0) {
                    binding.editCodeMaximumError.visibility = View.VISIBLE
                    binding.editCodeMaximumError.text = getString(R.string.number_of_times_code_can_be_used_cant_0)
                } else {
                    binding.editCodeMaximumError.visibility = View.GONE
                }
            }
            showToast(getString(R.string.enter_all_compulsory_fields))
        } else if (validationState == 2) {
            // Applies only when both limits are numeric: total uses may not be lower than
            // per-student uses. For example, total 5 with per-student 10 stops here with an error,
            // while total 10 with per-student 10 passes.
            if (!binding.checkCodeUnlimited.isChecked && !binding.checkStudentUnlimited.isChecked && !binding.editCodeMaximum.text.isBlank() && !binding.editStudentMaximum.text.isBlank()) {
                val numberTimesCouponCodeUsed = binding.editCodeMaximum.text.toString().toInt()
                val maxUsagePerStudent = binding.editStudentMaximum.text.toString().toInt()
                if (numberTimesCouponCodeUsed < maxUsagePerStudent) {
                    showError(getString(R.string.number_of_times_code_not_greater_than_usage))
                    return
                }
            }
            openCourseDetails()
        }
    }

    /**
     * Presenter callback for a free code: clears the taken flag and enables submit directly,
     * without recomputing validationState.
     */
    override fun onCouponCodeAvailable(couponCode: String) {
        isCodeTaken = false
        binding.couponCodeAvailable.visibility = View.VISIBLE
        binding.couponCodeError.text = getString(R.string.field_required)
        binding.couponCodeError.visibility = View.GONE
        binding.nextButton.isEnabled = true
    }

    /**
     * Presenter callback for a taken code: sets the flag that later button checks read, shows the
     * error and disables submit.
     */
    override fun onCouponCodeUnavailable(couponModel: CouponBaseModel) {
        isCodeTaken = true
        binding.couponCodeAvailable.visibility = View.GONE
        binding.couponCodeError.text = getString(R.string.coupon_code_not_available)
        binding.couponCodeError.visibility = View.VISIBLE
        binding.nextButton.isEnabled = false
    }

    /**
     * Maps a sheet key to its three strings; an unknown key gives three empty strings.
     */
    private fun getBottomSheetTexts(title: String): Array<String> {
        var title1 = ""
        var heading = ""
        var subHeading = ""

        if (title == couponTypeInfoKey) {
            title1 = getString(R.string.coupon_code)
            heading = getString(R.string.public_coupon_available_for_all_students)
            subHeading = getString(R.string.private_coupon_available_to_specific)
        } else if (title == couponMinimumInfoKey) {
            title1 = getString(R.string.coupon_selection_type)
            heading = getString(R.string.when_all_courses_selected_available_to_all)
            subHeading = getString(R.string.any_course_created_in_future)
        }

        return arrayOf(title1, heading, subHeading)
    }


    /**
     * Writes the form into the model from the intent and returns that same instance. Public
     * coupons are marked for all students and private ones are not. Courses count as all unless
     * the specific option is ticked. A ticked unlimited box stores -1; otherwise the field is
     * parsed as an integer.
     */
    private fun buildCouponModel(): CouponCreateModel {
        couponCreateModel?.name = binding.couponName.text.toString()
        couponCreateModel?.code = binding.couponCode.text.toString()
        if (binding.publicCoupon.isChecked) {
            couponCreateModel?.couponType = "PUBLIC"
            couponCreateModel?.applicableToAllStudents = true
        } else {
            couponCreateModel?.couponType = "PRIVATE"
            couponCreateModel?.applicableToAllStudents = false
        }

        couponCreateModel?.applicableToAllCourses = !binding.specificCourses.isChecked

        if (binding.checkCodeUnlimited.isChecked) {
            couponCreateModel?.totalLimit = -1
        } else {
            couponCreateModel?.totalLimit = binding.editCodeMaximum.text.toString().toInt()
        }

        if (binding.checkStudentUnlimited.isChecked) {
            couponCreateModel?.userLimit = -1
        } else {
            couponCreateModel?.userLimit = binding.editStudentMaximum.text.toString().toInt()
        }

        couponCreateModel?.setVisible(binding.visibilitySwitch.isChecked)

        return couponCreateModel!!
    }

    /**
     * Builds and serialises the model, then sets the PARAM_COUPON_TYPE extra from the type and
     * scope choices; for example, private plus all courses gives PRIVATE_STUDENT_ALL_COURSES. Each
     * of the four checks that matches starts the details screen with the same intent and edit
     * flag.
     */
    private fun openCourseDetails() {
        hideErrorViews()
        val intent = Intent(this@CreateCoupon, CouponCourseDetails::class.java)
        pendingCouponModel = buildCouponModel()
        val couponModelJson = gson.toJson(pendingCouponModel)
        intent.putExtra("PARAM_COUPON_BUNDLE", couponModelJson)
        intent.putExtra("PARAM_EDIT_COUPON", isEditCoupon)
        if (binding.publicCoupon.isChecked) {
            if (binding.allCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_ALL_COURSES")
                startActivity(intent)
            }
        }
        if (binding.privateCoupon.isChecked) {
            if (binding.allCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_ALL_COURSES")
                startActivity(intent)
            }
        }
        if (binding.publicCoupon.isChecked) {
            if (binding.specificCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_SPECIFIC_COURSES")
                startActivity(intent)
            }
        }
        if (binding.privateCoupon.isChecked) {
            if (binding.specificCourses.isChecked) {
                intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_SPECIFIC_COURSES")
                startActivity(intent)
            }
        }
    }

    private fun hideErrorViews() {
        binding.couponNameError.visibility = View.GONE
        binding.couponCodeError.visibility = View.GONE
        binding.editCodeMaximumError.visibility = View.GONE
        binding.editStudentMaximumError.visibility = View.GONE
    }

    /**
     * Row taps only flip the box; the checked-change listener does the field updates.
     */
    private fun onUserLimitRowClick(view: View) {
        binding.checkStudentUnlimited.isChecked = !binding.checkStudentUnlimited.isChecked
    }

    /**
     * Ticking shows the unlimited string and locks the field; unticking restores an editable
     * default of 1 with the cursor after it.
     */
    private fun onUserLimitCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        binding.couponName.clearFocus()
        binding.couponCode.clearFocus()
        binding.editCodeMaximum.clearFocus()
        binding.editStudentMaximum.clearFocus()
        if (isChecked) {
            binding.editStudentMaximum.setText(getString(R.string.unlimited))
            binding.editStudentMaximum.setFocusable(false)
            binding.editStudentMaximum.setFocusableInTouchMode(false)
            binding.editStudentMaximum.setClickable(false)
        } else {
            binding.editStudentMaximum.setText("1")
            binding.editStudentMaximum.setSelection(1)
            binding.editStudentMaximum.setFocusable(true)
            binding.editStudentMaximum.setFocusableInTouchMode(true)
            binding.editStudentMaximum.setClickable(true)
        }
    }

    private fun onTotalLimitRowClick(view: View) {
        binding.checkCodeUnlimited.isChecked = !binding.checkCodeUnlimited.isChecked
    }

    /**
     * Any change to the total-limit box first unlocks the per-student field and unticks its
     * unlimited box, which runs onUserLimitCheckedChanged if that box was ticked. Ticking then
     * locks the total field on the unlimited string and shows a note. Unticking restores defaults
     * of 1000 total and 1 per student, a pair that passes the submit rule that the total may not
     * be below the per-student limit.
     */
    private fun onTotalLimitCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        binding.editStudentMaximum.setFocusable(true)
        binding.editStudentMaximum.setFocusableInTouchMode(true)
        binding.editStudentMaximum.setClickable(true)
        binding.checkStudentUnlimited.isChecked = false
        binding.couponName.clearFocus()
        binding.couponCode.clearFocus()
        binding.editCodeMaximum.clearFocus()
        binding.editStudentMaximum.clearFocus()
        if (isChecked) {
            binding.editCodeMaximum.setText(getString(R.string.unlimited))
            Toast.makeText(
                this,
                getString(R.string.usage_set_to_unlimited),
                Toast.LENGTH_SHORT
            ).show()
            binding.unlimitedUsageNote.visibility = View.VISIBLE
            binding.checkStudentUnlimited.isChecked = false

            binding.editCodeMaximum.isFocusable = false
            binding.editCodeMaximum.isFocusableInTouchMode = false
            binding.editCodeMaximum.isClickable = false
        } else {
            binding.editCodeMaximum.setText("1000")
            binding.editCodeMaximum.setSelection(binding.editCodeMaximum.text.toString().length)
            binding.unlimitedUsageNote.visibility = View.GONE
            binding.editStudentMaximumError.visibility = View.GONE
            binding.editStudentMaximum.setText("1")
            binding.editStudentMaximum.setSelection(1)

            binding.editCodeMaximum.isFocusable = true
            binding.editCodeMaximum.isFocusableInTouchMode = true
            binding.editCodeMaximum.isClickable = true
        }
    }

    /**
     * Shared by the name, code and both limit fields. The branch for a field is chosen by
     * comparing the hash code of that field's text with the hash code of the changed sequence.
     * Typing clears a limit field's error, while the name shows its length message as the user
     * types.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if(binding.couponName.text.hashCode() == charSequence.hashCode()) {
                if (charSequence.length < 3) {
                    binding.couponNameError.visibility = View.VISIBLE
                    binding.couponNameError.text = getString(R.string.offer_name_atleast_3_char)
                } else {
                    binding.couponNameError.visibility = View.GONE
                    binding.couponNameError.text = getString(R.string.field_required)
                }
            } else if (binding.editCodeMaximum.text.hashCode() == charSequence.hashCode()) {
                binding.editCodeMaximumError.visibility = View.GONE
            } else if (binding.editStudentMaximum.text.hashCode() == charSequence.hashCode()) {
                binding.editStudentMaximumError.visibility = View.GONE
            }
        }

        // Runs after each edit in any of the four fields, keeping validationState current for
        // onSubmitClick.
        override fun afterTextChanged(editable: Editable) {
            updateSubmitButtonState()
        }
    }
}
