/*
 * Lets the user edit one profile section that arrives in the launching intent, validates its
 * fields when Save is tapped, and then saves them directly or goes through confirmation dialogs
 * and OTP bottom sheets first. The section model is shared state: adapter callbacks write edited
 * items back into its sub-section list, and both validation and SaveProfileTask read from that
 * list. For bank sections, edited values are copied into updatedValues and compared with
 * originalBankValues captured in onCreate. Presenter and sheet callbacks such as onEmailVerified,
 * onUpdateSuccess and onSaveSuccess drive the later steps, which end by returning a result to the
 * caller.
 */
package co.valmera.app.ui.common.edituserprofile

import co.valmera.app.utils.analytics.Analytics
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.webkit.URLUtil
import android.widget.Toast
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.editProfile.VerifyEmailResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.edituserprofile.bottomsheets.OtpVerifyBottomSheet
import co.valmera.app.ui.common.edituserprofile.bottomsheets.TermsAndConditionBottomSheet
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppConstants.BankDetailField
import co.valmera.app.utils.AppConstants.FormFieldType
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageUtils
import co.valmera.app.databinding.ActivityEditUserProfileBinding
import co.valmera.app.utils.decorations.SpacingItemDecoration
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.ui.common.utils.dialogs.EmailConfirmDialog
import co.valmera.app.utils.downloader.DownloadError
import co.valmera.app.utils.downloader.DownloadListener
import co.valmera.app.utils.downloader.FileDownloader
import co.valmera.app.ui.common.edituserprofile.EditProfilePresenter
import co.valmera.app.ui.common.edituserprofile.EditProfileView
import co.valmera.app.ui.common.edituserprofile.InfoItemAdapter
import co.valmera.app.ui.common.edituserprofile.InfoItemListener
import co.valmera.app.ui.common.edituserprofile.SaveProfileTask
import co.valmera.app.utils.extensions.isEqualTo
import co.valmera.app.utils.extensions.isFalse
import co.valmera.app.utils.extensions.isNotEmpty
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isZero
import co.valmera.app.utils.extensions.toVisibility
import co.valmera.app.utils.FileUtils as DownloadFileUtils
import co.valmera.app.utils.ErrorLogger
import java.io.File
import java.util.HashMap
import java.util.regex.Pattern
import javax.inject.Inject

/**
 * Acts as the presenter's view and as the adapter's item listener, so the same instance receives
 * both field edits and server outcomes.
 */
class EditUserProfile : BaseActivity(), EditProfileView, InfoItemListener {

    companion object {
        /**
         * Passed to requestAppPermissions from onFileUploadClick when storage access is missing.
         */
        val REQUEST_CODE_STORAGE_PERMISSION = 2345
        val REQUEST_CODE_FILE_PICK = 2346

        /**
         * USER_ID_KEY is read in runSaveTask with -1 as the default; PARAMS_DATA_KEY names both
         * the wrapping Bundle extra and the parcelable inside it, on input and in the returned
         * result.
         */
        val USER_ID_KEY = "USER_ID"
        val PARAMS_DATA_KEY = "PARAMS_DATA"
        val PARAMS_POSITION_KEY = "PARAMS_POSITION"
    }

    private lateinit var binding: ActivityEditUserProfileBinding

    /**
     * Stays null if the intent carries no section; the safe calls below then turn most work into
     * no-ops.
     */
    private var sectionModel: InfoAdapterModel? = null

    @Inject
    lateinit var presenter: EditProfilePresenter<EditProfileView>

