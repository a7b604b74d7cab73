/*
 * Builds the screen for composing a notification, either a new one or an edit of one passed in,
 * and sends it. onCreate fills the form from a VIEW deeplink's path segments or from intent
 * extras, then wires the listeners. Results from the recipients, landing-screen, web image library
 * and photo picker screens come back through onActivityResult. They update shared fields such as
 * the recipient lists and flags, the image name and URL, and the landing model. On send,
 * validateAndSend checks the form, sendNotification checks the schedule, and buildNotificationJson
 * turns those fields into a JSON body that goes either to the presenter or to
 * AttachmentUploadService. initViews must run before populateFromNotification and setupListeners
 * after it, because the text watcher must already exist and the listeners must not see the
 * pre-filled states.
 */
package co.valmera.app.ui.common.notifications.create

import co.valmera.app.ui.common.notifications.create.RecipientsAdapter
import co.valmera.app.utils.analytics.Analytics
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.bottomSheet.MyBottomSheet
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel
import co.valmera.app.ui.common.utils.dialogs.DatePickerDialogFragment
import co.valmera.app.ui.common.utils.dialogs.TimePickerDialogFragment
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.FileUtils
import co.valmera.app.utils.ImageUtils
import com.bumptech.glide.Glide
import com.google.gson.Gson
import co.valmera.app.databinding.CreateNotificationsBinding
import co.valmera.app.data.model.chatV2.events.ConfirmDialog
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.math.roundToInt
import co.valmera.app.ui.common.bottomSheet.BottomSheetActionListener
import co.valmera.app.ui.common.notifications.create.CreateNotificationsPresenter
import co.valmera.app.ui.common.notifications.create.CreateNotificationsView as ViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import droidninja.filepicker.FilePicker
import droidninja.filepicker.SortOrder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import co.valmera.app.utils.ViewUtils

/**
 * Serves as the presenter's view, as the listener for chip removals in RecipientsAdapter and as
 * the handler for picks in the upload-type bottom sheet.
 */
class CreateNotificationsActivity : BaseActivity(), ViewModel, RecipientsAdapter.Listener, BottomSheetActionListener {
    private lateinit var binding: CreateNotificationsBinding
    /**
     * Set to "icon" or "text" by whichever upload row was tapped, before the bottom sheet opens.
     * onBottomSheetItemSelected reads it, so a pick has to follow one of those clicks or the
     * lateinit read throws.
     */
    lateinit var clickFrom: String

    @Inject
    lateinit var presenter: CreateNotificationsPresenter<ViewModel>

