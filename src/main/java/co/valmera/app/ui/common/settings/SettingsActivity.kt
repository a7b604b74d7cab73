/*
 * Drives the settings screen. onCreate injects the presenter, then either starts a logout (when
 * the intent carries "PARAM_LOG_OUT") or asks the presenter to load settings; the presenter's
 * onDataLoaded callback then builds the toolbar, terms text, sign-out dialog, switches and rows.
 * Switch changes are written straight back through the presenter or its data manager, and the
 * presenter pushes stored values back in through the refresh methods. The APK update flow runs
 * from a storage permission check, through the unknown-sources dialog, to
 * ApkUpdateUtils.startApkDownload. If the user leaves for the unknown-sources screen, the download
 * restarts through the activity result launcher. Logout ends in onLogoutComplete, which resets the
 * application session.
 */
package co.valmera.app.ui.common.settings

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MenuItem
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts

import co.valmera.app.ValmeraApplication
import co.valmera.app.ValmeraBuildInfo
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.databinding.ActivitySettingsBinding
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.customgrading.CustomGradingActivity
import co.valmera.app.ui.common.drawer.DrawerBaseActivity
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.tutor.deleteuser.DeleteUserActivity
import co.valmera.app.ui.updateApk.ApkUpdateBottomSheetFragment

import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog as ConfirmDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener as MessageDialogListener

import javax.inject.Inject




import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.SingleClickListener
import co.valmera.app.utils.PermissionUseCase

import co.valmera.app.ui.updateApk.ApkUpdateSheetListener as ApkUpdateListener
import co.valmera.app.ui.updateApk.ApkUpdateUtils
import co.valmera.app.config.EnvironmentConfig
import co.valmera.app.utils.ViewUtils.isTrue
import co.valmera.app.utils.ViewUtils.isNotEmpty
import co.valmera.app.utils.ViewUtils.toVisibility
import co.valmera.app.utils.DeeplinkNavigator as DeeplinkHelper
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.utils.AppConstants

/**
 * Serves as the presenter's view and as the update listener, and is passed as `this` to
 * ApkUpdateUtils both as the activity and as the listener.
 */
class SettingsActivity : BaseActivity(), SettingsView, ApkUpdateListener {

    /**
     * Assigned in onCreate before any other member reads it.
     */
    private lateinit var binding: ActivitySettingsBinding

    /**
     * Filled by initPresenter; every presenter call in this class depends on that injection having
     * run first.
     */
    @Inject
    lateinit var presenter: SettingsPresenter<SettingsView>

    /**
     * Set only in setupSignOutDialog, which runs from setupViews after onDataLoaded. Until then,
     * reading it throws, and showSignOutDialog catches that.
     */
    private lateinit var signOutDialog: CommonMessageDialog

    /**
     * Holds the sheet created by showApkUpdate so later download calls can report into it; stays
     * null if no sheet has been shown.
     */
    private var apkUpdateFragment: ApkUpdateBottomSheetFragment? = null

