/*
 * Shows one coupon's details to a tutor and lets them edit its minimum order value, overall usage
 * limit and per-student usage limit, make it active or inactive, delete it, or share it. onCreate
 * reads the coupon code and edit flag from the intent, wires the click listeners and asks the
 * injected presenter to fetch details. The presenter answers through bindCouponDetails, which
 * fills the views and stores the status flags and values that the listeners read later. Edits go
 * through bottom sheets that check input against the limits currently on screen and then call the
 * presenter. Its result callbacks dismiss the sheet and fetch the details again, so the screen is
 * rebuilt from the new data.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.ImageUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.valmera.app.config.ConfigProvider
import co.valmera.app.data.model.coupon.CouponDetailsResponse
import co.valmera.app.data.model.coupon.CouponUpdateResponse
import co.valmera.app.databinding.ActivityCouponDetailsBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ErrorLogger
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * Implements CouponDetailsView so the presenter can push fetched details and update results back
 * into this activity.
 */
class CouponDetails : BaseActivity(), CouponDetailsView {
    lateinit var binding: ActivityCouponDetailsBinding
    /**
     * Holds "Private" or "Public", set in bindCouponDetails from the coupon type; the
     * total-students click uses it to pick which screen to open.
     */
    var accessType: String? = null
    /**
     * Discount text from the last fetched details; it is shown as the amount in each edit sheet
     * and passed to the share helper. It is null until the first bind.
     */
    var discountValue: String? = null
    var couponCode: String? = null
    /**
     * Holds "All" or "Few", derived from the third count value; it decides whether the
     * assigned-courses click opens the all-courses view or the selected-courses list.
     */
    var courseScope: String? = null
    /**
     * Value of the fourth count, passed on to the all-courses screen.
     */
    var minCartValue: String? = null

    /**
     * These status flags are recomputed from the status key on every bind and stay null before the
     * first response. The delete click checks isActive for null, so it does nothing until details
     * arrive.
     */
    var isExpired: Boolean? = null
    var isActive: Boolean? = null
    var isComingSoon: Boolean? = null
    var isInactive: Boolean? = null
    /**
     * Read from the launching intent. It controls the Edit menu item, the three edit sheets, and
     * whether the delete and activate controls are shown.
     */
    var isEditable: Boolean = false

    /**
     * Each sheet is rebuilt every time it opens and kept here, so onUpdateCouponResult can dismiss
     * the one whose update succeeded.
     */
    var overallUsageSheet: BottomSheetDialog? = null
    var usagePerStudentSheet: BottomSheetDialog? = null
    var minOrderValueSheet: BottomSheetDialog? = null

