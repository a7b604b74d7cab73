/*
 * Collects the discount part of a coupon (flat amount or percentage, optional cap, minimum order,
 * start and end date-time) and passes it to the next coupon screen as JSON. Every edit in the five
 * watched fields goes through textWatcher, which toggles unit symbols and hints and then calls
 * updateSubmitState to set submitState and the button style. onApplyClicked reads submitState:
 * state 1 shows field errors, anything else checks the dates and either opens CreateCoupon
 * directly (flat) or first asks the presenter to validate the percentage, whose answer comes back
 * in onPercentAmountValidated. Date and time pickers chain date, then time, and write
 * startTimeMillis, startCalendar and endTimeMillis, which buildCouponModel reads. In edit mode the
 * presenter's fetched coupon fills the form through populateCoupon and locks the discount type and
 * amount.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import co.valmera.app.databinding.ActivityCouponCreateBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.inject.Inject
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ImageUtils
import co.valmera.app.utils.CurrencyUtils
import kotlin.math.roundToInt

/**
 * Acts as the view for CouponCreatePresenter: the presenter calls back onCouponFetched and
 * onPercentAmountValidated, and this screen reads dataManager for the currency symbol and format.
 */
class CouponCreateDiscountType : BaseActivity(), CouponCreateView {


    /**
     * Usable only after injectDependencies has run in onCreate; any earlier access to presenter or
     * its dataManager throws because the property is lateinit.
     */
    @Inject
    lateinit var presenter: CouponCreatePresenter<CouponCreateView>
    private lateinit var binding: ActivityCouponCreateBinding
    /**
     * 0 before the first updateSubmitState call, 1 while a required field is blank or a checked
     * value is zero, 2 when the form is complete; onApplyClicked branches on 1 versus anything
     * else.
     */
    private var submitState = 0
    private var bottomSheetDialog: BottomSheetDialog? = null
    private val gson = Gson()
    /**
     * Rebuilt from scratch on each buildCouponModel call, so it only ever holds the last model
     * sent on.
     */
    private var couponCreateModel: CouponCreateModel? = null
    private var dateFormat: SimpleDateFormat? = null
    /**
     * Chosen start instant in epoch milliseconds; the end picker's minimum date and validateTime
     * both compare against it.
     */
    private var startTimeMillis = 0L
    /**
     * 0 means no end time is set, which covers both "not chosen yet" and the lifetime checkbox;
     * buildCouponModel sends any value not above 0 as "-1".
     */
    private var endTimeMillis = 0L
    private var isStartDatePending = false
    /**
     * Kept in a field so populateCoupon can detach it while ticking the checkbox from code and
     * attach the same instance again.
     */
    private var unlimitedListener: CompoundButton.OnCheckedChangeListener? = null
    /**
     * Date and time of the chosen start; the end date picker opens on its day and the end time
     * picker suggests one minute after it.
     */
    private var startCalendar = Calendar.getInstance()
    /**
     * Set once from the launching intent; it decides the toolbar title, whether start times before
     * now are allowed, and whether the original coupon is forwarded.
     */
    private var isEditMode = false
    /**
     * The coupon being edited, stored by populateCoupon and forwarded as JSON to CreateCoupon in
     * edit mode.
     */
    private var editingCoupon: CouponListModel? = null
    /**
     * Defaults to true for new coupons; in edit mode it takes the fetched coupon's active flag
     * (true when that is null) and is copied into the outgoing model.
     */
    private var isActive = true
    /**
     * Chooses which of the two currency label views is shown beside a flat amount.
     */
    private var useAltLabel = false

    @Inject
    lateinit var datePickerDialogFragment: DatePickerDialogFragment