    /**
     * Assigned only in setupSectionViews when the sub-section list is non-null, yet later methods
     * call notifyItemChanged on it directly.
     */
    private lateinit var infoItemAdapter: InfoItemAdapter
    /**
     * Five uppercase letters, four digits and one uppercase letter, ten characters in all; for
     * example "ABCDE1234F" matches and "ABCDE12345" does not.
     */
    private val panPattern = Regex("[A-Z]{5}[0-9]{4}[A-Z]")
    /**
     * Holds the email loaded for a Basic Information section; it stays empty otherwise, and the
     * changed-email check in Save requires it to be non-empty.
     */
    private var email: String = ""
    /**
     * Last key reported by onPaymentGatewaySelected; onInfoItemChanged attaches it only to the
     * bank_name item.
     */
    private var paymentGatewayKey: String = ""
    /**
     * Set only when the section is Bank Details and the organisation is not international; it
     * selects the bank path in validation, save and success handling.
     */
    private var isBankUpdate: Boolean = false
    /**
     * Kept so resendOtp can ask the presenter to update the same address again.
     */
    private var newEmail: String? = ""
    /**
     * Prepared in onCreate and handed to the OTP sheet opened by showMobileOtpSheet.
     */
    private var maskedNumber: String? = ""
    /**
     * Field key to edited value, filled by collectEditableValues on bank updates; the same map is
     * passed to OtpVerifyBottomSheet in onOtpVerifiedForEmail and read for new_email_id in
     * confirmBankDetails.
     */
    private val updatedValues = HashMap<String, String>()
    /**
     * Snapshot of the bank fields taken when the screen opens, used by isBankDetailsChanged as the
     * baseline.
     */
    private val originalBankValues = HashMap<String, String>()