    /**
     * Filled by setupPresenter; it is lateinit, so nothing may touch it before injection runs.
     */
    @Inject
    lateinit var presenter: CouponDetailsPresenter<CouponDetailsView>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before anything that uses presenter, including updateShareButton and the fetch
        // below.
        setupPresenter()
        setupToolbar()
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent.getBooleanExtra("PARAM_IS_EDITABLE",false)
        // The fetch does not return data here; the details arrive later through bindCouponDetails,
        // which sets the fields the listeners below depend on.
        presenter.fetchCouponDetails(couponCode)
        binding.tvViewHistory.setOnClickListener {
            startActivity(Intent(this, CouponHistory::class.java).apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
            })
        }
        updateShareButton()
        // isActive picks the target state: an active coupon is offered deactivation, and any other
        // status, including before details load, is offered activation.
        binding.llMakeInactive.setOnClickListener {
            if(isActive == true){
                showActiveConfirmDialog(false)
            }else{
                showActiveConfirmDialog(true)
            }
        }
        binding.llShareCoupon.setOnClickListener {
            showToast(getString(R.string.coming_soon))
        }
        binding.llShare.setOnClickListener {
            // Builds the store link from the app name, the deep-link host and the org code. The
            // generic-share flag falls back to 0 when there are no organization details.
            val applink = getString(R.string.app_name) + " App : http://" + getString(R.string.deeplink_base_url_org) + "/app/store?orgCode=" + ConfigProvider.getOrgCode()
            AppUtils.getInstance().shareCoupon(
                this@CouponDetails,
                applink,
                discountValue,
                couponCode,
                presenter.getOrganizationDetails()?.getIsGenericShare() ?:  0
            )

        }
        binding.tvUsageTillDate.setOnClickListener {
            startActivity(Intent(this,CouponUsageDetails::class.java).apply {
                putExtra("PARAM_COUPON_CODE", couponCode)
            })
        }
        // Public coupons open the student selection screen flagged as coming from details. Private
        // coupons open this coupon's own student list with the edit flag.
        binding.tvTotalStudents.setOnClickListener {
            if(accessType == "Public"){
                startActivity(Intent(this, CouponStudentSelection::class.java).apply {
                    putExtra("COUPON_DETAILS_SCREEN",true)
                })
            }else{
                startActivity(Intent(this, CouponStudentDetails::class.java).apply {
                    putExtra("PARAM_COUPON_CODE", couponCode)
                    putExtra("PARAM_IS_EDITABLE", isEditable)
                })
            }
        }
        binding.llAssignedcourses.setOnClickListener {
            if(courseScope == "All"){
                startActivity(Intent(this, CouponCourseDetails::class.java).apply {
                    putExtra("PARAM_COUPON_TYPE", "COUPON_DETAILS_SCREEN")
                    putExtra("PARAM_MINIMUM_CART_VALUE", minCartValue)
                })
            }else{
                startActivity(Intent(this, CouponSelectedCourses::class.java).apply {
                    putExtra("PARAM_COUPON_CODE", couponCode)
                    putExtra("PARAM_IS_EDITABLE", isEditable)
                })
            }
        }
        // Each edit sheet is built with fresh views on every tap and then shown; a coupon the
        // tutor cannot edit only gets a toast.
        binding.llMinimumOrderValue.setOnClickListener {
            if (isEditable){
                showMinOrderValueSheet(discountValue)
                minOrderValueSheet?.show()
            }else{
                showToast(getString(R.string.coupon_created_by_other_tutor))
            }
        }
        binding.usagePerStudent.setOnClickListener{
            if (isEditable){
                showUsagePerStudentSheet(discountValue)
                usagePerStudentSheet?.show()
            }else{
                showToast(getString(R.string.coupon_created_by_other_tutor))
            }
        }
        binding.couponUsageLimit.setOnClickListener {
            if (isEditable){
                showOverallUsageSheet(discountValue)
                overallUsageSheet?.show()
            }else{
                showToast(getString(R.string.coupon_created_by_other_tutor))
            }
        }
        // The click is ignored until details load. An active coupon gets a dialog saying it cannot
        // be deleted, and any other status gets the delete confirmation.
        binding.deleteLayout.setOnClickListener {
            if(isActive!=null){
                if(isActive as Boolean){
                    showCannotDeleteDialog()
                }else{
                    showDeleteConfirmDialog()
                }
            }

        }
    }

    /**
     * Styles the share button from the organization's generic-share flag. A true flag gives the
     * generic share background, text and icon; false or missing details give the WhatsApp look.
     * The same flag is passed to shareCoupon.
     */
    fun updateShareButton() {
        val couponInfo = presenter.getOrganizationDetails()

        if (couponInfo?.getIsGenericShare().isTrue()) {
            binding.llShare.background = ContextCompat.getDrawable(this, R.drawable.bg_btn_primary)
            binding.tvShare.text = getString(R.string.share_this_coupon)
            binding.ivShare.setImageResource(R.drawable.ic_generic_share)
        } else {
            binding.llShare.background = ContextCompat.getDrawable(this, R.drawable.bg_btn_share_whatsapp)
            binding.tvShare.text = getString(R.string.share_on_whatsapp)
            binding.ivShare.setImageResource(R.drawable.ic_whatsapp_outline)
        }
    }

    /**
     * Injects dependencies and attaches this activity as the presenter's view. It is called first
     * in onCreate because presenter is lateinit.
     */
    fun setupPresenter() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.coupon_details))
    }

    /**
     * A single-option menu is reused as Edit; whether the item is visible is decided in
     * onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.edit)
        return true
    }

    /**
     * Hides the Edit item for coupons the tutor cannot edit; isEditable is already read from the
     * intent in onCreate.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.option_1)?.setVisible(isEditable)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.option_1 -> {
                // Opens the coupon creation flow in edit mode for this coupon code.
                startActivity(Intent(this,CouponCreateDiscountType::class.java).apply {
                    putExtra("PARAM_EDIT_COUPON",true)
                    putExtra("PARAM_COUPON_CODE",couponCode)
                })
                true
            }

            android.R.id.home -> {
                // Sends Up through onBackPressed, so both the Up arrow and the Back button lead to
                // the coupon listing.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun bindCouponDetails(couponCodeDetails: CouponDetailsResponse?) {
        if (couponCodeDetails == null) return
        discountValue = couponCodeDetails.data?.discountValue
        val usedByData = couponCodeDetails.data?.usedBy
        if (usedByData != null) {
            binding.tvUsedBy.visibility = VISIBLE
            binding.tvUsedBy.text = usedByData.text
            // Colors the used-by text with the server colour, or black when none is given.
            ImageUtils.setTextColor(binding.tvUsedBy, usedByData.color, "#000000")
        } else {
            binding.tvUsedBy.visibility = GONE

        }

        val percent_off = couponCodeDetails.data?.percentOff
        val highlighter_title = couponCodeDetails.data?.highlighterTitle
        binding.tvTitle.text = couponCodeDetails.data?.title
        binding.tvDiscountValue.text = couponCodeDetails.data?.discountValue
        binding.tvCouponType.text = couponCodeDetails.data?.couponType?.text
        ImageUtils.setTextColor(binding.tvCouponType, couponCodeDetails.data?.couponType?.color, "#99000000")

        binding.tvStatus.text = couponCodeDetails.data?.status?.text
        // Tints the status pill with the server colour, or green when the status has no colour.
        ImageUtils.tintDrawable(
            binding.statusLayout.background,
            Color.parseColor(
                couponCodeDetails.data?.status?.color ?: "#52B062"
            )
        )
        binding.tvDescription.text = couponCodeDetails.data?.description
        binding.tvCouponCodeLabel.text = couponCodeDetails.data?.couponCode?.label + " : "
        binding.tvCouponCode.text = couponCodeDetails.data?.couponCode?.code
        // Each status flag compares the server key with a string resource. Expired and exhausted
        // coupons share the isExpired flag. A key that matches none of them leaves every flag
        // false, so none of the visibility blocks below runs.
        isActive =
            couponCodeDetails.data?.status?.key == getString(R.string.active_caps) // for active coupons
        isExpired =  couponCodeDetails.data?.status?.key == getString(R.string.expired_caps) || // for expired coupons
                couponCodeDetails.data?.status?.key == getString(R.string.exhausted_caps)
        isComingSoon =  couponCodeDetails.data?.status?.key == getString(R.string.coming_soon_caps) // for coming soon coupons
        isInactive =  couponCodeDetails.data?.status?.key == getString(R.string.inactive_caps)
        // The third count is the assigned-courses entry. Any value other than "All" or "ALL",
        // including null, counts as a partial scope; for example, a value of "3" gives "Few".
        courseScope = if(couponCodeDetails.data?.counts?.get(2)?.value != "All" && couponCodeDetails.data?.counts?.get(2)?.value != "ALL"){
            "Few"
        }else{
            "All"
        }
        // The match ignores case, so "private" or "PRIVATE" gives Private. Anything else,
        // including a missing type, gives Public.
        accessType = if (couponCodeDetails.data?.couponType?.type.equals("Private",true)){
            "Private"
        }else{
            "Public"
        }

        // Each status block changes only the views it names, so other views keep their layout
        // defaults or whatever an earlier bind set. Expired and coming-soon coupons hide all share
        // and activation controls and show delete only to tutors who can edit.
        if (isExpired == true) {
            if(isEditable){
                binding.deleteLayout.visibility = VISIBLE
            }else{
                binding.deleteLayout.visibility = GONE
            }
            binding.llMakeInactive.visibility = GONE
            binding.llShare.visibility = GONE
            binding.llShareSection.visibility = GONE
            binding.llShareCoupon.visibility = GONE
        }

        if (isComingSoon == true){
            if(isEditable){
                binding.deleteLayout.visibility = VISIBLE
            }else{
                binding.deleteLayout.visibility = GONE
            }
            binding.llMakeInactive.visibility = GONE
            binding.llShare.visibility = GONE
            binding.llShareSection.visibility = GONE
            binding.llShareCoupon.visibility = GONE

        }
        // Active coupons show the Make Inactive control and delete to editors, and show the share
        // section to everyone.
        if (isActive == true){
            if(isEditable){
                var drawable = ErrorLogger.getDrawable(R.drawable.make_inactive, this)
                binding.llMakeInactive.visibility = VISIBLE
                binding.ivMakeInactive.background = drawable
                binding.tvMakeInactive.text = getString(R.string.make_inactive)
                binding.deleteLayout.visibility = VISIBLE
            }else{
                binding.deleteLayout.visibility = GONE
                binding.llMakeInactive.visibility = GONE
            }
            binding.llShare.visibility = VISIBLE
            binding.llShareSection.visibility = VISIBLE

        }

        // For inactive coupons the same control switches to Make Active for editors, and all share
        // controls are hidden.
        if (isInactive == true){
            if(isEditable){
                var drawable = ErrorLogger.getDrawable(R.drawable.make_active, this)
                binding.llMakeInactive.visibility = VISIBLE
                binding.ivMakeInactive.background = drawable
                binding.tvMakeInactive.text = getString(R.string.make_active)
                binding.deleteLayout.visibility = VISIBLE
            }else{
                binding.llMakeInactive.visibility = GONE
                binding.deleteLayout.visibility = GONE
            }
            binding.llShare.visibility = GONE
            binding.llShareSection.visibility = GONE
            binding.llShareCoupon.visibility = GONE
        }

        // Start and end dates arrive as epoch-millisecond strings. An end date of "-1" is shown as
        // the unlimited text and is not formatted.
        var startDate =couponCodeDetails.data?.startDate
        binding.tvStartDate.setText(formatTimestamp(startDate))

        var endDate = couponCodeDetails.data?.endDate
        if(endDate == "-1"){
            binding.tvEndDate.setText(getString(R.string.unlimited_in_coupon))
        }else{
            binding.tvEndDate.setText(formatTimestamp(endDate))
        }
        // The counts list is read by position. Entries 0 and 1 fill the first two stat cards, 2 is
        // assigned courses, 3 is minimum order value, 4 is the overall usage limit and 5 is usage
        // per student. The edit sheets and validators later read the limits back from these text
        // views.
        binding.tvFirstCountLabel.text = couponCodeDetails.data?.counts?.get(0)?.label
        binding.tvFirstCountValue.text = couponCodeDetails.data?.counts?.get(0)?.value
        binding.tvSecondCountLabel.text = couponCodeDetails.data?.counts?.get(1)?.label
        binding.tvSecondCountValue.text = couponCodeDetails.data?.counts?.get(1)?.value
        binding.tvAssignedCoursesLabel.text = couponCodeDetails.data?.counts?.get(2)?.label
        binding.tvAssignedCourses.text = couponCodeDetails.data?.counts?.get(2)?.value
        minCartValue = couponCodeDetails.data?.counts?.get(3)?.value
        binding.tvMinOrderValueLabel.text = couponCodeDetails.data?.counts?.get(3)?.label
        binding.tvMinOrderValue.text = couponCodeDetails.data?.counts?.get(3)?.value
        binding.tvUsageLimitLabel.text = couponCodeDetails.data?.counts?.get(4)?.label
        binding.tvUsageLimit.text = couponCodeDetails.data?.counts?.get(4)?.value
        binding.tvUsagePerStudentLabel.text = couponCodeDetails.data?.counts?.get(5)?.label
        binding.tvUsagePerStudent.text = couponCodeDetails.data?.counts?.get(5)?.value
    }

    @SuppressLint("SimpleDateFormat")
    fun formatDateTime(timeInMillis: Long): String {
        val date = Date(timeInMillis)
        val dateFormatter = SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.getDefault())
        val timeFormatter = SimpleDateFormat(DateUtils2.TIME_FORMAT, Locale.getDefault())
        return String.format(getString(R.string.comma_separated_full_date_time), dateFormatter.format(date), timeFormatter.format(date))
    }

    /**
     * Parses the string as epoch milliseconds; a null timestamp gives null, and a null passed to
     * setText leaves the field empty.
     */
    fun formatTimestamp(timestamp: String?): String?{
        return timestamp?.toLong()?.let { formatDateTime(it) }
    }

    /**
     * Back always starts the coupon listing and finishes this screen.
     */
    override fun onBackPressed() {
        startActivity(Intent(this,CouponListing::class.java))
        finish()
    }

    /**
     * When the running activity receives a new intent, this rereads the code and edit flag and
     * fetches again. super.onNewIntent does not replace the intent that getIntent returns.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        couponCode = intent?.getStringExtra("PARAM_COUPON_CODE")
        isEditable = intent?.getBooleanExtra("PARAM_IS_EDITABLE",false) ?: false
        presenter.fetchCouponDetails(couponCode)

    }

    @SuppressLint("RestrictedApi")
    fun showMinOrderValueSheet(discountValue: String?) {
        // A new dialog and view are made on every call, so nothing typed in an earlier opening
        // carries over.
        minOrderValueSheet = BottomSheetDialog(this)
        val mClickListener =
            layoutInflater
        val sheetView: View = mClickListener.inflate(R.layout.coupon_botomsheet_edit_minimumordervalue, null)
        minOrderValueSheet?.setContentView(sheetView)
        // Setting the peek height to the full display height makes the sheet open fully expanded.
        val mBehavior = minOrderValueSheet?.behavior
        if (mBehavior != null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            mBehavior.setPeekHeight(displayMetrics.heightPixels, false)
        }
        val fieldValue = sheetView.findViewById<EditText>(R.id.value)
        val fieldAmount = sheetView.findViewById<TextView>(R.id.amount)
        val fieldCouponCode = sheetView.findViewById<TextView>(R.id.couponCode)
        val tvSave = sheetView.findViewById<Button>(R.id.tvSave)
        fieldAmount.setText(discountValue)
        fieldCouponCode.setText(couponCode)
        // Prefills the field with the value now shown on screen and places the cursor at the end.
        fieldValue.setText(binding.tvMinOrderValue.text.toString())
        fieldValue.setSelection(fieldValue.length())


        tvSave.setOnClickListener {
            // Checks run in order: blank, not a number, then zero through validateMinOrderValue.
            // For example, "0.0" parses but fails the zero check, while "250" is sent as 250.0.
            // The sheet stays open until onUpdateCouponResult dismisses it.
            if(fieldValue.text.toString().trim().isBlank()){
                showToast(getString(R.string.min_order_value_not_be_empty))
            }else if(fieldValue.text.toString().trim().toFloatOrNull() == null){
                showToast(getString(R.string.enter_amount))
            }else{
                if(validateMinOrderValue(fieldValue.text.toString().toFloat())){
                    presenter.updateMinOrderValue(couponCode,fieldValue.text.toString().toFloat())
                }
            }
        }
        sheetView.findViewById<ImageView>(R.id.tvCross).setOnClickListener {
            minOrderValueSheet?.dismiss()
        }
    }
    /**
     * Only an exact zero is refused, with a toast; every other parsed value is accepted.
     */
    fun validateMinOrderValue(value : Float):Boolean{
        if (value == 0f){
            showToast(getString(R.string.min_order_value_not_0))
            return false
        }else{
            return true
        }
    }
    @SuppressLint("RestrictedApi")
    fun showUsagePerStudentSheet(discountValue: String?) {
        usagePerStudentSheet = BottomSheetDialog(this)
        val mClickListener =
            layoutInflater
        val sheetView: View = mClickListener.inflate(R.layout.coupon_botomsheet_edit_usageperstudent, null)
        usagePerStudentSheet?.setContentView(sheetView)
        val mBehavior = usagePerStudentSheet?.behavior
        if (mBehavior != null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)

            mBehavior.setPeekHeight(displayMetrics.heightPixels, false)
        }
        val tvSave = sheetView.findViewById<Button>(R.id.tvSave)
        val fieldValue = sheetView.findViewById<EditText>(R.id.value)
        val fieldAmount = sheetView.findViewById<TextView>(R.id.amount)
        val fieldCouponCode = sheetView.findViewById<TextView>(R.id.couponCode)
        val checBox = sheetView.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvunlimited = sheetView.findViewById<TextView>(R.id.tvUnlimited)
        fieldAmount.setText(discountValue)
        fieldCouponCode.setText(couponCode)
        // The per-student limit on screen sets the sheet's start state. The no-limit text ticks
        // Unlimited and locks the field; any other text is put in the field for editing.
        if (binding.tvUsagePerStudent.text.toString().equals(getString(R.string.no_limit),true)){
            fieldValue.setText(getString(R.string.unlimited_in_coupon))
            disableView(fieldValue)
            checBox.isChecked =true
        }else{
            fieldValue.setText(binding.tvUsagePerStudent.text.toString())
            enableView(fieldValue)
        }
        // Tapping the label toggles the checkbox, which then runs the change listener below.
        tvunlimited.setOnClickListener{
            checBox.isChecked = !checBox.isChecked
        }
        fieldValue.setSelection(fieldValue.length())
        // Ticking writes the unlimited text and locks the field; unticking clears the field so a
        // new number can be typed.
        checBox.setOnCheckedChangeListener{_,isChecked->
            if(isChecked){
                fieldValue.setText(getString(R.string.unlimited_in_coupon))
                disableView(fieldValue)
            }else{
                fieldValue.setText("")
                enableView(fieldValue)
            }
        }

        // Unlimited per-student use is sent as -1, and only when the overall limit is also no
        // limit. Otherwise a whole number must be entered and pass validateUsagePerStudent.
        tvSave.setOnClickListener {
            if(checBox.isChecked){
                if(!binding.tvUsageLimit.text.toString().trim().equals(getString(R.string.no_limit),true)){
                    showToast(getString(R.string.usage_per_student_should_not_be_greater_than_coupon_usage))
                }else{
                    presenter.updateUsagePerStudent(couponCode,-1)
                }
            }else if(fieldValue.text.toString().trim() == ""){
                showToast(getString(R.string.usage_per_student_should_not_empty))
            }else if(fieldValue.text.toString().trim().toIntOrNull() == null){
                showToast(getString(R.string.enter_whole_number))
            }else{
                if(validateUsagePerStudent(fieldValue.text.toString().toInt())){
                    presenter.updateUsagePerStudent(couponCode,fieldValue.text.toString().toInt())
                }
            }
        }

        sheetView.findViewById<ImageView>(R.id.tvCross).setOnClickListener {
            usagePerStudentSheet?.dismiss()

        }


    }

    /**
     * Zero is refused. With no overall limit, any other value passes; otherwise the value may not
     * exceed the overall limit shown. For example, with an overall limit of 50, 60 is refused and
     * 50 passes.
     */
    fun validateUsagePerStudent(value: Int):Boolean{
        if (value == 0){
            showToast(getString(R.string.usqage_should_not_0))
            return false
        }else if(binding.tvUsageLimit.text.toString().trim().equals(getString(R.string.no_limit),true)){
            return true
        }else if(binding.tvUsageLimit.text.toString().toInt() < value){
            showMessage(R.string.usage_per_student_should_not_be_greater_than_coupon_usage)
            return false
        }else{
            return true
        }
    }
    @SuppressLint("RestrictedApi")
    fun showOverallUsageSheet(discountValue: String?) {
        overallUsageSheet = BottomSheetDialog(this)
        val mClickListener =
            layoutInflater
        val sheetView: View = mClickListener.inflate(R.layout.coupon_bottomsheet_editoverallusage, null)
        overallUsageSheet?.setContentView(sheetView)
        val mBehavior = overallUsageSheet?.behavior
        if (mBehavior != null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            mBehavior.setPeekHeight(displayMetrics.heightPixels, false)

        }

        val tvSave = sheetView.findViewById<Button>(R.id.tvSave)
        val fieldValue = sheetView.findViewById<EditText>(R.id.value)
        val fieldAmount = sheetView.findViewById<TextView>(R.id.amount)
        val fieldCouponCode = sheetView.findViewById<TextView>(R.id.couponCode)
        val checBox = sheetView.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvunlimited = sheetView.findViewById<TextView>(R.id.tvUnlimited)

        // Uses the same unlimited-or-number start state as the per-student sheet, read here from
        // the overall limit.
        if (binding.tvUsageLimit.text.toString().equals(getString(R.string.no_limit),true)){
            fieldValue.setText(getString(R.string.unlimited_in_coupon))
            disableView(fieldValue)
            checBox.isChecked =true
        }else{
            fieldValue.setText(binding.tvUsageLimit.text.toString())
            enableView(fieldValue)
        }
        fieldValue.setSelection(fieldValue.length())
        tvunlimited.setOnClickListener{
            checBox.isChecked = !checBox.isChecked
        }
        checBox.setOnCheckedChangeListener{_,isChecked->
            if(isChecked){
                fieldValue.setText(getString(R.string.unlimited_in_coupon))
                disableView(fieldValue)
            }else{
                fieldValue.setText("")
                enableView(fieldValue)
            }
        }


        fieldAmount.setText(discountValue)
        fieldCouponCode.setText(couponCode)
        tvSave.setOnClickListener {
            // Unlimited overall use is sent as -1 with no further check; a typed number must pass
            // validateUsageLimit.
            if(checBox.isChecked){
                presenter.updateCouponUsageLimit(couponCode,-1)

            }else if(fieldValue.text.toString().trim() == ""){

                showToast(getString(R.string.coupon_usage_minit_should_not_empty))
            }else if(fieldValue.text.toString().trim().toIntOrNull() == null){
                showToast(getString(R.string.enter_whole_number))
            }else{
                if(validateUsageLimit(fieldValue.text.toString().toInt())){
                    presenter.updateCouponUsageLimit(couponCode,fieldValue.text.toString().toInt())
                }
            }
        }

        sheetView.findViewById<ImageView>(R.id.tvCross).setOnClickListener {
            overallUsageSheet?.dismiss()

        }
    }
    /**
     * Refuses, in order: any number while per-student use is no limit, then zero, then a limit
     * below the per-student value. For example, with per-student 5, a limit of 3 is refused and 5
     * or more passes.
     */
    fun validateUsageLimit(value : Int):Boolean{
        if(binding.tvUsagePerStudent.text.toString().trim().equals(getString(R.string.no_limit),true)){
            showToast(getString(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student))
            return false
        }else if(value == 0){
            showToast(getString(R.string.coupon_usage_not_be_0))
            return false
        }else if(binding.tvUsagePerStudent.text.toString().toInt() > value){
            showMessage(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student)
            return false
        }else{
            return true
        }
    }
    /**
     * type names the field that was updated: 0 is minimum order value, 1 is overall usage limit
     * and 2 is usage per student, which selects the sheet to dismiss. Success needs a non-null
     * result, after which the details are fetched again so the text views the validators read hold
     * the new values. On failure no sheet is dismissed.
     */
    override fun onUpdateCouponResult(response: CouponUpdateResponse?, type: Int) {
        if(response != null && response?.data != null && response.data?.result!=null){
            when(type){
                0 ->{
                    minOrderValueSheet?.dismiss()
                    showToast(getString(R.string.min_order_value_updated))
                }
                1 ->{
                    overallUsageSheet?.dismiss()
                    showToast(getString(R.string.coupon_usage_limit_updated))
                }
                2 ->{
                    usagePerStudentSheet?.dismiss()
                    showToast(getString(R.string.usage_per_student_updated))
                }
            }
               presenter.fetchCouponDetails(couponCode)
        }else{
            showMessage(R.string.something_went_wrong)
        }
    }

    /**
     * isDelete separates a delete result, judged by the deleted flag, from an activate or
     * deactivate result, judged by a non-null result; a null isDelete is treated as a status
     * change. isActive is the requested new state and picks the toast.
     */
    override fun onCouponStatusChanged(response: CouponUpdateResponse?, isDelete: Boolean?, isActive: Boolean) {
        if(isDelete ?: false){
            if(response != null && response?.data != null && response.data?.deleted!=null){
                if(response.data?.deleted!!){
                    showToast(getString(R.string.coupon_code_deleted))
                    // A confirmed delete closes this screen.
                    finish()

                }else{
                    showMessage(R.string.something_went_wrong)
                }
            }else{
                showMessage(R.string.something_went_wrong)
            }

        }else {
            if (response != null && response?.data != null && response.data?.result != null) {
                if(isActive){
                    showToast(getString(R.string.coupon_activated))
                }else{
                    showToast(getString(R.string.coupon_inactivated))
                }
                presenter.fetchCouponDetails(couponCode)

            } else {
                showMessage(R.string.something_went_wrong)
            }
        }
    }

    /**
     * isActive is the target state. Its word goes into the message and, uppercased, into the
     * confirm button. Only the confirm button calls the presenter; cancel just dismisses.
     */
    fun showActiveConfirmDialog(isActive : Boolean){

        var active = if (isActive){
            getString(R.string.active_small)
        }else{
            getString(R.string.inactive_small)
        }
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_make_coupon_active_inactive) + " " +
                    couponCode + " " +
                    active + "?" )
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog?.dismiss() }
            .setPositiveButton(getString(R.string.make_active_inactive, active.uppercase()))
            { dialog, _ ->
                presenter.changeCouponStatus(couponCode,isActive)
                dialog?.dismiss()
            }.create().apply {
                if(!isShowing){
                    show()
                }
            }
    }

    fun showDeleteConfirmDialog(){
        // Confirming asks the presenter to delete and starts the coupon listing at once. The
        // delete result is handled separately by onCouponStatusChanged.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_delete_coupon, couponCode))
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog?.dismiss()
            }
            .setPositiveButton(R.string.delete) { dialog, _ ->
                presenter.deleteCoupon(couponCode)
                startActivity(Intent(this, CouponListing::class.java))
                dialog?.dismiss()  // Dismiss the dialog after the action
            }.create().apply {
                if(!isShowing){
                    show()
                }
            }
    }

    /**
     * A dialog shown for active coupons; its listener ignores both callbacks and cancelling is
     * turned off.
     */
    fun showCannotDeleteDialog(){
       ConfirmationDialog(this, 1, co.valmera.app.R.drawable.ic_close_cross_red_circle,
        getString(R.string.cannot_delete_coupon), getString(R.string.your_coupon_code_is_active_visible), getString(R.string.okay),
        CouponDetailsDialogListener(),false,"").apply {
           setCancelable(false)
           if(!this.isShowing){
               show()
           }
       }
    }
    /**
     * Listener with empty callbacks, passed to ConfirmationDialog's constructor by
     * showCannotDeleteDialog.
     */
    class CouponDetailsDialogListener : ConfirmationDialog.ConfirmDialogListener {
        override fun onCancel(requestCode: Int) {
        }

        override fun onConfirm(requestCode: Int) {
        }
    }

    /**
     * Locks an input so it takes no focus, clicks or edits; it is used while the Unlimited
     * checkbox is ticked. enableView sets the same four properties back to true.
     */
    fun disableView(view : View){
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }
    fun enableView(view : View){
        view.isEnabled = true
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true
    }

    companion object
}