    /**
     * Order matters here: the binding must exist before the toolbar and listeners use it, and
     * injection must run before any presenter access.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponCreateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Also attaches this activity to the presenter, so its callbacks can reach the view from
        // here on.
        injectDependencies()
        setupToolbar()

        // In edit mode the coupon JSON from the intent goes to the presenter, and the form is
        // filled later through onCouponFetched; a missing extra is passed as an empty string.
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (isEditMode) {
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
            val couponJson = intent.getStringExtra("PARAM_COUPON_CODE")
            presenter.getCouponDetails(couponJson ?: "")
        }

        // Read once at creation, so a change of currency format only takes effect on the next
        // launch of the screen.
        useAltLabel = CurrencyUtils.isAlternateFormat(presenter.dataManager.currencyFormat)

        setupBottomSheet()

        initDateFormat()


        // Fills the start date with the current time before the text watchers are attached below,
        // so that first setText does not run updateSubmitState.
        initFirstDoseClickListeners()

        // Keeps the numbers in these fields visible while still using a password transformation
        // method.
        binding.minimumOrder.transformationMethod = VisibleTextTransformation()
        binding.discountAmount.transformationMethod = VisibleTextTransformation()
        binding.maxDiscount.transformationMethod = VisibleTextTransformation()
        // One shared watcher serves all five fields; it tells them apart inside onTextChanged.
        binding.startDate.addTextChangedListener(textWatcher)
        binding.endDate.addTextChangedListener(textWatcher)
        binding.minimumOrder.addTextChangedListener(textWatcher)
        binding.discountAmount.addTextChangedListener(textWatcher)
        binding.maxDiscount.addTextChangedListener(textWatcher)


        // Sets submitState and the button look for the initial form, so submitState is never 0 by
        // the time the button can be clicked.
        updateSubmitState()

        // The cap field starts hidden and the amount field starts with the 9-character flat limit;
        // percentage mode shows the cap and narrows the limit.
        binding.maxDiscountLayout.visibility = View.GONE
        setDiscountInputLength(true)
        binding.flatDiscount.setOnClickListener { onFlatDiscountClicked(it) }
        binding.percentageDisc.setOnClickListener { onPercentDiscountClicked(it) }
        binding.discountInfo.setOnClickListener { showDiscountInfoSheet(it) }
        binding.discountAmountLayout.setOnClickListener { focusDiscountInput(it) }

        // Wraps onLifetimeCheckedChanged in a listener object that can be removed and put back
        // without being rebuilt.
        unlimitedListener =
            CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> onLifetimeCheckedChanged(buttonView, isChecked) }
        binding.lifetimeCheckbox.setOnCheckedChangeListener(unlimitedListener)

        binding.lifetimeLayout.setOnClickListener { onLifetimeRowClicked(it) }
        binding.submitButton.setOnClickListener { onApplyClicked(it) }


    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * When this screen is the only one in its task, going back opens the login landing screen and
     * closes this one instead of leaving the app.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            val intent = Intent(this, LoginLandingActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Treats a missing data or coupon object in the response as a failure and shows the generic
     * error instead of filling the form.
     */
    override fun onCouponFetched(couponBaseModel: CouponBaseModel?) {
        val coupon = couponBaseModel?.data?.coupon
        if (coupon != null) {
            populateCoupon(coupon)
        } else {
            showErrorMessage(R.string.something_went_wrong)
        }
    }

    /**
     * Computes isInputFieldEmpty through a chain of checks, each run only while the previous ones
     * passed, and maps the result to submitState and the button background.
     */
    private fun updateSubmitState() {
        var isInputFieldEmpty = false

        // Flat mode needs an amount, both dates, a non-zero amount, and a non-zero minimum order
        // if one is typed; for example amount "0" makes the form incomplete.
        if (binding.flatDiscount.isChecked) {
            isInputFieldEmpty =
                binding.discountAmount.text.toString().trim() == "" || binding.startDate.text.toString()
                    .trim() == "" || binding.endDate.text.toString()
                    .trim() == ""
            if (!isInputFieldEmpty) {
                if (binding.discountAmount.text.toString().trim().length > 0) {
                    isInputFieldEmpty = binding.discountAmount.text.toString().trim().toInt() == 0
                }
            }
            if (!isInputFieldEmpty) {
                if (binding.minimumOrder.text.toString().trim() != "") {
                    isInputFieldEmpty = binding.minimumOrder.text.toString().trim().toInt() == 0
                }
            }
        }

        // Percentage mode runs the same checks plus the cap: an empty cap is allowed, but "0" in
        // the cap makes the form incomplete.
        if (!isInputFieldEmpty && binding.percentageDisc.isChecked) {
            isInputFieldEmpty =
                binding.discountAmount.text.toString().trim() == "" || binding.startDate.text.toString()
                    .trim() == "" || binding.endDate.text.toString()
                    .trim() == ""

            if (!isInputFieldEmpty) {
                if (binding.discountAmount.text.toString().trim().length > 0) {
                    isInputFieldEmpty = binding.discountAmount.text.toString().trim().toInt() == 0
                }
            }
            if (!isInputFieldEmpty) {
                if (binding.maxDiscount.text.toString().trim() != "") {
                    isInputFieldEmpty = binding.maxDiscount.text.toString().trim().toInt() == 0
                }
            }
            if (!isInputFieldEmpty) {
                isInputFieldEmpty =
                    binding.startDate.text.toString().trim() == "" || binding.endDate.text.toString()
                        .trim() == ""
            }
        }
        // Runs after both mode checks, so a typed minimum order of 0 blocks submission even when
        // neither discount type is checked.
        if (!isInputFieldEmpty) {
            if (binding.minimumOrder.text.toString().trim() != "") {
                isInputFieldEmpty = binding.minimumOrder.text.toString().trim().toInt() == 0
            }
        }

        // A complete form enables the button and gives it the primary background.
        if (!isInputFieldEmpty) {
            submitState = 2
            binding.submitButton.isEnabled = true
            binding.submitButton.background =
                androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        } else {
            // An incomplete form only swaps the background; the click still reaches
            // onApplyClicked, which uses submitState 1 to show the field errors.
            submitState = 1
            binding.submitButton.background = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        }
    }