    /**
     * Builds the screen from the intent's section, injects the presenter and, for
     * non-international organisations, records the starting email or bank values and the mobile
     * number to show.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // The section is read from a Bundle extra that holds the parcelable under the same key.
        sectionModel = intent.getBundleExtra(PARAMS_DATA_KEY)?.getParcelable(PARAMS_DATA_KEY)
        binding.sectionNameText.text = String.format(
            getString(R.string.edit_section_name),
            sectionModel?.getSectionNameToShow()
        )

        // Injection has to run before the presenter is first used a few lines below; reading the
        // lateinit presenter earlier would throw.
        registerListeners()
        binding.recyclerView.addItemDecoration(
            SpacingItemDecoration(resources.getDimension(R.dimen.ayp_16dp).toInt(), 1)
        )
        setupSectionViews()

        // International organisations leave here, so isBankUpdate stays false, email stays empty
        // and maskedNumber keeps its empty default.
        if (presenter.getOrganizationDetails()?.getIsInternational().isTrue()) return

        val sectionName = sectionModel?.getSectionName()
        when {
            // Section names are compared to these literals ignoring case.
            sectionName.equals("Basic Information", true) -> {
                sectionModel?.getSubSections()?.forEach { field ->
                    if (field.getKey().equals(AppConstants.BankDetailField.EMAIL.getValue(), ignoreCase = true)
                        && field.getValue().isNotEmpty()
                    ) {
                        email = field.getValue()
                    }
                }
            }
            sectionName.equals("Bank Details", true) -> {
                isBankUpdate = true
                sectionModel?.getSubSections()?.forEach { field ->
                    if (field.getKey().isNotEmpty()) {
                        // Fields with an empty key are skipped, and a missing value is stored as
                        // an empty string.
                        originalBankValues[field.getKey() ?: ""] = field.getValue() ?: ""
                    }
                }
            }
        }

        // A 12-character number loses its first three characters, so 12 characters become 9;
        // numbers of any other length are kept unchanged, and an exception yields an empty string.
        maskedNumber = try {
            if (presenter.getMobileNumber()?.length.isEqualTo(12)) {
                presenter.getMobileNumber()?.removeRange(0, 3)
            } else presenter.getMobileNumber()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }

    /**
     * Uses a single-option menu whose only item is retitled Save.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu.findItem(R.id.option_1).title = getString(R.string.save)
        return true
    }

    /**
     * Home closes the screen without setting a result; the Save item runs the validation chain
     * below, which stops at the first failing field.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        if (item.itemId == R.id.option_1) {
            if (isBankUpdate) {
                // Must precede validation, because the beneficiary, IFSC and account number checks
                // read updatedValues rather than the field values.
                collectEditableValues()
            }
            // Only editable fields are validated, in list order.
            val actualList = sectionModel?.getSubSections()
                ?.filter { it.isValueEditable().isTrue() }

            for (field in actualList.orEmpty()) {
                // An empty reason_of_change field takes the text held by the adapter before the
                // emptiness check, so a typed reason satisfies a mandatory rule.
                if (field.getKey().equals("reason_of_change", ignoreCase = true)
                    && field.getValue().isNullOrEmpty()
                )
                    field.setValue(infoItemAdapter.getReasonOfChange())

                // A value that is empty after trimming blocks Save only when the field is
                // mandatory; an empty optional field skips every type check.
                if (TextUtils.isEmpty(field.getValue()?.trim())) {
                    if (field.isMandatory().isTrue()) {
                        showMessage(
                            String.format(
                                getString(R.string.sub_section_name_mandatory),
                                field.getSubSectionName()
                            )

                        )
                        return true
                    }
                } else {
                    when (field.getType()) {
                        FormFieldType.EMAIL.getValue() -> {
                            if (!ViewUtils.isValidEmail(field.getValue())) {
                                showMessage(
                                    String.format(
                                        getString(R.string.sub_section_name_should_valid_email),
                                        field.getSubSectionName()
                                    )

                                )
                                return true
                            }
                        }

                        FormFieldType.TEXT.getValue() -> {
                            // An Aadhar value must be all digits and exactly 12 long, so
                            // "12345678901" (11 digits) fails on length.
                            if (field.getKey().equals(BankDetailField.AADHAR_NUMBER.getValue(), true)) {
                                if (TextUtils.isDigitsOnly(field.getValue()).not()) {
                                    showMessage(
                                        String.format(
                                            getString(R.string.sub_section_name_should_contain_digit),
                                            field.getSubSectionName()
                                        )
                                    )
                                    return true
                                }
                                if (field.getValue()?.length != 12) {
                                    showMessage(
                                        String.format(
                                            getString(R.string.sub_section_name_should_valid_length),
                                            field.getSubSectionName()
                                        )
                                    )
                                    return true
                                }
                            }
                            // A PAN value must be 10 characters and match panPattern.
                            if (field.getKey().equals(BankDetailField.PAN_NUMBER.getValue(), true) &&
                                (field.getValue()?.length != 10 ||
                                        !panPattern.matches(field.getValue().toString()))) {
                                showMessage(
                                    String.format(
                                        getString(R.string.sub_section_name_should_valid),
                                        field.getSubSectionName()
                                    )
                                )
                                return true
                            }
                            // A changed email needs OTP verification first
                            if (presenter.getOrganizationDetails()?.getIsInternational().isZero()
                                && field.getKey().equals("email", ignoreCase = true)
                                && email.isNotEmpty()
                                && !email.equals(field.getValue(), ignoreCase = true)
                            ) {
                                // An invalid new address shows an error with the address itself; a
                                // valid one opens the mobile OTP sheet. Either way Save stops
                                // here, and later steps continue through the sheet and presenter
                                // callbacks.
                                if (!ViewUtils.isValidEmail(field.getValue())) {
                                    showMessage(
                                        String.format(
                                            getString(R.string.sub_section_name_should_valid_email),
                                            field.getValue()
                                        )
                                    )
                                } else showMobileOtpSheet(field.getValue())
                                return true
                            }


                            // The regular expression comes from the field, but the text tested is
                            // the updatedValues entry; a missing entry becomes the text "null"
                            // through toString.
                            if (presenter.getOrganizationDetails()?.getIsInternational().isZero()
                                && field.getKey().equals("beneficiary_name", true)
                                && field.getRegularExpression().isNotEmpty()
                            ) {
                                // Pattern.matcher(...).matches() requires the whole string to
                                // match, not just a part of it.
                                val pattern = Pattern.compile(field.getRegularExpression().orEmpty())
                                val beneficiaryNameText = updatedValues["beneficiary_name"].toString()
                                if (pattern.matcher(beneficiaryNameText).matches().not()) {
                                    showMessage(
                                        getString(
                                            R.string.invalid_text,
                                            field.getSubSectionName()
                                        )
                                    )
                                    return true
                                }
                            }


                            // Same rule as the beneficiary check, applied to the ifsc_Code entry.
                            if (presenter.getOrganizationDetails()?.getIsInternational().isZero()
                                && field.getKey().equals("ifsc_Code", true)
                                && field.getRegularExpression().isNotEmpty()
                            ) {
                                val pattern = Pattern.compile(field.getRegularExpression().orEmpty())
                                val ifscCodeText = updatedValues["ifsc_Code"].toString()
                                if (pattern.matcher(ifscCodeText).matches().not()) {
                                    showMessage(
                                        getString(
                                            R.string.invalid_text,
                                            field.getSubSectionName()
                                        )
                                    )
                                    return true
                                }
                            }

                        }

                        // Number fields are only checked for account_number, again against the
                        // updatedValues entry and the field's own expression.
                        FormFieldType.NUMBER.getValue() -> {
                            if (presenter.getOrganizationDetails()?.getIsInternational().isZero() &&
                                field.getKey().equals("account_number", true) &&
                                field.getRegularExpression().isNotEmpty()
                            ) {
                                val pattern = Pattern.compile(field.getRegularExpression().orEmpty())
                                val accountNumberText = updatedValues["account_number"].toString()
                                if (pattern.matcher(accountNumberText).matches().not()) {
                                    showMessage(
                                        getString(
                                            R.string.invalid_text,
                                            field.getSubSectionName()
                                        )
                                    )
                                    return true
                                }

                            }
                        }

                        FormFieldType.PERCENT.getValue() -> {
                            // Percentage fields rely on DateUtils2.isValidPercentage for their
                            // format.
                            if (!DateUtils2.isValidPercentage(field.getValue())) {
                                showMessage(
                                    String.format(
                                        getString(R.string.sub_section_name_should_percentage),
                                        field.getSubSectionName()
                                    )
                                )
                                return true
                            }
                        }

                        FormFieldType.MOBILE.getValue() -> {
                            if (field.getValue().toString().trim().isEmpty()) {
                                showMessage(
                                    String.format(
                                        getString(R.string.sub_section_name_should_valid_mobile),
                                        field.getSubSectionName()
                                    )
                                )
                                return true
                            }
                        }

                        FormFieldType.URL_LINK.getValue() -> {
                            // URLUtil.isValidUrl accepts only values that start with a known
                            // scheme prefix, so a bare domain fails.
                            if (!URLUtil.isValidUrl(field.getValue().toString().trim())) {
                                showMessage(
                                    getString(
                                        R.string.please_check_your_links_are_correct,
                                        field.getSubSectionName()
                                    )

                                )
                                return true
                            }
                        }
                    }
                }
            }
            // Reached only when every editable field passed; the bank path or a direct save
            // follows.
            proceedAfterValidation()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Records an adapter edit in the shared section list so that validation and saving see it;
     * only an item whose key equals bank_name (case-sensitive) carries the selected gateway key,
     * and all other items have it cleared.
     */
    override fun onInfoItemChanged(position: Int, item: InfoItemModel, isClearAdapter: Boolean) {
        if (paymentGatewayKey.isNotEmpty()
            && item.getKey().equals("bank_name")
        )
            item.setPaymentMethodKey(paymentGatewayKey)
        else item.setPaymentMethodKey("")

        sectionModel?.getSubSections()?.set(position, item)

        // The row is redrawn only on request, which avoids rebinding a row while its view is still
        // being edited.
        if (isClearAdapter)
            infoItemAdapter.notifyItemChanged(position)
    }