    // Resumes the APK install once the user comes back from the unknown-sources settings screen
    private val intentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK restarts the download. The version and URL come from the data manager,
        // not from the details given to showApkInstallDialog.
        if (it.resultCode == Activity.RESULT_OK) {
            ApkUpdateUtils.startApkDownload(
                presenter.getDataManager().getLatestApkVersion(), presenter.getDataManager().getApkUrl(),
                apkUpdateFragment, this, this
            )
        }
    }

    /**
     * Presenter callback after loadSettings, so every switch in setupViews reads values that have
     * already been loaded.
     */
    override fun onDataLoaded() {
        setupViews()
    }

    /**
     * Uses the presenter's latest organization details and does nothing when they are null.
     */
    override fun onStoragePermissionGranted() {
        presenter.getLatestOrganizationDetails()?.run {
            checkStoragePermissionAndInstall(this)
        }
    }

    /**
     * Once setupViews has attached the listeners, setting isChecked to a different value fires the
     * listener, which writes that value back through the presenter.
     */
    override fun refreshPrimarySwitch() {
        binding.primarySwitch.isChecked = presenter.isPrimaryEnabled()
    }

    override fun refreshSecondarySwitch() {
        // The secondary setting is tri-state and only YES shows as checked. INVALID also hides the
        // switch in setupViews.
        binding.secondarySwitch.isChecked = presenter.getSecondaryState() == AppConstants.TriState.YES.value
    }

    override fun refreshPictureInPictureSwitch() {
        binding.pictureInPictureSwitch.isChecked = presenter.isPictureInPictureEnabled()
    }

    /**
     * Restores the label that the update button's click handler changed to "checking".
     */
    override fun showUpdateButton() {
        binding.updateButton.text = getString(R.string.update)
    }

    companion object

    /**
     * The version code comes from the data manager when called from the update button.
     */
    fun showApkUpdate(versionCode: Int) {
        apkUpdateFragment = ApkUpdateUtils.createUpdateSheet(versionCode, this, this, false)
        apkUpdateFragment?.showSheet(DrawerBaseActivity::class.java.name, this)
    }

    /**
     * Builds a confirm dialog whose confirm action opens the system settings for one notification
     * channel. Its only trigger is notificationSettingsLayout, which setupViews shows only on API
     * 26 and above, where channels exist.
     */
    fun showNotificationSettings() {
        val title = getString(R.string.notification_settings)
        val subTitle = getString(R.string.you_can_change_sound_and_vibration_settings)
        val actionText = getString(R.string.goto_settings_caps)

        val dialog = ConfirmDialog(
            this, 3, R.drawable.ic_notification_popup, title,
            subTitle, actionText, object : ConfirmDialog.ConfirmDialogListener {
                override fun onConfirm(neutralButton: Int) {
                    // The channel settings action needs both the app package and the channel id,
                    // otherwise the system cannot tell which channel to open.
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "co.valmera.origin.notifications_default")
                    startActivity(intent)
                }

                // Cancelling starts nothing.
                override fun onCancel(secondaryButton: Int) {
                }
            }, false, "", true
        )
        dialog.show()
    }

    /**
     * With write storage access already held, goes straight to the install dialog. Otherwise it
     * requests the permission with code 1028, and the answer comes back through
     * onPermissionResult.
     */
    fun checkStoragePermissionAndInstall(details: OrganizationDetails) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            showApkInstallDialog(details)
        else
            requestPermission(
                PermissionUseCase.StoragePermission(1028, presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            )
    }

    /**
     * Acts only for tutor owners. Those who can manage users open DeleteUserActivity; the rest are
     * sent to the help-and-support deeplink. Everyone else gets no action.
     */
    fun deleteUser() {
        if (presenter.isTutor() && presenter.isOwner()) {
            if (presenter.canManageUsers()) {
                startActivity(Intent(this, DeleteUserActivity::class.java))
            } else {
                openHelpAndSupport()
            }
        }
    }

    /**
     * Does nothing if the details, helpAndSupport or deeplink is null.
     */
    fun openHelpAndSupport() {
        presenter.getOrganizationDetails()?.helpAndSupport?.deeplink?.run {
            DeeplinkHelper.openDeeplink(this@SettingsActivity, this, presenter.getUserType())
        }
    }

    fun openPlayStoreLink() {
        // The store URI is the link header resource followed by this app's package name.
        val uri = Uri.parse(getString(R.string.app_link_header) + packageName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Starting an intent that no app can handle would throw, so it is only started when
        // something resolves it.
        if (intent.resolveActivity(packageManager) != null)
            startActivity(intent)
    }

    fun openCustomGrading() {
        val intent = Intent(this, CustomGradingActivity::class.java)
        startActivity(intent)
    }

    fun shareApp() {
        // The shared text is the app name, the colon resource, then the same store link used by
        // openPlayStoreLink.
        val intent = Intent(Intent.ACTION_SEND)
            .putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.app_name) + getString(R.string.app_colon) +
                        getString(R.string.app_link_header) + packageName
            )
            .setType("text/plain")

        if (intent.resolveActivity(packageManager) != null)
            startActivity(intent)
    }

    /**
     * If show throws, for example because the dialog is not built yet, the user is logged out
     * directly without confirming.
     */
    fun showSignOutDialog() {
        try {
            signOutDialog.show(supportFragmentManager, CommonMessageDialog.TAG)
        } catch (ex: java.lang.Exception) {
            presenter.logout()
            ex.printStackTrace()
        }
    }

    /**
     * Uses the organization's privacy URL when it is set and otherwise the fallback URL. Missing
     * organization details also lead to the fallback.
     */
    fun openPrivacyPolicy() {
        presenter.getOrganizationDetails()?.run {
            val url = if (privacyPolicyUrl != null) privacyPolicyUrl ?: "" else {
                "https://privacy.example"
            }
            ErrorLogger.openUrl(this@SettingsActivity, url)
        }?: run {
            ErrorLogger.openUrl(this@SettingsActivity, "https://privacy.example")
        }
    }

    /**
     * Reads the terms resource, which carries <annotation> markup. Each annotation whose key is
     * "click" becomes an underlined accent-colored link covering the same character range, and
     * every such link opens the same terms URL. If the resource has no markup, getText does not
     * return a SpannedString, the cast throws, the exception is caught and termsText keeps its
     * layout text.
     */
    fun setupTermsText() {
        try {
            val textWithAnnotation = getText(R.string.settings_tnc) as SpannedString
            // SpannedString cannot take new spans, so they are added to a copy. The copy's text is
            // identical, so start and end offsets read from the original line up with it.
            val textWithSpan = SpannableStringBuilder(textWithAnnotation)
            val annotations = textWithAnnotation.getSpans(
                0, textWithAnnotation.length, Annotation::class.java
            )

            val ANNOTATION_TYPE_ACTION = "click"
            if (annotations != null && annotations.isNotEmpty()) {
                for (annotation in annotations) {
                    if (annotation.key == ANNOTATION_TYPE_ACTION) { //clickable
                        textWithSpan.setSpan(object : ClickableSpan() {
                            override fun onClick(p0: View) {
                                ErrorLogger.openUrl(this@SettingsActivity, "https://terms.example/termsOfUse.html")
                            }
                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = resources.getColor(R.color.colorAccent)
                            }
                        }, textWithAnnotation.getSpanStart(annotation),
                            textWithAnnotation.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
            binding.termsText.text = textWithSpan
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod. The
            // transparent highlight hides the tap flash.
            binding.termsText.movementMethod = LinkMovementMethod.getInstance()
            binding.termsText.highlightColor = Color.TRANSPARENT
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * When ApkUpdateUtils reports that unknown apps can already be installed, downloads
     * immediately with the given details' version and URL. Otherwise it shows a dialog that opens
     * the per-app unknown-sources screen on API 26 and above, or the security settings below that.
     * The result of that screen is handled by intentLauncher.
     */
    fun showApkInstallDialog(details: OrganizationDetails) {
        val dialog = AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(getString(R.string.enable_install_unknown_sources))
            .setPositiveButton(getString(R.string.settings_caps)) { _, _ ->
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:$packageName"))
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                intentLauncher.launch(intent)
            }.create()

        dialog.setOnCancelListener { dialog.dismiss() }

        // The dialog is created in every case but only shown when install permission is missing.
        if (!ApkUpdateUtils.canInstallUnknownApps()) dialog.show() else ApkUpdateUtils.startApkDownload(
            details.latestApkVersion, details.apkURL, apkUpdateFragment, this,
            this
        )
    }

    /**
     * onCreate calls this right after setContentView, so the injected presenter exists before
     * logout or loadSettings runs.
     */
    fun initPresenter() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupSignOutDialog() {
        val negativeText = getString(R.string.cancel)
        val positiveText = getString(R.string.sign_out)
        // The title joins the sign-out prefix, the app name and " ?".
        val title = getString(R.string.sign_out_from) + getString(R.string.app_name) + " ?"
        signOutDialog = CommonMessageDialog.newInstance(negativeText, positiveText, title, null)
        signOutDialog.setListener(object : MessageDialogListener {
            // Confirming shows a toast, records the analytics event, asks the presenter to log out
            // and then dismisses the dialog.
            override fun onConfirm() {
                showToast(getString(R.string.signing_out))
                Analytics.trackEvent("user_signout", hashMapOf(), this@SettingsActivity)
                presenter.logout()
                signOutDialog.dismiss()
            }

            override fun onCancel() {
                signOutDialog.dismiss()
            }
        })
    }

    /**
     * Resets the app-wide session before clearing the presenter's logout-in-progress flag.
     */
    override fun onLogoutComplete() {
        (application as ValmeraApplication).getAppSession().reset()
        presenter.setLogoutInProgress(false)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.settings)
        // The up arrow this enables is handled as android.R.id.home in onOptionsItemSelected.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        setupToolbar()
        setupTermsText()
        setupSignOutDialog()

        // Initial states are set before the listeners are attached, so loading the screen does not
        // write values back through the presenter.
        binding.primarySwitch.isChecked = presenter.isPrimaryEnabled()
        binding.pictureInPictureSwitch.isChecked = presenter.isPictureInPictureEnabled()
        binding.secondarySwitch.isChecked = presenter.getSecondaryState() == AppConstants.TriState.YES.value
        binding.pipModeSwitch.isChecked = presenter.isPipModeEnabled()

        binding.customGradingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigate_next_black, 0)

        binding.primarySwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setPrimaryEnabled(isChecked)
        }

        binding.pictureInPictureSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setPictureInPictureEnabled(isChecked)
        }

        binding.secondarySwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setSecondaryEnabled(isChecked)
        }

        binding.pipModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setPipModeEnabled(isChecked)
        }

        binding.versionNameText.text = String.format(getString(R.string.version_name), "1.4.89.4")

        // INVALID hides the secondary switch; YES and NO both show it.
        if (presenter.getSecondaryState() == AppConstants.TriState.INVALID.value) {
            binding.secondarySwitch.visibility = View.GONE
        } else {
            binding.secondarySwitch.visibility = View.VISIBLE
        }

        // Custom grading is offered only to tutor owners whose grading state is NO.
        if (presenter.isTutor() && presenter.isOwner() && presenter.getCustomGradingState() == AppConstants.TriState.NO.value) {
            binding.customGradingText.visibility = View.VISIBLE
        } else {
            binding.customGradingText.visibility = View.GONE
        }

        // The picture-in-picture mode switch needs API 26 and the picture-in-picture system
        // feature; missing either hides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                binding.pipModeSwitch.visibility = View.VISIBLE
            } else binding.pipModeSwitch.visibility = View.GONE
        } else {
            binding.pipModeSwitch.visibility = View.GONE
        }

        // From API 26 sound and vibration are set per channel through the system, so only the
        // settings row is shown. Older versions get in-app switches that are stored through the
        // presenter, again seeded before their listeners are attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.notificationSettingsLayout.visibility = View.VISIBLE
            binding.notificationSoundSwitch.visibility = View.GONE
            binding.notificationVibrationSwitch.visibility = View.GONE
        } else {
            binding.notificationSettingsLayout.visibility = View.GONE
            binding.notificationSoundSwitch.visibility = View.VISIBLE
            binding.notificationVibrationSwitch.visibility = View.VISIBLE
            binding.notificationSoundSwitch.isChecked = presenter.isNotificationSoundEnabled()
            binding.notificationVibrationSwitch.isChecked = presenter.isNotificationVibrationEnabled()
            binding.notificationSoundSwitch.setOnCheckedChangeListener { _, isChecked ->
                presenter.setNotificationSoundEnabled(isChecked)
            }
            binding.notificationVibrationSwitch.setOnCheckedChangeListener { _, isChecked ->
                presenter.setNotificationVibrationEnabled(isChecked)
            }
        }

        if (presenter.isTutor() && presenter.isOwner()) {
            binding.usersLayout.visibility = View.VISIBLE
            binding.usersDivider.visibility = View.VISIBLE

            // Managers see a different icon and label; other tutor owners keep the layout's own
            // icon and text.
            if (presenter.canManageUsers()) {
                binding.usersIcon.setImageResource(R.drawable.ic_user)
                binding.usersText.setText(R.string.reg_users)
            }
        } else {
            binding.usersLayout.visibility = View.GONE
            binding.usersDivider.visibility = View.GONE
        }

        binding.versionNameText.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(view: View?) {
                if (view == null) return
                // The build info screen opens only when EnvironmentConfig reports the debug menu
                // enabled for this application.
                if (EnvironmentConfig.isDebugMenuEnabled(application)) {
                    startActivity(Intent(this@SettingsActivity, ValmeraBuildInfo::class.java))
                }
            }
        })


        binding.notificationSettingsLayout.setOnClickListener {
            showNotificationSettings()
        }

        binding.privacyPolicyText.setOnClickListener {
            openPrivacyPolicy()
        }

        binding.customGradingText.setOnClickListener {
            openCustomGrading()
        }

        binding.usersLayout.setOnClickListener {
            deleteUser()
        }

        binding.shareAppLayout.setOnClickListener {
            shareApp()
        }

        binding.rateAppLayout.setOnClickListener {
            openPlayStoreLink()
        }

        binding.signOutButton.setOnClickListener {
            showSignOutDialog()
        }

        // This preference is read and written directly on the data manager rather than through
        // presenter methods.
        binding.apkUpdateSwitch.isChecked = presenter.getDataManager().isApkUpdateEnabled()
        binding.apkUpdateSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.getDataManager().setApkUpdateEnabled(isChecked)
        }

        binding.updateButton.setOnClickListener {
            // The label shows "checking" first. If no update sheet is shown it changes to "up to
            // date"; otherwise it keeps "checking" until showUpdateButton resets it.
            binding.updateButton.text = getString(R.string.checking_dot)
            if (isTrue(getString(R.string.is_apk)) && isTrue(ApkUpdateUtils.isNewerVersion(presenter.getDataManager()
                    .getLatestApkVersion(), "1.4.89.4")) && isNotEmpty(presenter.getDataManager().getApkUrl())) {
                    showApkUpdate(presenter.getDataManager().getLatestApkVersionCode())
            } else {
                binding.updateButton.text = getString(R.string.up_to_date)
            }
        }

        binding.appVersionText.text = getString(R.string.app_version_with_version, "1.4.89.4")

        // When is_apk is true, the store links are hidden and the update layout and switch are
        // shown. When it is false, the update controls are hidden and the store links keep their
        // layout visibility.
        if (isTrue(getString(R.string.is_apk)))
            binding.storeLinksLayout.visibility = View.GONE

        binding.appUpdateLayout.visibility = toVisibility(isTrue(getString(R.string.is_apk)))
        binding.apkUpdateSwitch.visibility = toVisibility(isTrue(getString(R.string.is_apk)))
    }

    /**
     * Only the storage permission is handled here. A grant leads to the install dialog with the
     * presenter's organization details, and a refusal shows a toast. super is always called
     * afterwards.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        if (permissionUseCase is PermissionUseCase.StoragePermission) {
            if (permissionUseCase.isGranted()) {
                presenter.getOrganizationDetails()?.run {
                    showApkInstallDialog(this)
                }
            } else
                showToast(getString(R.string.storage_permission_required))

        }
        super.onPermissionResult(permissionUseCase)
    }

    /**
     * Opens the login and registration deeplink with the guest role.
     */
    private fun onLoginClick(activity: SettingsActivity, view: View?) {
        DeeplinkHelper.openDeeplink(activity, DeeplinkModel().apply {
            screen = "UTIL_LOGIN_REGISTRATION"
            paramOne = "level_0"
        }, AppConstants.UserRole.GUEST.value)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initPresenter()

        // When logging out, loadSettings is never called, so onDataLoaded and setupViews do not
        // run. Only the logging-out overlay is shown.
        if (intent.hasExtra("PARAM_LOG_OUT")) {
            binding.loggingOutLayout.visibility = View.VISIBLE
            presenter.logout()
        } else {
            binding.loggingOutLayout.visibility = View.GONE
            // Guests get a login button instead of sign-out, and its click goes to onLoginClick.
            if (presenter.isGuest()) {
                binding.loginButton.visibility = View.VISIBLE
                binding.signOutButton.visibility = View.GONE
                binding.loginButton.setOnClickListener { onLoginClick(this, it) }
            } else {
                binding.loginButton.visibility = View.GONE
                binding.signOutButton.visibility = View.VISIBLE
            }
            presenter.loadSettings()
        }
    }

    /**
     * The presenter is detached before the activity is torn down, so later presenter callbacks do
     * not reach a destroyed view.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The toolbar's up arrow behaves like the back button. All other menu items go to the base
     * class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