    /**
     * Shared by the amount, cap, minimum order and both date fields; onTextChanged updates unit
     * symbols, hints and errors, and afterTextChanged re-checks the whole form.
     */
    private  val textWatcher = object : TextWatcher {
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // Refreshes both currency label texts on every change in any watched field.
            binding.discountCurrency.setText(presenter.dataManager.currencySymbol)
            binding.discountCurrencyAlt.setText(presenter.dataManager.currencySymbol)
            // Finds the field being edited by comparing the hash code of each field's text with
            // the changed text; the date fields match none of these branches.
            if (binding.discountAmount.text.hashCode() == charSequence.hashCode()) {
                // A non-empty flat amount clears the hint, shows one of the two currency labels
                // according to useAltLabel and hides the percent sign and the error.
                if (!charSequence.isBlank() && binding.flatDiscount.isChecked) {
                    binding.discountAmount.hint = ""
                    if (useAltLabel) {
                        binding.discountCurrencyAlt.visibility = View.VISIBLE
                    } else {
                        binding.discountCurrency.visibility = View.VISIBLE
                    }
                    binding.percentSymbol.visibility = View.GONE
                    binding.discountAmountError.visibility = View.GONE

                } else if (!charSequence.isBlank() && binding.percentageDisc.isChecked) {
                    binding.discountAmount.hint = ""
                    binding.percentSymbol.visibility = View.VISIBLE
                    binding.discountCurrency.visibility = View.GONE
                    binding.discountCurrencyAlt.visibility = View.GONE
                    binding.discountAmountError.visibility = View.GONE

                } else {

                    // An empty amount hides all unit symbols and restores the hint that matches
                    // the checked discount type.
                    if (binding.flatDiscount.isChecked) {
                        binding.discountAmount.hint = getString(R.string.enter_discount_amount)
                    } else {
                        binding.discountAmount.hint = getString(R.string.enter_percent_discount_amount)
                    }
                    binding.percentSymbol.visibility = View.GONE
                    binding.discountCurrency.visibility = View.GONE
                    binding.discountCurrencyAlt.visibility = View.GONE
                    binding.discountAmountError.visibility = View.GONE
                }

            } else if (binding.maxDiscount.text.hashCode() == charSequence.hashCode()) {
                // The cap and minimum order fields show the currency symbol only while they hold
                // text, and typing in them clears their error.
                if (!charSequence.isBlank()) {
                    binding.maxDiscountCurrency.text = presenter.dataManager.currencySymbol
                    binding.maxDiscountCurrency.visibility = View.VISIBLE
                    binding.maxDiscountError.visibility = View.GONE
                } else {
                    binding.maxDiscountCurrency.visibility = View.GONE
                    binding.maxDiscountError.visibility = View.GONE
                }

            } else if (binding.minimumOrder.text.hashCode() == charSequence.hashCode()) {
                if (!charSequence.isBlank()) {
                    binding.minimumOrderCurrency.text = presenter.dataManager.currencySymbol
                    binding.minimumOrderCurrency.visibility = View.VISIBLE
                    binding.minimumOrderError.visibility = View.GONE
                } else {
                    binding.minimumOrderCurrency.visibility = View.GONE
                    binding.minimumOrderError.visibility = View.GONE
                }

            }


        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        }