    override fun onPaymentGatewaySelected(selectedPaymentGatewayKey: String) {
        paymentGatewayKey = selectedPaymentGatewayKey
    }

    /**
     * When the server says the email already exists, its message is shown and the flow ends.
     * Otherwise a bank update goes to the update dialog only if a bank field differs from its
     * starting value, and a basic update asks the user to confirm the new address.
     */
    override fun onEmailVerified(email: String?, response: VerifyEmailResponseModel) {
        val exists = response.data?.exists
        if (exists.isTrue()) {
            showMessage(response.message)
            return
        } else {
            if (isBankUpdate) {
                if (isBankDetailsChanged()) {
                    showBankUpdateDialog()
                } else showMessage(getString(R.string.invalid_account_details))
            } else showEmailChangeDialog(email)
        }
    }

    /**
     * Opens a second OTP sheet for the address held under new_email_id and hands it the collected
     * updatedValues.
     */
    override fun onOtpVerifiedForEmail() {
        OtpVerifyBottomSheet(vmFactory, updatedValues["new_email_id"], this, getUpdateType(), null, updatedValues)
            .show(
                supportFragmentManager,
                "OtpVerifyBottomSheet"
            )
    }

    /**
     * Shows the optional description banner with colours from the section, falling back to
     * defaults, and binds the sub-section list to the adapter.
     */
    private fun setupSectionViews() {
        // The banner is visible only when the section has a description emblem.
        binding.descriptionText.visibility = (sectionModel?.getDescriptionEmblem() != null).toVisibility()
        sectionModel?.let { section ->
            section.getDescriptionEmblem()?.let {
                binding.descriptionText.text = it.getText()
                ImageUtils.setTextColor(binding.descriptionText, it.getTextColor(), ImageUtils.getColor(this, R.color.gray66))
                val backgroundDrawable = ErrorLogger.getDrawable(R.drawable.rounded_corner_warning_bg, this)
                ImageUtils.tintBackground(
                    backgroundDrawable,
                    binding.descriptionText, it.getBackgroundColor(),
                    ImageUtils.getColor(this, R.color.color_warning_message_bg)
                )
            }
        }
        sectionModel?.getSubSections()?.let { subList ->
            infoItemAdapter = InfoItemAdapter(subList, this, this)
            binding.recyclerView.adapter = infoItemAdapter
            // Caching as many views as there are rows keeps every row's view, so off-screen inputs
            // are not rebound.
            binding.recyclerView.setItemViewCacheSize(subList.size)
        }
    }