    private var recipientsAdapter: RecipientsAdapter? = null
    /**
     * Holds the chosen send time. It is created in initViews, reset to now when scheduling is
     * switched on in create mode, overwritten from the server time in edit mode, and changed in
     * place by the date and time pickers.
     */
    private var scheduleCalendar: Calendar? = null
    /**
     * Becomes true only when a NotificationData extra decodes. Recipients then can't be reopened,
     * chips aren't removable and the request leaves out the recipient fields.
     */
    private var isEditMode = false
    /**
     * Set once a deeplink is handled for a logged-in user. onBackPressed then opens the login
     * landing screen and clears the flag.
     */
    private var isOpenedFromDeeplink = false
    /**
     * Feeds detail text into a 500 ms debounce so SMS counts are fetched once typing pauses.
     * searchDisposable is disposed in onDestroy.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    /**
     * Attached to the detail field only while the SMS box is checked. It is created in initViews.
     */
    private var textWatcher: TextWatcher? = null
    /**
     * Built from the first SMS count reply that carries info messages, and shown when the SMS
     * character text is tapped. Until then it stays null and taps do nothing.
     */
    private var countInfoSheet: NotificationCountInfoSheet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = CreateNotificationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        injectDependencies()
        initViews()
        // A VIEW intent is read as a deeplink whose path segments fill the form; any other intent
        // is read through named extras.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                if (presenter.isLoggedIn()) {
                    val params = intent?.data?.pathSegments
                    // Segment indexes 2, 3 and 4 are the title, detail and banner URL. Three
                    // segments fill the title, four add the detail and five add the banner. Any
                    // other count fills nothing but still marks the screen as deeplink-opened.
                    when (params?.size) {
                        3 -> {
                            val batchCode = params?.get(2)
                            binding.etNotificationTitle.setText(batchCode)
                        }
                        4 -> {
                            val batchCode = params?.get(2)
                            val notificationMessage = params?.get(3)
                            binding.etNotificationTitle.setText(batchCode)
                            binding.etNotificationDetail.setText(notificationMessage)
                        }
                        5 -> {
                            val batchCode = params?.get(2)
                            val notificationMessage = params?.get(3)
                            val bannerImageUrl = params?.get(4)
                            binding.etNotificationTitle.setText(batchCode)
                            binding.etNotificationDetail.setText(notificationMessage)
                            // A blank banner segment is skipped. The URL is trimmed before
                            // setBannerImage marks it as a remote image.
                            if (!bannerImageUrl.isNullOrEmpty()) {
                                setBannerImage(bannerImageUrl.trim())
                            }
                        }
                    }
                    isOpenedFromDeeplink = true
                } else {
                    // Logged-out users go to login and this screen finishes, though onCreate still
                    // goes on to setupListeners.
                    startActivity(Intent(this, LoginLandingActivity::class.java))
                    finish()
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.logException(e)
                showToast(R.string.error_loading)
                finish()
                return
            }
        } else {
            if (intent.hasExtra("PARAM_NOTIFICATION_TITLE_TEXT")) {
                val title = intent.getStringExtra("PARAM_NOTIFICATION_TITLE_TEXT")
                binding.etNotificationTitle.setText(title)
            }
            if (intent.hasExtra("PARAM_NOTIFICATION_DETAIL_TEXT")) {
                val detail = intent.getStringExtra("PARAM_NOTIFICATION_DETAIL_TEXT")
                binding.etNotificationDetail.setText(detail)
            }
            if (intent.hasExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")) {
                val bannerUrl = intent.getStringExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")
                if (!bannerUrl.isNullOrEmpty()) {
                    setBannerImage(bannerUrl.trim())
                }
            }
            // Edit mode starts only when the parcel decodes to a non-null NotificationData.
            // populateFromNotification reads it again from the same intent.
            if (intent.hasExtra("PARAM_NOTIFICATION_DATA")) {
                val data: NotificationData? = intent.getParcelableExtra("PARAM_NOTIFICATION_DATA")
                if (data != null) {
                    populateFromNotification(intent)
                    isEditMode = true
                }
            }
        }
        // Runs after population, so the checked states set in populateFromNotification fire no
        // listeners and the create-mode defaults in here see the final edit flag.
        setupListeners()
    }

    override fun onDestroy() {
        // Stops the debounce subscription so no fetch or UI update runs after the activity is
        // gone.
        searchDisposable?.apply {
            if (!isDisposed) {
                dispose()
            }
        }
        super.onDestroy()
    }

    /**
     * Function to finish activity when user clicks back from toolbar
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaves through onBackPressed, so a deeplink-opened screen goes to login landing instead of
     * just closing.
     */
    override fun onSuccess() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // A deeplink-opened screen replaces itself with the login landing screen instead of
        // popping back.
        if (isOpenedFromDeeplink) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
            isOpenedFromDeeplink = false
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Holds the local file path of a picked photo, or the display name of a remote image. Empty or
     * null means there is no image.
     */
    private var imageName: String? = ""
    /**
     * Remote image URL, set for web-library, banner or edited images. It is sent as imageUrl only
     * when non-empty.
     */
    var imageUrl: String = ""
    /**
     * True when the image is already remote, so sending skips AttachmentUploadService and calls
     * the presenter directly.
     */
    private var isImageFromUrl = false
    private var isAppDownloadsSelected = false
    private var isCoursesSelected = false
    private var isBatchesSelected = false
    /**
     * Recipient lists returned by the recipients screen and handed back to it when it is reopened,
     * so the earlier choice is kept. The selected lists feed the id arrays in the request.
     */
    private var appDownloadsRecipient: RecipientModel? = null
    private var selectedCourses: ArrayList<RecipientModel>? = null
    private var selectedBatches: ArrayList<RecipientModel>? = null
    private var unselectedBatches: ArrayList<RecipientModel>? = null
    private var unselectedCourses: ArrayList<RecipientModel>? = null

    /**
     * Chip labels shown in the adapter and joined into the recipients field. They are rebuilt from
     * scratch on each successful recipients result.
     */
    private var recipientLabels: ArrayList<String>? = ArrayList()
    /**
     * -1 means the recipients screen sent no value; any other value is sent as allCourses or
     * allBatches.
     */
    private var allCoursesSelected: Int? = -1
    private var allBatchesSelected: Int? = -1
    /**
     * Set only from edited notification data, and passed as PARAM_ID or to updateNotification.
     */
    private var notificationId: String? = null

    /**
     * The chosen landing screen, serialized into deeplinkForEdit.
     */
    private var landingModel: LandingModel? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 112 is the recipients screen. openRecipientsScreen cleared the flags of existing
        // selections before launch, so a cancelled or empty result has to set them again.
        if (requestCode == 112 && (resultCode != RESULT_OK || data == null)) {
            // Without a result the earlier selection still stands, so its flags are restored.
            isBatchesSelected = selectedBatches?.isNotEmpty() == true
            isCoursesSelected = selectedCourses?.isNotEmpty() == true
            isAppDownloadsSelected = appDownloadsRecipient?.name != null
        }
        when (requestCode) {
            // Code 236 is the web image library. Only an https URL under imgUrl in the data bundle
            // is taken; anything else leaves the form as it was.
            236 -> {
                if (resultCode == RESULT_OK && data != null) {
                    val bundle = data.getBundleExtra("data")
                    val url = bundle?.getString("imgUrl")
                    val name = bundle?.getString("imgTitle")
                    if (url != null && url.startsWith("https")) {
                        binding.lIcon.layoutImagePreview.visibility = View.VISIBLE
                        binding.lIcon.llAddImage.visibility = View.GONE
                        binding.rlRectangularBanner.visibility = View.GONE
                        // A library image is always shown with the square banner.
                        binding.rlSquareBanner.visibility = View.VISIBLE
                        val trimmedUrl = url.trim()
                        val trimmedName = name?.trim()
                        this.imageUrl = trimmedUrl
                        imageName = trimmedName
                        isImageFromUrl = true
                        Glide.with(getBaseContext()).load(trimmedUrl).into(binding.lIcon.ivImagePreview)
                        binding.lIcon.dvSeperator.visibility = View.GONE
                        binding.lIcon.tvImagePreviewName.text = trimmedName
                        binding.lIcon.ivAdd.setImageResource(R.drawable.ic_image_black)
                        // Removing the image resets all three image fields, so the next send
                        // treats the notification as having no image.
                        binding.lIcon.tvBrowseLibrary.setOnClickListener {
                            binding.lIcon.layoutImagePreview.visibility = View.GONE
                            binding.rlSquareBanner.visibility = View.GONE
                            imageName = ""
                            this.imageUrl = ""
                            isImageFromUrl = false
                        }
                        // Posted so the scroll runs after the new preview has been laid out.
                        binding.svMainContainer.post { binding.svMainContainer.fullScroll(View.FOCUS_DOWN) }
                    }
                }
            }

            // Photo picker result. Because openFilePicker allows one photo, the loop leaves
            // imageName as the path of that single URI; with several URIs the last one wins.
            233 -> if (resultCode == RESULT_OK && data != null && data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null) {
                val mSelected = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                if (mSelected != null && mSelected.size > 0) {
                    for (uri in mSelected) {
                        imageName = FileUtils.getPathFromUri(this, uri.toString())
                    }
                    isImageFromUrl = false
                    imageUrl = ""
                    binding.lIcon.layoutImagePreview.visibility = View.VISIBLE
                    binding.lIcon.llAddImage.visibility = View.GONE
                    ImageUtils.loadImage(binding.lIcon.ivImagePreview, imageName)
                    binding.lIcon.dvSeperator.visibility = View.GONE
                    val selectedImageFile = File(imageName ?: "")
                    val opt = BitmapFactory.Options()
                    // Only the file's bounds are read, to choose the square or rectangular banner.
                    opt.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(selectedImageFile.absolutePath, opt)
                    // The code is the rounded integer width/height. 1200×600 gives 2 and shows the
                    // square banner; 800×600 gives 1 and 600×800 gives 0, and both show the
                    // rectangular one. Unreadable bounds count as 0.
                    val widthHeightSelRatio = if (opt.outWidth > 0 && opt.outHeight > 0) getAspectRatioCode(opt.outWidth, opt.outHeight) else 0
                    if (widthHeightSelRatio == 2) {
                        binding.rlSquareBanner.visibility = View.VISIBLE
                        binding.rlRectangularBanner.visibility = View.GONE
                    } else {
                        binding.rlRectangularBanner.visibility = View.VISIBLE
                        binding.rlSquareBanner.visibility = View.GONE
                    }
                    if (imageName != null) binding.lIcon.tvImagePreviewName.text = (getFileNameFromPath(imageName!!))
                    binding.lIcon.ivAdd.setImageResource(R.drawable.ic_image_black)
                    // Here removal leaves imageUrl and isImageFromUrl alone; both were already
                    // cleared when the photo was picked.
                    binding.lIcon.tvBrowseLibrary.setOnClickListener {
                        binding.rlRectangularBanner.visibility = View.GONE
                        binding.rlSquareBanner.visibility = View.GONE
                        binding.lIcon.layoutImagePreview.visibility = View.GONE
                        imageName = ""
                    }
                    binding.svMainContainer.post { binding.svMainContainer.fullScroll(View.FOCUS_DOWN) }
                }
            }
            // Labels are added in the order batches, courses, app downloads. For example, 3
            // batches and 2 courses give two chips, "3 " plus the batch string and "2 " plus the
            // course string.
            112 -> if (data != null) {
                if (resultCode == RESULT_OK) {
                    recipientLabels = ArrayList<String>()
                    appDownloadsRecipient = data.getParcelableExtra("PARAM_APP_DOWNLOADS_OBJECT")
                    selectedBatches = data.getParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY")
                    selectedCourses = data.getParcelableArrayListExtra("PARAM_SELECTED_COURSES_ARRAY")
                    unselectedBatches = data.getParcelableArrayListExtra("PARAM_UNSELECTED_BATCHES_ARRAY")
                    unselectedCourses = data.getParcelableArrayListExtra("PARAM_UNSELECTED_COURSES_ARRAY")
                    allCoursesSelected = data.getIntExtra("PARAM_ALL_COURSES_SELECTED", -1)
                    allBatchesSelected = data.getIntExtra("PARAM_ALL_BATCHES_SELECTED", -1)
                    // Flags are only ever set to true here. Those with a prior selection were set
                    // false by openRecipientsScreen, so a list that was emptied stays unselected.
                    if (selectedBatches?.size ?: 0 > 0) {
                        isBatchesSelected = true
                        val label = selectedBatches!!.size.toString() + " " + getString(R.string.batch_s)
                        recipientLabels?.add(label)
                    }
                    if (selectedCourses?.size ?: 0 > 0) {
                        isCoursesSelected = true
                        val label = selectedCourses!!.size.toString() + " " + getString(R.string.course_s)
                        recipientLabels?.add(label)
                    }
                    // App downloads counts as chosen only when its name is present, and that name
                    // becomes the chip label.
                    if (appDownloadsRecipient?.name != null) {
                        isAppDownloadsSelected = true
                        recipientLabels?.add(appDownloadsRecipient!!.name!!)
                    }
                    // When nothing is flagged, no label was added, so recipientLabels stays empty
                    // and create-mode sending is blocked.
                    if (!isAppDownloadsSelected && !isBatchesSelected && !isCoursesSelected) {
                        if (recipientLabels != null) recipientsAdapter?.clear()
                        showMessage(getString(R.string.select_atleast_one_recipient))
                    } else {
                        recipientLabels?.let { recipientsAdapter?.setData(it) }
                    }
                }
            }
            // Code 101 is the landing screen. A nested paramOne name is shown in preference to the
            // model's own name. With neither name, the label stays as it was while landingModel is
            // still replaced.
            101 -> if (data != null && resultCode == RESULT_OK) {
                data.getIntExtra("TOTAL_NOTIFICATION_COUNT", 0)
                landingModel = data.getParcelableExtra<LandingModel>("param_landing_model")
                if (landingModel != null) {
                    if (landingModel!!.paramOne != null) {
                        if (!TextUtils.isEmpty(landingModel!!.paramOne!!.name)) {
                            binding.tvSelectedLandingScreenName.text = landingModel!!.paramOne!!.name
                            binding.tvSelectedLandingScreenHeading.visibility = View.VISIBLE
                        }
                    } else if (!TextUtils.isEmpty(landingModel!!.name)) {
                        binding.tvSelectedLandingScreenName.text = landingModel!!.name
                        binding.tvSelectedLandingScreenHeading.visibility = View.VISIBLE
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Action 0 opens the web image library and action 1 the device picker, both for the upload row
     * recorded in clickFrom.
     */
    override fun onBottomSheetItemSelected(item: MyBottomSheetDTO, source: String?) {
        when (item.actionType) {
            0 -> openWebViewDeeplink(clickFrom)
            1 -> requestStoragePermission(clickFrom)
        }
    }

    /**
     * Chips are matched by text, ignoring case. One containing "Course(s)" clears the course
     * selection, one containing "Batch(s)" clears the batch selection, and any other is taken as
     * the app downloads chip. In edit mode nothing is removed.
     */
    override fun onItemRemoved(position: Int) {
        recipientLabels?.let {
            if (it.size < 1) return
            if (!isEditMode) {
                if (it[position].contains("Course(s)", true)) {
                    isCoursesSelected = false
                    selectedCourses?.clear()
                    it.removeAt(position)
                    recipientsAdapter?.setData(it)
                } else if (it[position].contains("Batch(s)", true)) {
                    isBatchesSelected = false
                    selectedBatches?.clear()
                    it.removeAt(position)
                    recipientsAdapter?.setData(it)
                } else {
                    isAppDownloadsSelected = false
                    appDownloadsRecipient = null
                    it.removeAt(position)
                    recipientsAdapter?.setData(it)
                }
            }
        }
    }

    /**
     * Counts are shown only while the detail is non-blank, so a reply that arrives after the field
     * was cleared leaves the 0 set by the text watcher.
     */
    override fun onSmsCountDetailReceived(model: SmsCountDetailModel?) {
        if (model == null) {
            return
        }
        val text = binding.etNotificationDetail.text
        if (!text.isNullOrBlank()) {
            binding.scSmsCount.setText(model.smsLength.toString())
            binding.scSmsCount.setProgress(model.smsPercentage)
        }
        // The info sheet is built once, from the first reply that has messages; later replies
        // don't change it.
        if (countInfoSheet == null) {
            val infoMessageList = model.infoMessageList
            if (!infoMessageList.isNullOrEmpty()) {
                countInfoSheet = NotificationCountInfoSheet.newInstance(model.infoMessageList)
            }
        }
    }

    /** Storage and camera granted after asking (code 346) go on to the picker the user asked for. */
    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        if (requestCode == 346 && isGranted) openFilePicker()
    }

    /**
     * Injects the presenter and attaches this activity as its view. This must run before any
     * presenter call.
     */
    private fun injectDependencies() {
        activityComponent?.inject(this)
        presenter.attachView(this)
    }

    private fun setupListeners() {
        // Both upload rows open the same two-item sheet and differ only in the clickFrom value
        // they record.
        binding.llUploadIcon.setOnClickListener {
            clickFrom = "icon"
            val itemArrayList: ArrayList<MyBottomSheetDTO> = arrayListOf(
                    MyBottomSheetDTO(
                            getString(R.string.label_select_from_library),
                            R.drawable.ic_image_gray, 0),
                    MyBottomSheetDTO(
                            getString(R.string.label_upload_image),
                            R.drawable.ic_upload_gray, 1)
            )
            val bottomSheet = MyBottomSheet(supportFragmentManager, this@CreateNotificationsActivity, true)
            bottomSheet.show(supportFragmentManager, "Select Upload Type")
            bottomSheet.setItems(itemArrayList)
        }
        binding.llUploadBanner.setOnClickListener {
            clickFrom = "text"
            val itemArrayList: ArrayList<MyBottomSheetDTO> = arrayListOf(
                    MyBottomSheetDTO(
                            getString(R.string.label_select_from_library),
                            R.drawable.ic_image_gray, 0),
                    MyBottomSheetDTO(
                            getString(R.string.label_upload_image),
                            R.drawable.ic_upload_gray, 1)
            )
            val bottomSheet = MyBottomSheet(supportFragmentManager, this@CreateNotificationsActivity, true)
            bottomSheet.show(supportFragmentManager, "Select Upload Type")
            bottomSheet.setItems(itemArrayList)
        }
        binding.rlDate.setOnClickListener { showDatePicker() }
        // Create mode shows the current time as a default; edit mode keeps the time set from the
        // server.
        if (!isEditMode) binding.tvDateTime.setText(DateUtils2.formatDateTime(Calendar.getInstance().time.time))
        // In create mode, turning scheduling on resets the time to now and drops any earlier pick.
        // In edit mode the parsed server time is kept.
        binding.switchSchedule.setOnCheckedChangeListener { _, isChecked: Boolean ->
            val map =
                mapOf("isEdit" to isEditMode, "isChecked" to isChecked)
            if (isChecked) {
                binding.tvSendSchedule.text = getString(R.string.schedule)
                binding.btnGroupSchedule.visibility = View.VISIBLE

                //setup calendar
                if (!isEditMode) {
                    scheduleCalendar = Calendar.getInstance()
                    scheduleCalendar?.time?.let { time ->
                        binding.tvDateTime.setText(DateUtils2.formatDateTime(time.time))
                    }
                }
            } else {
                binding.tvSendSchedule.text = getString(R.string.send)
                binding.btnGroupSchedule.visibility = View.GONE
            }
        }
        // Passes the current landing model so the landing screen can show it. The result comes
        // back with code 101.
        binding.llSelectLanding.setOnClickListener {
            val map =
                mutableMapOf<String, Any>("isEdit" to isEditMode)
            val intent = Intent(this, LandingActivity::class.java)
            if (landingModel != null) {
                map.put("selectedScreen", landingModel!!.name.toString())
                intent.putExtra("param_landing_model", landingModel)
            } else map.put("selectedScreen", "None")
            startActivityForResult(intent, 101)
        }
        binding.rlSelectMultiple.setOnClickListener { openRecipientsScreen() }
        binding.llRecipients.setOnClickListener { openRecipientsScreen() }
        // Create mode needs at least one chip. Edit mode skips that check because its recipients
        // are fixed.
        binding.tvSendSchedule.setOnClickListener {
            if (!isEditMode) {
                if (recipientLabels?.size!! > 0) {
                    validateAndSend()
                } else {
                    showMessage(getString(R.string.select_atleast_one_recipient))
                }
            } else {
                validateAndSend()
            }
        }
        // Checking SMS fetches counts for the current text at once, and the watcher then keeps
        // them current through the debounce. Unchecking detaches the watcher.
        binding.cbSendSms.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.tvSmsCharacterText.setVisibility(View.VISIBLE)
                binding.scSmsCount.setVisibility(View.VISIBLE)
                presenter.fetchCustomNotifications(binding.etNotificationDetail.text.toString(), "TYPE_CUSTOM_NOTIFICATION")
                binding.etNotificationDetail.addTextChangedListener(textWatcher)
            } else {
                binding.tvSmsCharacterText.setVisibility(View.GONE)
                binding.scSmsCount.setVisibility(View.GONE)
                binding.etNotificationDetail.removeTextChangedListener(textWatcher)
            }
        }
        val sendSMSEnabled = presenter.getDataManager().getSmsPreference()
        // The saved preference sets the default only in create mode. Since the listener above is
        // already attached, checking the box here also triggers the first count fetch.
        if (!isEditMode) binding.cbSendSms.setChecked(ViewUtils.isTrue(sendSMSEnabled))
    }

    private fun initViews() {
        setupToolbar()
        // Chips scroll horizontally and the adapter starts empty.
        recipientsAdapter = RecipientsAdapter(this, ArrayList<String>(), true, this)
        binding.recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.recyclerView.adapter = recipientsAdapter
        scheduleCalendar = Calendar.getInstance()
        binding.etNotificationDetail.movementMethod = ScrollingMovementMethod()
        searchSubject = PublishSubject.create<String>()
        // Typing "hello" quickly sends one fetch for "hello", 500 ms after the last key. Results
        // are handled on the main thread and errors are only printed.
        searchDisposable = searchSubject!!.debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ s: String? -> presenter.fetchCustomNotifications(s, "TYPE_CUSTOM_NOTIFICATION") }) { obj: Throwable -> obj.printStackTrace() }
        binding.tvSmsCharacterText.setOnClickListener { countInfoSheet?.show(supportFragmentManager, null) }
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val text = editable?.toString()
                // Blank text resets the counter at once, without a request.
                if (text == null || text.isBlank()) {
                    binding.scSmsCount.setProgress(0f)
                    binding.scSmsCount.setText("0")
                } else {
                    searchSubject?.onNext(editable.toString())
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Clears focus and hides the keyboard, starts on the current schedule date, forbids past
     * dates, and chains into the time picker once a date is set.
     */
    private fun showDatePicker() {
        clearInputFocus()
        val datePickerDialogFragment = DatePickerDialogFragment()
        scheduleCalendar?.let { it -> datePickerDialogFragment.setDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DATE)) }
        datePickerDialogFragment.setMinDate(Calendar.getInstance().timeInMillis)
        // The date is written into scheduleCalendar before the time picker opens. If the time pick
        // is cancelled, the new date stays with the old time and the label is not refreshed.
        datePickerDialogFragment.setOnDateSetListener { year: Int, month: Int, date: Int ->
            scheduleCalendar?.set(Calendar.YEAR, year)
            scheduleCalendar?.set(Calendar.MONTH, month)
            scheduleCalendar?.set(Calendar.DATE, date)
            showTimePicker()
        }
        datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    private fun showTimePicker() {
        val timePickerDialogFragment = TimePickerDialogFragment()
        scheduleCalendar?.let { it -> timePickerDialogFragment.setTime(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), false) }
        timePickerDialogFragment.setOnTimeSetListener { hourOfDay: Int, minute: Int ->
            scheduleCalendar?.set(Calendar.HOUR_OF_DAY, hourOfDay)
            scheduleCalendar?.set(Calendar.MINUTE, minute)
            // buildNotificationJson converts the label text, not the calendar, into scheduledAt,
            // so the label is refreshed after every change.
            scheduleCalendar?.time?.let { time ->
                binding.tvDateTime.setText(DateUtils2.formatDateTime(time.time))
            }
        }
        timePickerDialogFragment.show(supportFragmentManager, TimePickerDialogFragment.TAG)
    }

    private fun openRecipientsScreen() {
        // Flags for existing selections are set false before launching; onActivityResult restores
        // or rebuilds them.
        if (!isEditMode) {
            val intent = Intent(this, NotificationRecipientsActivity::class.java)
            intent.putExtra("PARAM_ALL_COURSES_SELECTED", allCoursesSelected)
            intent.putExtra("PARAM_ALL_BATCHES_SELECTED", allBatchesSelected)
            if (selectedBatches != null) {
                isBatchesSelected = false
                intent.putExtra("PARAM_SELECTED_BATCHES_ARRAY", selectedBatches)
            }
            if (selectedCourses != null) {
                isCoursesSelected = false
                intent.putExtra("PARAM_SELECTED_COURSES_ARRAY", selectedCourses)
            }
            if (appDownloadsRecipient != null) {
                isAppDownloadsSelected = false
                intent.putExtra("PARAM_APP_DOWNLOADS_OBJECT", appDownloadsRecipient)
            }
            if (unselectedBatches != null) {
                intent.putExtra("PARAM_UNSELECTED_BATCHES_ARRAY", unselectedBatches)
            }
            if (unselectedCourses != null) {
                intent.putExtra("PARAM_UNSELECTED_COURSES_ARRAY", unselectedCourses)
            }
            startActivityForResult(intent, 112)
        } else {
            Toast.makeText(this, getString(R.string.you_cant_edit_this), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Allows at most one photo, without the camera, sorted by name. The pick comes back through
     * onActivityResult.
     */
    private fun openFilePicker() {
        FilePicker.getInstance()
                .setMaxCount(1)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(false)
                .sortDocumentsBy(SortOrder.NAME)
                .pickPhoto(this)
    }

    @SuppressLint("SetTextI18n")
    fun populateFromNotification(intent: Intent) {
        val notificationData = intent.getParcelableExtra<NotificationData?>("PARAM_NOTIFICATION_DATA")
        notificationId = notificationData?._id
        recipientsAdapter?.setRemovable(false)
        // The non-null assertion relies on onCreate having checked the parcel. The title field
        // gets a label derived from the notification type.
        if (!TextUtils.isEmpty(notificationData!!.type)) {
            binding.etNotificationTitle.setText(DateUtils2.getNotificationTypeLabel(this, notificationData.type))
        }
        if (notificationData.sendSMS?.toInt() == 1) {
            binding.cbSendSms.setChecked(true)
            binding.tvSmsCharacterText.setVisibility(View.VISIBLE)
            binding.scSmsCount.setVisibility(View.VISIBLE)
            binding.etNotificationDetail.addTextChangedListener(textWatcher)
        }
        if (!TextUtils.isEmpty(notificationData.message)) {
            binding.etNotificationDetail.setText(notificationData.message)
            notificationData.message!!.length
        }
        if (!TextUtils.isEmpty(notificationData.deeplinkForEdit)) {
            val data = Gson().fromJson(notificationData.deeplinkForEdit, LandingModel::class.java)
            if (data != null) {
                landingModel = data
                if (landingModel!!.paramOne != null) {
                    if (!TextUtils.isEmpty(landingModel!!.paramOne!!.name)) {
                        binding.tvSelectedLandingScreenName.text = landingModel!!.paramOne!!.name
                        binding.tvSelectedLandingScreenHeading.visibility = View.VISIBLE
                    }
                } else if (!TextUtils.isEmpty(landingModel!!.name)) {
                    binding.tvSelectedLandingScreenName.text = landingModel!!.name
                    binding.tvSelectedLandingScreenHeading.visibility = View.VISIBLE
                }
            }
        }
        // The server time is parsed with a literal Z pattern and shown through the same formatter
        // used for new picks.
        if (!TextUtils.isEmpty(notificationData.scheduledAt)) {
            binding.switchSchedule.setChecked(true)
            binding.tvSendSchedule.text = getString(R.string.schedule)
            binding.btnGroupSchedule.visibility = View.VISIBLE
            println("Scheduled at time received from server: " + notificationData.scheduledAt)
            scheduleCalendar?.setTime(DateUtils2.parseDate(notificationData.scheduledAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            println("Scheduled at time received from server to IST: " + scheduleCalendar?.time)
            scheduleCalendar?.time?.let { time ->
                binding.tvDateTime.setText(DateUtils2.formatDateTime(time.time))
            }
        }
        // Sets imageUrl but leaves isImageFromUrl false, so sending an edited notification goes
        // through AttachmentUploadService with imageName.
        if (ViewUtils.isValidUrl(notificationData.imageUrl)) {
            this.imageUrl = notificationData.imageUrl.toString()
            binding.lIcon.layoutImagePreview.visibility = View.VISIBLE
            ImageUtils.loadImage(binding.lIcon.ivImagePreview, notificationData.imageUrl, R.drawable.course_placeholder)
            imageName = notificationData.imageName
            binding.lIcon.llAddImage.visibility = View.GONE
            binding.lIcon.dvSeperator.visibility = View.GONE
            if (!TextUtils.isEmpty(notificationData.imageName)) {
                binding.lIcon.tvImagePreviewName.visibility = View.VISIBLE
                binding.lIcon.tvImagePreviewName.text = notificationData.imageName
            } else {
                binding.lIcon.tvImagePreviewName.visibility = View.INVISIBLE
            }
            binding.lIcon.ivAdd.setImageResource(R.drawable.ic_image_black)
            binding.lIcon.tvBrowseLibrary.setOnClickListener {
                binding.lIcon.layoutImagePreview.visibility = View.GONE
                imageName = ""
                this.imageUrl = ""
            }
        }
        // Recipient text is split on commas into chips; for example, "A,B" gives chips A and B.
        // These labels are not stored in recipientLabels.
        if (!TextUtils.isEmpty(notificationData.recipients)) {
            val recArray = notificationData.recipients!!.split(",")
            recipientsAdapter?.setData(ArrayList(recArray))
        }
    }

    private fun clearInputFocus() {
        binding.etNotificationDetail.clearFocus()
        binding.etNotificationTitle.clearFocus()
        hideKeyboard()
    }

    /**
     * Requires a title of at least 3 characters ("ab" fails), a recipient flag in create mode (it
     * returns silently otherwise) and a landing screen name, then picks the create or edit API
     * tag.
     */
    private fun validateAndSend() {
        if (!TextUtils.isEmpty(binding.etNotificationTitle.text) && binding.etNotificationTitle.text.toString().length > 2) {
            if (!isAppDownloadsSelected && !isBatchesSelected && !isCoursesSelected && !isEditMode) {
                return
            }
            if (!TextUtils.isEmpty(binding.tvSelectedLandingScreenName.text)) {
                if (isEditMode) sendNotification("API_CREATE_EDIT_NEW_NOTIFICATION") else sendNotification("API_CREATE_NEW_NOTIFICATION")
            } else {
                showMessage(getString(R.string.select_landing_screen))
            }
        } else {
            showMessage(getString(R.string.enter_title_min_3_char))
        }
    }

    private fun sendNotification(tag: String) {
        // A scheduled send is first checked with the presenter's validity test. After either send
        // path, a ConfirmDialog event is posted on the app event bus.
        scheduleCalendar?.let { calendar ->
            if (binding.switchSchedule.isChecked && presenter.isScheduleInvalid(calendar)) {
                showErrorMessage(getString(R.string.notification_time_should_after_current_time))
            } else {
                if (isImageFromUrl) {
                    submitNotification()
                } else {
                    // Sends with a local image or no image go to the upload service with the JSON
                    // body, the API tag and, in edit mode, the id. The screen then closes with
                    // RESULT_OK without waiting for the upload.
                    val intent = Intent(this, AttachmentUploadService::class.java)
                    val bundle = Bundle()
                    if (!TextUtils.isEmpty(imageName)) {
                        val photos = ArrayList<String>()
                        photos.add(imageName!!)
                        bundle.putStringArrayList("PARAM_PHOTOS", photos)
                    }
                    if (isEditMode) {
                        bundle.putString("PARAM_ID", notificationId)
                    }
                    bundle.putString("PARAM_NOTIF_TITLE", getString(R.string.sending_notification))
                    bundle.putString("PARAM_API_TAG", tag)
                    bundle.putString("PARAM_JSON_OBJECT", buildNotificationJson())
                    intent.putExtra("PARAM_BUNDLE", bundle)
                    startService(intent)
                    showToast(R.string.sending_notification_check_notification_for_details)
                    val properties = HashMap<String, Any>()
                    properties["tutor_id"] = presenter.getDataManager().getUserId()
                    properties["screen_name"] = "notification"
                    Analytics.trackEvent("send_notification_click", properties, this)
                    setResult(RESULT_OK)
                    onBackPressed()
                }
                (applicationContext as ValmeraApplication)
                        .getEventBus()
                        .send(ConfirmDialog())
            }
        }
    }

    /**
     * Divides as integers before rounding, so the code is the whole-number ratio: 1920/1080 gives
     * 1 and 2000/1000 gives 2. The caller passes only positive sizes.
     */
    private fun getAspectRatioCode(width: Int, height: Int): Int {
        val ratio = width / height
        return ratio.toDouble().roundToInt()
    }

    /**
     * The path for remote images: edit calls updateNotification and sets RESULT_OK, while create
     * calls createNotification.
     */
    private fun submitNotification() {
        if (isEditMode) {
            presenter.updateNotification(buildNotificationJson(), notificationId)
            setResult(RESULT_OK)
        } else {
            presenter.createNotification(buildNotificationJson())
        }
    }

    /**
     * Returns the text after the last slash, so ".../banners/top.png" gives "top.png". With no
     * slash, lastIndexOf is -1 and the whole string is returned.
     */
    fun getFileNameFromPath(attachment: String): String {
        return attachment.substring(attachment.lastIndexOf("/") + 1)
    }

    /**
     * Recipient labels, ids and all-flags are added only in create mode. Edit requests carry the
     * text, landing, schedule, SMS and image fields.
     */
    private fun buildNotificationJson(): String {
        val jsonRequestBody = JsonObject()
        jsonRequestBody.addProperty("notificationText", binding.etNotificationDetail.text.toString())
        jsonRequestBody.addProperty("notificationType", binding.etNotificationTitle.text.toString())
        if (!isEditMode) {
            if (recipientLabels != null) {
                // joinToString separates with ", ", so two chips become one comma-separated
                // string.
                jsonRequestBody.addProperty("recipients", recipientLabels!!.joinToString())
            }
            if (isCoursesSelected) {
                val courseArray = JsonArray()
                for (courseItem in selectedCourses!!) {
                    courseArray.add(courseItem.value)
                }
                jsonRequestBody.add("courseIdArr", courseArray)
            }
            // -1 is the not-given value; any other value is sent as is.
            if (allCoursesSelected != -1) {
                jsonRequestBody.addProperty("allCourses", allCoursesSelected)
            }
            if (isBatchesSelected) {
                val batchArray = JsonArray()
                for (batchItem in selectedBatches!!) {
                    batchArray.add(batchItem.value)
                }
                jsonRequestBody.add("batchIdArr", batchArray)
            }
            if (allBatchesSelected != -1) {
                jsonRequestBody.addProperty("allBatches", allBatchesSelected)
            }
            if (isAppDownloadsSelected) {
                jsonRequestBody.addProperty("appDownloads", if (appDownloadsRecipient != null) appDownloadsRecipient!!.value else null)
            }
            if (unselectedBatches != null) {
                val unBatchArray = JsonArray()
                for (batchItem in unselectedBatches!!) {
                    unBatchArray.add(batchItem.value)
                }
                jsonRequestBody.add("unselectedBatchIdArr", unBatchArray)
            }
            if (unselectedCourses != null) {
                val unCourseArray = JsonArray()
                for (courseItem in unselectedCourses!!) {
                    unCourseArray.add(courseItem.value)
                }
                jsonRequestBody.add("unselectCourseIdArr", unCourseArray)
            }
        }
        // landingModel is serialized even when null, in which case Gson writes the string "null".
        jsonRequestBody.addProperty("deeplinkForEdit", Gson().toJson(landingModel))
        if (binding.switchSchedule.isChecked) {
            // Converts the displayed label from the app's date-time format back to the ISO pattern
            // with a literal Z. The calendar only gates this branch.
            scheduleCalendar?.let { jsonRequestBody.addProperty("scheduledAt", DateUtils2.convertDateFormat(binding.tvDateTime.text.toString(), String.format(getString(R.string.comma_separated_full_date_time), DateUtils2.DATE_FORMAT, DateUtils2.TIME_FORMAT), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")) }
        } else {
            // An empty scheduledAt is sent when scheduling is off.
            jsonRequestBody.addProperty("scheduledAt", "")
        }
        jsonRequestBody.addProperty("sendSMS", if (binding.cbSendSms.isChecked) 1 else 0)

        if (!TextUtils.isEmpty(imageUrl)) {
            jsonRequestBody.addProperty("imageUrl", imageUrl)
        }
        if (!TextUtils.isEmpty(imageName)) {
            jsonRequestBody.addProperty("imageName", imageName)
        }
        return Gson().toJson(jsonRequestBody, JsonObject::class.java)
    }

    /**
     * Used for banners from deeplinks and extras. It shows the square banner, takes the file name
     * from the URL, and marks the image as remote so sending skips the upload service.
     */
    private fun setBannerImage(bannerImageUrl: String) {
        binding.lIcon.layoutImagePreview.visibility = View.VISIBLE
        binding.lIcon.llAddImage.visibility = View.GONE
        binding.rlRectangularBanner.visibility = View.GONE
        binding.rlSquareBanner.visibility = View.VISIBLE
        val fileName = getFileNameFromPath(bannerImageUrl)
        this.imageUrl = bannerImageUrl
        imageName = fileName
        isImageFromUrl = true
        val imageView: ImageView = binding.lIcon.ivImagePreview
        Glide.with(getBaseContext()).load(bannerImageUrl).into(imageView)
        binding.lIcon.dvSeperator.visibility = View.GONE
        binding.lIcon.tvImagePreviewName.text = fileName
        binding.lIcon.ivAdd.setImageResource(R.drawable.ic_image_black)
        binding.lIcon.tvBrowseLibrary.setOnClickListener {
            binding.lIcon.layoutImagePreview.visibility = View.GONE
            binding.rlSquareBanner.visibility = View.GONE
            this.imageUrl = ""
            imageName = ""
            isImageFromUrl = false
        }
        binding.svMainContainer.post {
            binding.svMainContainer.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Opens an in-app web view for the image library. If DeeplinkNavigator returns no intent
     * nothing happens; otherwise the pick returns with code 236.
     */
    private fun openWebViewDeeplink(source: String) {
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.setScreen("UTIL_WEBVIEW")
        deeplinkModel.setParamOne("http://library.example/?token={hash}")
        val intent = DeeplinkNavigator.getIntent(this,
                deeplinkModel, presenter.getUserDetails().type)
        intent?.let { startActivityForResult(it, 236) }
    }

    /**
     * Needs both storage write and camera permission. If either is missing, both are requested
     * with code 346, and onPermissionResult opens the picker once they are granted.
     */
    private fun requestStoragePermission(source: String) {
        val properties = hashMapOf<String, Any>("isEdit" to isEditMode, "clickFrom" to source)
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            properties["cameraPermission"] = true
            openFilePicker()
        } else {
            properties["cameraPermission"] = false
            val permissions = presenter.getPermissionEnums(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            askPermissions(346, *permissions)
        }
    }

    companion object
}