        // Runs after every edit, so the button state always follows the latest text in any watched
        // field.
        override fun afterTextChanged(editable: Editable) {
            updateSubmitState()
        }

    }

    /**
     * Called by the presenter with the result of validatePercentAmount: true continues to
     * CreateCoupon, false shows the invalid percentage message, and null shows the generic error.
     */
    override fun onPercentAmountValidated(isValiadCouponAmount: Boolean?) {
        if (isValiadCouponAmount != null) {
            if (isValiadCouponAmount) {
                openCreateCoupon()
            } else {
                showError(getString(R.string.invalid_percent_amount))
            }
        } else {
            showErrorMessage(R.string.something_went_wrong)
        }
    }

    /**
     * Fills the form from a fetched coupon. The mode setter runs first because it clears the
     * fields and resets the start to now; the coupon's values are then written over it, and each
     * setText goes through textWatcher.
     */
    fun populateCoupon(model: CouponListModel) {
        editingCoupon = model

        // A discount type other than these two strings leaves the radio buttons and mode as they
        // were, but both are still locked below.
        when (model.discountType) {
            "PERCENTAGE" -> {
                binding.percentageDisc.isChecked = true
                setPercentDiscountMode()
            }

            "FLAT" -> {
                binding.flatDiscount.isChecked = true
                setFlatDiscountMode()
            }

        }

        // In edit mode the discount type cannot be changed, so the radio buttons are locked.
        binding.percentageDisc.disableView()
        binding.flatDiscount.disableView()

        isActive = model.active ?: true
        model.amount?.let { amount ->
            binding.discountAmount.setText(amount.toFloat().roundToInt().toString())
            // The amount is shown rounded to a whole number, for example 12.6 becomes "13", and
            // locked; the visible unit symbol gets a fixed colour to match.
            binding.discountAmount.disableView()
            if (binding.flatDiscount.isChecked) {
                ImageUtils.setBackgroundColors(binding.discountCurrency, "#9e9e9e", "#9e9e9e")
            } else {
                ImageUtils.setBackgroundColors(binding.percentSymbol, "#9e9e9e", "#9e9e9e")
            }
        }

        // A null start time becomes 0, which is the epoch.
        val startMillis = model.startDateTime?.toLong() ?: 0L
        val startCal = Calendar.getInstance().apply { timeInMillis = startMillis }
        binding.startDate.setText(DateUtils2.formatDateTime(startCal.time.time))

        val endMillis = model.endDateTime?.toLong() ?: 0L
        Log.d("endTime", "check : $endMillis")
        // An end time of -1 is the lifetime marker, the same value buildCouponModel sends when no
        // end is set.
        if (endMillis == -1L) {
            // The listener is detached so checking the box from code does not show the lifetime
            // toast or disable the end date row, and it is attached again right after.
            binding.lifetimeCheckbox.setOnCheckedChangeListener(null)
            binding.lifetimeCheckbox.isChecked = true
            binding.endDate.setText(getString(R.string.unlimited))
            binding.lifetimeCheckbox.setOnCheckedChangeListener(unlimitedListener)
            // 0 keeps the lifetime meaning, so buildCouponModel sends "-1" again on save.
            endTimeMillis = 0L
        } else {
            val endCal = Calendar.getInstance().apply { timeInMillis = endMillis }
            binding.endDate.setText(DateUtils2.formatDateTime(endCal.time.time))
            endTimeMillis = endCal.timeInMillis
        }

        // The minimum order is rounded and the cursor is placed after the last digit.
        model.minimumCartValueAllowed?.let {
            binding.minimumOrder.setText(it.toFloat().roundToInt().toString())
            binding.minimumOrder.setSelection(binding.minimumOrder.text.toString().length)
        }

        model.maxAmount?.let { max ->
            if (max.toFloat().roundToInt() == -1) {
                // A cap of -1 means no cap and is shown as an empty field, which buildCouponModel
                // turns back into -1F.
                binding.maxDiscount.setText("")
            } else {
                binding.maxDiscount.setText(max.toFloat().roundToInt().toString())
                binding.maxDiscount.setSelection(binding.maxDiscount.text.toString().length)
            }
        }

        // Written last because setPercentDiscountMode or setFlatDiscountMode above had reset both
        // start values to the current time.
        startTimeMillis = startCal.timeInMillis
        startCalendar = startCal
    }

    /**
     * Reads the form into a new CouponCreateModel; each discount block fills the model only when
     * the amount and both date texts are non-blank, so otherwise only the active flag is set.
     */
    private fun buildCouponModel(): CouponCreateModel {
        couponCreateModel = CouponCreateModel()
        couponCreateModel?.apply {
            if (binding.flatDiscount.isChecked) {
                if (binding.discountAmount.text.toString().trim() != "" && binding.startDate.text.toString()
                        .trim() != "" &&
                    binding.endDate.text.toString().trim() != ""
                ) {
                    setDiscountType("FLAT")
                    setCreditMode("DISCOUNT")
                    setAmount(binding.discountAmount.text.toString().toFloat())
                    setStartDateTime(startTimeMillis.toString())
                    // An endTimeMillis of 0, from the lifetime checkbox or an unset end time, is
                    // sent as "-1".
                    if (endTimeMillis > 0) {
                        setEndDateTime(endTimeMillis.toString())
                    } else {
                        setEndDateTime("-1")
                    }
                    // A blank minimum order is sent as 1, the same value the mode setters put in
                    // the field.
                    if (!binding.minimumOrder.text.toString().trim()
                            .toString().isBlank()
                    ) {
                        setMinimumCartValueAllowed(binding.minimumOrder.text.toString().toFloat())
                    } else {
                        setMinimumCartValueAllowed(1F)
                    }
                }
            }
            // Percentage mode also sends the cap: for example an empty cap field becomes -1F and
            // "200" becomes 200F.
            if (binding.percentageDisc.isChecked) {
                if (binding.discountAmount.text.toString().trim() != "" && binding.startDate.text.toString()
                        .trim() != "" &&
                    binding.endDate.text.toString().trim() != ""
                ) {
                    setDiscountType("PERCENTAGE")
                    setCreditMode("DISCOUNT")
                    setAmount(binding.discountAmount.text.toString().toFloat())
                    if (binding.maxDiscount.text.toString().trim() != "") {
                        setMaxAmount(binding.maxDiscount.text.toString().toFloat())
                    } else {
                        setMaxAmount(-1F)
                    }
                    setStartDateTime(startTimeMillis.toString())
                    if (endTimeMillis > 0) {
                        setEndDateTime(endTimeMillis.toString())
                    } else {
                        setEndDateTime("-1")
                    }
                    if (binding.minimumOrder.text.toString().trim() != "") {
                        setMinimumCartValueAllowed(binding.minimumOrder.text.toString().toFloat())
                    } else {
                        setMinimumCartValueAllowed(1F)
                    }
                }
            }
            // Always copied, whichever discount type is checked.
            setActive(this@CouponCreateDiscountType.isActive)
        }
        // The field was assigned a new object just above, so this cast does not meet a null.
        return couponCreateModel as CouponCreateModel
    }

    // Password transformation that leaves the text as typed
    class VisibleTextTransformation : PasswordTransformationMethod() {
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            return source
        }
    }

    /**
     * Switching to flat clears the amount, cap and end date, unticks lifetime, puts "1" in the
     * minimum order and resets the start to now; each text change runs textWatcher and so
     * updateSubmitState.
     */
    private fun setFlatDiscountMode() {
        setDiscountInputLength(true)
        binding.discountAmountTitle.text = getString(R.string.flat_discount_amount)
        binding.maxDiscountLayout.visibility = View.GONE

        binding.discountAmount.text?.clear()
        binding.discountAmount.hint = getString(R.string.enter_discount_amount)
        binding.discountAmountError.visibility = View.GONE

        binding.maxDiscount.text?.clear()
        binding.maxDiscountError.visibility = View.GONE

        binding.endDate.text?.clear()
        // Unticking runs onLifetimeCheckedChanged only if the box was ticked, which enables the
        // end row again and clears the end text.
        binding.lifetimeCheckbox.isChecked = false
        binding.endDateError.visibility = View.GONE

        // "1" is also the value buildCouponModel uses for a blank minimum order, and the cursor
        // goes after that single character.
        binding.minimumOrder.setText("1")
        binding.minimumOrder.setSelection(1)
        binding.minimumOrder.clearFocus()
        binding.minimumOrderError.visibility = View.GONE

        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis
        binding.startDate.setText(DateUtils2.formatDateTime(startCalendar.time.time))
    }

    /**
     * Same reset as flat mode, but the cap field is shown and the amount is limited to two
     * characters for percentages.
     */
    private fun setPercentDiscountMode() {
        setDiscountInputLength(false)
        binding.maxDiscountLayout.visibility = View.VISIBLE
        binding.discountAmountTitle.text = getString(R.string.discount_percent)

        binding.discountAmount.text?.clear()
        binding.discountAmount.hint = getString(R.string.enter_discount_percent)
        binding.discountAmountError.visibility = View.GONE

        binding.maxDiscount.text?.clear()
        binding.maxDiscountError.visibility = View.GONE

        binding.endDate.text?.clear()
        binding.lifetimeCheckbox.isChecked = false
        binding.endDateError.visibility = View.GONE

        binding.minimumOrder.setText("1")
        binding.minimumOrder.setSelection(1)
        binding.minimumOrder.clearFocus()
        binding.minimumOrderError.visibility = View.GONE

        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis
        binding.startDate.setText(DateUtils2.formatDateTime(startCalendar.time.time))
    }

    private fun onFlatDiscountClicked(view: View) {
        setFlatDiscountMode()
    }

    private fun onPercentDiscountClicked(view: View) {
        setPercentDiscountMode()
    }

    /**
     * Shows the discount info sheet built in setupBottomSheet; nothing happens if it was never
     * created.
     */
    private fun showDiscountInfoSheet(view: View) {
        bottomSheetDialog?.show()
    }

    /**
     * Tapping anywhere on the amount row moves focus to the amount field and asks for the soft
     * keyboard.
     */
    private fun focusDiscountInput(view: View) {
        binding.discountAmount.requestFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.discountAmount, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The length filter caps typed characters, not value: 9 characters for a flat amount, and 2
     * for a percentage, so at most 99.
     */
    fun setDiscountInputLength(isFlat: Boolean) {
        if (isFlat) {
            binding.discountAmount.filters = arrayOf(InputFilter.LengthFilter(9))
        } else {
            binding.discountAmount.filters = arrayOf(InputFilter.LengthFilter(2))
        }
    }

    /**
     * Ticking sets the end text to the unlimited string, which validateTime skips, and zeroes
     * endTimeMillis; unticking empties the end text, which leaves the form incomplete until a new
     * end date is picked.
     */
    private fun onLifetimeCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            binding.endDateLayout.isEnabled = false
            binding.endDate.setText(getString(R.string.unlimited))
            Toast.makeText(
                this,
                getString(R.string.validity_set_lifetime),
                Toast.LENGTH_SHORT
            ).show()
            endTimeMillis = 0L
        } else {
            binding.endDateLayout.isEnabled = true
            binding.endDate.setText("")
        }
        binding.endDateError.visibility = View.GONE
    }

    /**
     * The pattern comes from DateUtils2 and the device's default locale.
     */
    fun initDateFormat() {
        this.dateFormat = SimpleDateFormat(DateUtils2.getDateTimePattern(), Locale.getDefault())
    }

    /**
     * Sets the default start to now and connects both date fields and their rows to the pickers.
     */
    private fun initFirstDoseClickListeners() {

        // Set the default start date to the current time
        binding.startDate.setText(DateUtils2.formatDateTime(Calendar.getInstance().time.time))
        // Taken from a second clock read, so it can differ by a few milliseconds from the time
        // shown in the start field.
        this.startTimeMillis = System.currentTimeMillis()

        // Set click listener for end date field and row
        binding.endDate.setOnClickListener { onEndDateFieldClicked(it) }
        binding.endDateLayout.setOnClickListener { onEndDateRowClicked(it) }

        // Set click listener for start date field and row
        binding.startDate.setOnClickListener { onStartDateFieldClicked(it) }
        binding.startDateLayout.setOnClickListener { onStartDateRowClicked(it) }
    }

    /**
     * The end date cannot be picked while the lifetime checkbox is ticked.
     */
    private fun onEndDateFieldClicked(view: View) {
        if (!binding.lifetimeCheckbox.isChecked)
            showEndDatePicker()
    }

    private fun onEndDateRowClicked(view: View) {
        if (!binding.lifetimeCheckbox.isChecked)
            showEndDatePicker()
    }

    /**
     * The field and its row both open the same start date picker.
     */
    private fun onStartDateFieldClicked(view: View) {
        isStartDatePending = true
        showStartDatePicker()
    }

    private fun onStartDateRowClicked(view: View) {
        isStartDatePending = true
        showStartDatePicker()
    }



    /**
     * Flips the checkbox, which in turn fires onLifetimeCheckedChanged through unlimitedListener.
     */
    private fun onLifetimeRowClicked(view: View) {
        binding.lifetimeCheckbox.isChecked = !binding.lifetimeCheckbox.isChecked
    }




    /**
     * In state 1 it marks each blank or zero field with its own error and shows one summary toast;
     * otherwise it checks the end time and continues by discount type.
     */
    private fun onApplyClicked(view: View) {
        if (submitState == 1) {
            if (binding.discountAmount.text.toString().trim() == "") {
                binding.discountAmountError.visibility = View.VISIBLE
                binding.discountAmountError.text = getString(R.string.field_required)
            } else {
                // A discount of 0 gets its own message, separate from the required-field message.
                if (binding.discountAmount.text.toString().trim().length > 0) {
                    if (binding.discountAmount.text.toString().toInt() == 0) {
                        binding.discountAmountError.visibility = View.VISIBLE
                        binding.discountAmountError.text = getString(R.string.discount_should_greater_than_0)
                    } else {
                        binding.discountAmountError.visibility = View.GONE
                    }
                } else {
                    binding.discountAmountError.visibility = View.GONE
                }
            }

            // The cap is optional, so only a typed 0 is flagged.
            if (binding.maxDiscount.text.toString().trim() != "") {
                if (binding.maxDiscount.text.toString().toInt() == 0) {
                    binding.maxDiscountError.visibility = View.VISIBLE
                    binding.maxDiscountError.text = getString(R.string.max_discount_should_greater_than_0)
                } else {
                    binding.maxDiscountError.visibility = View.GONE
                }
            } else {
                binding.maxDiscountError.visibility = View.GONE
            }

            // The date fields only show or hide their errors; their messages come from the layout.
            if (binding.startDate.text.toString().trim() == "") binding.startDateError.visibility =
                View.VISIBLE else binding.startDateError.visibility = View.GONE
            if (binding.endDate.text.toString().trim() == "") binding.endDateError.visibility =
                View.VISIBLE else binding.endDateError.visibility = View.GONE

            if (binding.minimumOrder.text.toString().trim() != "") {
                if (binding.minimumOrder.text.toString().toInt() == 0) {
                    binding.minimumOrderError.visibility = View.VISIBLE
                    binding.minimumOrderError.text = getString(R.string.minimum_order_should_be_greater_0)
                } else {
                    binding.minimumOrderError.visibility = View.GONE
                }
            } else {
                binding.minimumOrderError.visibility = View.GONE
            }

            showToast(getString(R.string.enter_all_compulsory_fields))
        } else {
            // Only the end time is compared here; the amount has already passed
            // updateSubmitState's checks.
            val isEndDateValid = validateTime()

            if (isEndDateValid) {
                binding.discountAmountError.visibility = View.GONE
                binding.maxDiscountError.visibility = View.GONE
                binding.startDateError.visibility = View.GONE
                binding.endDateError.visibility = View.GONE
                binding.minimumOrderError.visibility = View.GONE

                // Flat amounts go straight on; percentages are first checked by the presenter,
                // whose answer arrives in onPercentAmountValidated.
                if (binding.flatDiscount.isChecked) {
                    openCreateCoupon()
                } else {
                    presenter.validatePercentAmount(binding.discountAmount.text.toString().toInt())
                }
            }
        }
    }

    /**
     * The activity stays open underneath, so going back from CreateCoupon returns to this form
     * with its values.
     */
    fun openCreateCoupon() {
        val intent = Intent(this@CouponCreateDiscountType, CreateCoupon::class.java)
        val couponCreateModel = buildCouponModel()
        intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(couponCreateModel))
        intent.putExtra("PARAM_EDIT_COUPON", isEditMode)
        // In edit mode the original coupon is forwarded beside the new discount data.
        if (isEditMode) intent.putExtra("PARAM_COUPON_CODE", gson.toJson(editingCoupon))

        startActivity(intent)
    }

    /**
     * Passes when the end text is the unlimited string, ignoring case, or when endTimeMillis is
     * after startTimeMillis; equal times fail, for example start and end both at 10:00.
     */
    private fun validateTime(): Boolean {
        var isEndDateValid = true
        if (!binding.endDate.text.toString().equals(getString(R.string.unlimited), ignoreCase = true) && endTimeMillis <= startTimeMillis) {
            showError(getString(R.string.end_time_should_be_after_start_time))
            isEndDateValid = false
        }
        return isEndDateValid
    }

    /**
     * Reuses the injected date picker fragment, while showEndDatePicker creates a new one each
     * time.
     */
    fun showStartDatePicker() {
        datePickerDialogFragment.setTitle(getString(R.string.start_date))

        // In edit mode the picker opens on the coupon's start date; for a new coupon it opens on
        // today.
        val selectedCalendar = if (isEditMode) {
            startCalendar
        } else {
            Calendar.getInstance()
        }

        // A fresh calendar for the current moment receives the picked date, so it keeps the
        // current hour and minute until the time picker sets them.
        val calendar = Calendar.getInstance()
        datePickerDialogFragment.setDate(
            selectedCalendar.get(Calendar.YEAR),
            selectedCalendar.get(Calendar.MONTH),
            selectedCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // The minimum selectable date is the same instant the picker opens on, so days before it
        // cannot be chosen.
        datePickerDialogFragment.setMinDate(selectedCalendar.timeInMillis)
        // Picking a date leads on to the time picker through onStartDateSet.
        datePickerDialogFragment.setOnDateSetListener { year, month, day -> onStartDateSet(calendar, year, month, day) }
        datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    /**
     * Opens on the start day and blocks every date before startTimeMillis.
     */
    fun showEndDatePicker() {
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialogFragment()
        datePickerDialog.setTitle(getString(R.string.end_date))
        datePickerDialog.setDate(
            startCalendar.get(Calendar.YEAR),
            startCalendar.get(Calendar.MONTH),
            startCalendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.setMinDate(this.startTimeMillis)

        datePickerDialog.setOnDateSetListener { year, month, day -> onEndDateSet(calendar, year, month, day) }
        datePickerDialog.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    /**
     * Puts the picked year, month and day into the calendar from the picker and then asks for the
     * start time on that calendar.
     */
    private fun onStartDateSet(view: Calendar, year: Int, month: Int, day: Int) {
        val calendar = view // Use the passed Calendar object
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)

        dateFormat?.format(calendar.time)
        showTimePicker(true, calendar)
    }

    /**
     * Same as onStartDateSet, but leads to the end time picker.
     */
    private fun onEndDateSet(view: Calendar, year: Int, month: Int, day: Int) {
        val calendar = view // Use the passed Calendar object
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)

        val formattedDate = dateFormat?.format(calendar.time)
        showTimePicker(false, calendar)
    }

    /**
     * Opens a 24-hour-style time picker; the start picker suggests the calendar's current hour and
     * minute, the end picker suggests one minute after the start.
     */
    fun showTimePicker(isStartDate: Boolean, calendar: Calendar) {
        val fragment = TimePickerDialogFragment()
        if (isStartDate) {
            fragment.setTime(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false)
            fragment.setOnTimeSetListener(
                fun(hourOfDay: Int, minute: Int) {
                    onStartTimeSet(calendar, isStartDate, hourOfDay, minute)
                }
            )
        } else {
            // Suggest a time one minute after the start time
            val defaultTime = Calendar.getInstance()
            // One minute after the start, for example a start at 10:30 suggests 10:31.
            defaultTime.timeInMillis = startCalendar.timeInMillis + 1 * 60 * 1000
            fragment.setTime(defaultTime[Calendar.HOUR_OF_DAY], defaultTime[Calendar.MINUTE], false)
            fragment.setOnTimeSetListener(
                fun(hourOfDay: Int, minute: Int) {
                    onEndTimeSet(calendar, isStartDate, hourOfDay, minute)
                }
            )
        }
        fragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    /**
     * For a new coupon the presenter decides whether the picked time is before now; if so a toast
     * is shown and the picker reopens on the same calendar, so the picked date is kept.
     */
    private fun onStartTimeSet(calendar: Calendar, isStartDate: Boolean, hour: Int, minute: Int) {
        // In edit mode a start time already in the past is accepted.
        if (!isEditMode) {
            val isMinDiff = presenter.isBeforeCurrentTime(calendar, hour, minute)
            if (isMinDiff) {
                showToast(getString(R.string.start_date_shoule_be_after_current_time))
                showTimePicker(isStartDate, calendar)
                return
            }
        }

        // Only hour and minute are changed; seconds and milliseconds stay as they were when the
        // calendar was created.
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        binding.startDate.setText(DateUtils2.formatDateTime(calendar.time.time))
        // The end picker and the one-minute suggestion read this calendar, so a new start moves
        // both.
        startCalendar = calendar
        binding.startDateError.visibility = View.GONE
        startTimeMillis = calendar.timeInMillis // Set the start time in milliseconds
    }

    /**
     * The presenter compares the picked end with startCalendar; if the end is too early a toast is
     * shown and the end time picker reopens on the same date.
     */
    private fun onEndTimeSet(calendar: Calendar, isStartDate: Boolean, hour: Int, minute: Int) {
        val isMinDiff = presenter.isEndBeforeStart(calendar, startCalendar, hour, minute)
     if (isMinDiff) {
            showToast(getString(R.string.end_time_should_after_start))
        showTimePicker(isStartDate, calendar)
            return
        }


        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)

        // Setting the text goes through textWatcher, so the form state is checked again.
        binding.endDate.setText(DateUtils2.formatDateTime(calendar.time.time))

        // validateTime and buildCouponModel read this value.
        endTimeMillis = calendar.timeInMillis
        binding.endDateError.visibility = View.GONE
    }

    /**
     * The sheet's apply button only closes the sheet.
     */
    private fun onSheetApplyClicked(view: View) {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Builds the info sheet once when the activity is created; showDiscountInfoSheet only shows it
     * afterwards.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)

        val view = layoutInflater.inflate(R.layout.coupon_bottom_create0, null)
        val btnApply = view.findViewById<Button>(R.id.tv_apply)
        btnApply.setOnClickListener { onSheetApplyClicked(it) }
        bottomSheetDialog?.setContentView(view)
    }

    /**
     * Must run before anything touches presenter or the injected date picker.
     */
    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * The title set here is replaced by the edit title in onCreate when edit mode is on.
     */
    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    /**
     * Turns off enabling, focus and clicks together, so locked views in edit mode can neither be
     * typed into nor tapped.
     */
    private fun View.disableView() {
        this.isEnabled = false
        this.isFocusable = false
        this.isFocusableInTouchMode = false
        this.isClickable = false
    }


    companion object {

    }
}