    /**
     * Opens or downloads the attached file once storage permission is held; otherwise it requests
     * the permissions the presenter lists for that need.
     */
    override fun onFileUploadClick(item: InfoItemModel) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openOrDownloadFile(item)
        } else {
            requestAppPermissions(
                REQUEST_CODE_STORAGE_PERMISSION,
                *presenter.getPermissionsFor(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    /**
     * Empties the value at that position, marks it as not uploaded and redraws the row.
     */
    override fun clearFileItem(position: Int) {
        val infoItemModel = sectionModel?.getSubSections()?.get(position)
        infoItemModel?.let {
            infoItemModel.setValue("")
            infoItemModel.setUploadFile(false)
            sectionModel?.getSubSections()?.set(position, it)
            infoItemAdapter.notifyItemChanged(position)
        }
    }

    /**
     * Puts the edited section back into the launching intent under PARAMS_DATA_KEY and returns it
     * as an OK result.
     */
    override fun onSaveSuccess(baseResponseModel: BaseResponseModel) {
        val providerInfoAdapterModel = Bundle()
        providerInfoAdapterModel.putParcelable(PARAMS_DATA_KEY, sectionModel)
        intent.putExtra(PARAMS_DATA_KEY, providerInfoAdapterModel)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Toasts a message that depends on the flow; a bank update logs the save event and finishes
     * with OK, while an email-only update goes on to save the section.
     */
    override fun onUpdateSuccess() {
        Toast.makeText(
            this,
            if (isBankUpdate) getString(R.string.bank_and_email_success)
            else getString(R.string.email_address_updated_successfully),
            Toast.LENGTH_SHORT
        ).show()
        if (isBankUpdate) {
            Analytics.trackEvent("bank_details_save_click", HashMap(), this)
            setResult(RESULT_OK, intent)
            finish()
        } else proceedAfterValidation()
    }

    /**
     * Re-sends the request for the address stored by showMobileOtpSheet.
     */
    override fun resendOtp() {
        presenter.updateEmail(newEmail)
    }

    /**
     * Injects dependencies, then attaches this activity as the presenter's view.
     */
    private fun registerListeners() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * The request code is used as the index of the sub-section that asked for a file; selected
     * photos are read first, then documents, and only the first URI is used.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && resultCode == RESULT_OK) {
            var filePaths = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
            if (filePaths == null) filePaths = data.getParcelableArrayListExtra("SELECTED_DOCS")

            val infoItemModel = sectionModel?.getSubSections()?.get(requestCode)
            if (!filePaths.isNullOrEmpty() && infoItemModel != null) {
                infoItemModel.setValue(FileUtils.getPathFromUri(this, filePaths.first().toString()))
                infoItemModel.setUploadFile(true)
                // The path is stored, the item is flagged for upload and written back, so
                // runSaveTask picks it up.
                sectionModel?.getSubSections()!!.set(requestCode, infoItemModel)
                infoItemAdapter.notifyItemChanged(requestCode)
                showSuccessMessage(getString(R.string.file_selected_successfully))
            }
        }
    }

    /**
     * Sent to the OTP sheets: bank_update for bank sections, basic_update for all others.
     */
    private fun getUpdateType(): String {
        return if (isBankUpdate)
            "bank_update"
        else "basic_update"
    }

    /**
     * Stores the new address for resendOtp and opens the OTP sheet with the masked mobile number
     * and no email; without a mobile number the user is asked to enter one.
     */
    private fun showMobileOtpSheet(email: String?) {
        newEmail = email
        if (presenter.getMobileNumber().isNotEmpty()) {
            val bottomSheet = OtpVerifyBottomSheet(
                vmFactory,
                null,
                this,
                getUpdateType(),
                maskedNumber
            )
            bottomSheet.show(
                supportFragmentManager,
                "OtpVerifyBottomSheet"
            )
        } else showMessage(getString(R.string.enter_your_mobile_number))
    }

    /**
     * True when any of the three bank fields differs from its starting value ignoring case; for
     * example an original IFSC of "abcd0001234" against an edited "ABCD0001234" counts as
     * unchanged.
     */
    private fun isBankDetailsChanged(): Boolean = originalBankValues["beneficiary_name"]?.equals(updatedValues["beneficiary_name"], true).isFalse() ||
            originalBankValues["ifsc_Code"]?.equals(updatedValues["ifsc_Code"], true).isFalse() ||
            originalBankValues["account_number"]?.equals(updatedValues["account_number"], true).isFalse()

    /**
     * For domestic bank updates carrying a new_email_id, the address is checked for format and
     * against the current email before the presenter updates it; otherwise the user must confirm
     * the bank details before the save runs.
     */
    private fun confirmBankDetails() {
        if (presenter.getOrganizationDetails()?.getIsInternational().isZero() && updatedValues.containsKey("new_email_id")) {
            if (!ViewUtils.isValidEmail(updatedValues["new_email_id"])) {
                showMessage(
                    getString(
                        R.string.sub_section_name_should_valid_email,
                        updatedValues["new_email_id"]
                    )
                )
                return
            }
            if (presenter.getCurrentEmail().equals(updatedValues["new_email_id"]?.trim(), true)) {
                showMessage(getString(R.string.email_id_already_registered))
                return
            }
            presenter.updateEmail(updatedValues["new_email_id"])
        } else {
            val bankItem = object : ConfirmationDialog.ConfirmDialogListener {
                override fun onCancel(requestCode: Int) {
                }

                // The save starts only after the user confirms, with the loading indicator shown
                // first.
                override fun onConfirm(requestCode: Int) {
                    showLoading()
                    Analytics.trackEvent("bank_details_save_click", HashMap(), this@EditUserProfile)
                    runSaveTask()
                }

            }
            val dialog = ConfirmationDialog(
                this,
                3,
                R.drawable.ic_error_new,
                getString(R.string.confirm_bank_account_details),
                getString(R.string.please_cross_check_bank_account_details_added),
                getString(R.string.confirm_caps),
                bankItem,
                true, getString(R.string.cancel_caps), true
            )
            dialog.show()
        }
    }

    private fun openOrDownloadFile(item: InfoItemModel) {
        if (item.getValue().isNullOrEmpty()) return
        val activity = this

        val localFile = File(item.getValue().toString())
        if (localFile.exists()) {
            FileUtils.openFile(activity, localFile)
            return
        }

        val downloadDirectory = DownloadFileUtils.getDownloadDir(activity)
        val fileUrl = item.getValue().toString()
        val fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1)
        val fileToOpen = DownloadFileUtils.getFile(activity, fileName)
        // A file that is already downloaded opens directly; a missing one is fetched first and
        // opened when the download completes, and a failed download shows a toast.
        if (fileToOpen != null && !fileToOpen.exists()) {
            showLoading()
            if (downloadDirectory != null) {
                FileDownloader.create(fileUrl, downloadDirectory, fileName).build()
                    .enqueue(object : DownloadListener {
                        override fun onDownloadComplete() {
                            hideProgress()
                            val downloadedFile = DownloadFileUtils.getFile(activity, fileName)
                            if (downloadedFile != null) {
                                FileUtils.openFile(activity, downloadedFile)
                            }
                        }

                        override fun onError(error: DownloadError) {
                            hideProgress()
                            Toast.makeText(activity, getString(R.string.error_while_downloading_file), Toast.LENGTH_SHORT).show()
                        }

                    })
            }
        } else fileToOpen?.let { FileUtils.openFile(activity, it) }
    }

    /**
     * Asks the user to confirm the bank update; confirming opens the terms and conditions sheet,
     * and the dialog cannot be dismissed by tapping outside it.
     */
    private fun showBankUpdateDialog() {
        val bankUpdateItem = object : ConfirmationDialog.ConfirmDialogListener {
            override fun onCancel(requestCode: Int) {
            }

            override fun onConfirm(requestCode: Int) {
                TermsAndConditionBottomSheet(vmFactory, this@EditUserProfile).show(
                    supportFragmentManager,
                    "TermsConditionBottomSheet"
                )
            }
        }
        val dialog = ConfirmationDialog(
            this,
            1,
            R.drawable.icon_verified_user,
            "",
            getString(R.string.update_bank_details_msg),
            getString(R.string.yes_update),
            bankUpdateItem,
            true, getString(R.string.no_cancel)
        )
        dialog.setCancelable(false)
        if (dialog.isShowing.not()) dialog.show()
    }

    /**
     * Shows the new address in a confirmation dialog; confirming opens the OTP sheet for that
     * address, and the dialog cannot be dismissed by tapping outside it.
     */
    private fun showEmailChangeDialog(email: String?) {
        val emailChangeDialog = object : EmailConfirmDialog.ConfirmDialogListener {
            override fun onNegativeClick(requestCode: Int) {
            }

            override fun onPositiveClick(requestCode: Int) {
                OtpVerifyBottomSheet(vmFactory, email, this@EditUserProfile, getUpdateType()).show(
                    supportFragmentManager,
                    "OtpVerifyBottomSheet"
                )
            }
        }
        val dialog = EmailConfirmDialog(
            this,
            1,
            R.drawable.icon_verified_user,
            getString(R.string.update_email_address),
            getString(R.string.change_email_address, email),
            getString(R.string.yes_update),
            emailChangeDialog,
            true, getString(R.string.no_cancel), true, getString(R.string.email_will_be_used_across_all_account_info_msg)
        )
        dialog.setCancelable(false)
        if (dialog.isShowing.not()) dialog.show()
    }

    /**
     * Bank updates still need the email step or a confirmation dialog; other sections show loading
     * and save at once.
     */
    private fun proceedAfterValidation() {
        if (isBankUpdate) confirmBankDetails()
        else {
            showLoading()
            runSaveTask()
        }
    }

    /**
     * Copies each editable field into updatedValues by key; fields without a key are skipped and a
     * missing value becomes an empty string.
     */
    private fun collectEditableValues() {
        sectionModel?.getSubSections()?.filter {
            it.isValueEditable().isTrue()
        }?.forEach { field ->
            field.getKey()?.let { key ->
                updatedValues[key] = field.getValue() ?: ""
            }
        }
    }

    /**
     * Saves the shared sub-section list through the presenter for the user id from the intent, or
     * -1 if none was given; nothing runs when the section has no list.
     */
    private fun runSaveTask() {
        val task = sectionModel?.getSubSections()?.let {
            SaveProfileTask(
                it,
                presenter, intent.getIntExtra(USER_ID_KEY, -1)
            )
        }
        task?.execute()
    }

}
