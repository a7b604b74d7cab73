/*
 * Runs the camera and microphone check shown before a live session starts, then launches
 * LiveSessionActivity with the chosen settings. onCreate reads the intent extras into
 * SessionViewModel, wires the views, and starts camera and audio setup once both CAMERA and
 * RECORD_AUDIO are held, asking for them otherwise. SessionViewModel holds all shared state:
 * camera and mic toggles, lens facing, session fields and the amplitude monitor and sensor. The
 * click handlers and AmplitudeListener read that state back. CameraX binds the preview to this
 * activity's lifecycle, and the microphone level reaches the progress dots through a main-looper
 * Handler.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.utils.ViewUtils
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import co.valmera.app.databinding.ActivitySessionPreviewBinding
import javax.inject.Inject
import co.valmera.app.data.DataManager
import co.valmera.app.utils.Logger
import co.valmera.app.utils.PermissionUseCase
import co.valmera.app.ui.antmedia.ui.session.audio.AmplitudeMonitor
import co.valmera.app.ui.antmedia.ui.session.audio.AudioDataListener
import co.valmera.app.ui.antmedia.ui.session.audio.AudioAmplitudeSensor
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.antmedia.ui.session.viewmodel.SessionViewModel

class SessionPreviewActivity : BaseActivity() {

    @Inject
    lateinit var dataManager: DataManager

    private lateinit var binding: ActivitySessionPreviewBinding

    /**
     * Stays null until initCameraProvider runs, so every use goes through a safe call and does
     * nothing before permissions are granted.
     */
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null

    private val viewModel: SessionViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(SessionViewModel::class.java)
    }

    /**
     * Lazy, so the listener is only built when initAudioListeners first hands it to the
     * AmplitudeMonitor.
     */
    private val amplitudeListener: AmplitudeListener by lazy { AmplitudeListener(this@SessionPreviewActivity) }

    /**
     * Created in initAudioListeners; until then AmplitudeListener's post is skipped by the safe
     * call and no dot updates happen.
     */
    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is added, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // FLAG_SECURE keeps the camera preview out of screenshots and off non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        savedInstanceState?.putBoolean("IS_PERMISSION_DIALOG_CANCELABLE", false)
        super.onCreate(savedInstanceState)
        binding = ActivitySessionPreviewBinding.inflate(layoutInflater)
        val liveSessionViewModel =
            ViewModelProvider(
                this,
                viewModelFactory
            ).get(LiveSessionViewModel::class.java)

        observeViewModel()
        setContentView(binding.root)
        viewModel.setSessionType(intent?.getIntExtra("PARAM_TYPE", -1) ?: -1)
        viewModel.setNewServiceEnabled(intent?.getBooleanExtra("PARAM_IS_NEW_SERVICE_ENABLED", false) ?: false)
        setupActionBar()
        readIntentData()
        getActivityComponent().inject(this@SessionPreviewActivity)
        // Camera and audio setup need both permissions; if either is missing, only the missing
        // ones are requested and onPermissionResult finishes the setup or closes the screen.
        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO))
            initCamera()
        else {
            val missingPrmissions =
                viewModel.getMissingPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            val pReq = PermissionUseCase.Request(1026, missingPrmissions)
           requestPermission(pReq)
        }
        setupViews()
        // The extra is JSON; when it is absent, paramList is null and null is passed on to the
        // view model.
        val paramList =
            intent.getStringExtra("PARAM_LIST")?.let { Gson().fromJson(it, ParamList::class.java) }
        viewModel.setParamList(paramList)
    }

    private fun readIntentData() {
        Logger.d("SessionPreviewActivity", "getIntentData: ")
        viewModel.setExistingSession(intent.getStringExtra("PARAM_IS_EXISTING_SESSION"))
        // The title is stored on the activity so that setupViews can copy it into tvTitle, which
        // requires this call to run before setupViews.
        title = intent.getStringExtra("PARAM_TITLE")
        viewModel.setSessionTitle(intent.getStringExtra("PARAM_TITLE") ?: "")
        viewModel.setWhoCalledMe(intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: "")
        viewModel.setTrialClass(intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false))
        viewModel.setAgora(intent.getIntExtra("PARAM_IS_AGORA", -1))
        // The id is only parsed when it is neither empty nor the literal text "null"; otherwise
        // the view model keeps whatever live session id it already had.
        if (ViewUtils.isNotEmpty(intent.getStringExtra("LIVE_SESSION_ID")) && intent.getStringExtra("LIVE_SESSION_ID") != "null") {
            val sessionId: String? = intent.getStringExtra("LIVE_SESSION_ID")
            viewModel.setLiveSessionId(sessionId?.toInt() ?: -1)
        }
    }

    /**
     * Both response versions carry the same hybridSession flag, at different nesting depths, and
     * both lead to setHybridSessionVisible.
     */
    private fun applyHybridSession(response: JoinHMSSessionResponseModel) {
        val hybridSession: Boolean = response.data.hybridSession
        setHybridSessionVisible(hybridSession)
    }

    private fun applyHybridSessionV3(response: JoinHmsSessionResponseV3) {
        val hybridSession: Boolean = response.data.hms.hybridSession
        setHybridSessionVisible(hybridSession)
    }

    /**
     * Hybrid sessions show the private chat switch with its heading and description; otherwise all
     * four views are hidden together.
     */
    private fun setHybridSessionVisible(hybridSessionEnabled: Boolean) {
        if (hybridSessionEnabled) {
            ViewUtils.show(binding.switchPrivateChat)
            ViewUtils.show(binding.tvCustomisations)
            ViewUtils.show(binding.tvPrivateChat)
            ViewUtils.show(binding.tvPrivateChatDescription)
        } else {
            ViewUtils.hide(binding.switchPrivateChat)
            ViewUtils.hide(binding.tvCustomisations)
            ViewUtils.hide(binding.tvPrivateChat)
            ViewUtils.hide(binding.tvPrivateChatDescription)
        }
    }

    private fun setupActionBar() {
        supportActionBar?.hide()
        // Sticky immersive mode hides the status and navigation bars; a swipe brings them back
        // only briefly, and the layout stays full screen.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    private fun observeViewModel() {
        viewModel.getHybridSessionLiveData().observe(this) {
            applyHybridSession(it)
        }

        viewModel.getHybridSessionV3LiveData().observe(this) {
            applyHybridSessionV3(it)
        }
    }

    /**
     * A granted Request starts the camera and audio. A denied Request, or any other use case,
     * shows a toast and closes the preview, because the screen cannot work without these
     * permissions.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        super.onPermissionResult(permissionUseCase)
        when (permissionUseCase) {
            is PermissionUseCase.Request -> {
                if (permissionUseCase.isGranted()) {
                    initCamera()
                } else {
                    showToast(getString(R.string.camera_audio_permission_required))
                    finish()
                }
            }
            else -> {
                showToast(getString(R.string.camera_storage_permission_required))
                finish()
            }
        }
    }

    private fun setupViews() {

        binding.tvTitle.text = this@SessionPreviewActivity.title

        binding.cameraButton.setOnClickListener {
            // The new state is written to the view model first, and the branch below reads it back
            // from there.
            val cameraEnabled = !viewModel.isCameraEnabled()
            viewModel.setCameraEnabled(cameraEnabled)
            // Update UI accordingly
            if (viewModel.isCameraEnabled()) {
                // Turning the camera on rebinds the preview with the current lens facing and hides
                // the placeholder. Turning it off unbinds every use case and shows the profile
                // image placeholder instead.
                cameraProviderFuture?.let { bindPreview(it.get()) }
                binding.cameraButton.setImageDrawable(ContextCompat.getDrawable(this@SessionPreviewActivity, R.drawable.ic_live_class_video_enabled))
                binding.cameraButton.background = ContextCompat.getDrawable(this@SessionPreviewActivity, R.drawable.circular_bg_live_class_buttons_enabled)
                viewModel.setTutorVideoEnabled(true)
                ViewUtils.hide(binding.includeTutorVideoDisabledLayout.root)

            } else {
                cameraProviderFuture?.let { it.get().unbindAll() } // Stop the camera
                viewModel.setTutorVideoEnabled(false)
                binding.cameraButton.setImageDrawable(ContextCompat.getDrawable(this@SessionPreviewActivity, R.drawable.ic_live_class_video_disabled))
                binding.cameraButton.background = ContextCompat.getDrawable(this@SessionPreviewActivity, R.drawable.circular_bg_live_class_buttons_disabled)
                // Called before the placeholder is shown, so it already has the right message for
                // the current mic state when it appears.
                updateDisabledMessage()
                showTutorPlaceholder()
            }
            val map = HashMap<String, Any>()
            map.put("status", viewModel.isCameraEnabled())
            Analytics.trackEvent(
                "live_class_preview_camera",
                map,
                this
            )
        }

        binding.micButton.setOnClickListener {
            viewModel.setMicEnabled(!viewModel.isMicEnabled())
            // Update UI accordingly
            if (viewModel.isMicEnabled()) {
                binding.micButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_live_class_mic_enabled
                    )
                )
                binding.micButton.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_enabled)
                viewModel.setTutorAudioEnabled(true)
                updateDisabledMessage()
            } else {
                viewModel.setMicEnabled(false)
                binding.micButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_live_class_mic_disabled
                    )
                )
                binding.micButton.background = ContextCompat.getDrawable(this, R.drawable.circular_bg_live_class_buttons_disabled)
                viewModel.setTutorAudioEnabled(false)
                updateDisabledMessage()
                // Passing -1 clears the amplitude dots. updateAmplitudeDots also stops drawing
                // while the mic is off, so the dots stay cleared.
                binding.progressDots.setCurrentProgressDot(-1)
            }
            val map = HashMap<String, Any>()
            map.put("status", viewModel.isMicEnabled())
            Analytics.trackEvent(
                "live_class_preview_mic",
                map,
                this
            )
        }

        binding.closeButton.setOnClickListener {
            finish()
        }

        val cameraArrayAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_camera_devices,
            android.R.layout.simple_spinner_item
        )
        cameraArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.cameraSpinner.adapter = cameraArrayAdapter

        binding.cameraSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner position 0 maps to CameraX LENS_FACING_BACK (1) and position 1 to
                // LENS_FACING_FRONT (0); any other position falls back to the back lens.
                val camera = when (position) {
                    0 -> 1
                    1 -> 0
                    else -> 1
                }
                viewModel.setCameraFacing(camera)
                // A facing change rebinds the live preview only when the camera is on and the
                // provider has been requested. Otherwise the facing is only stored for the next
                // bind.
                if (viewModel.isCameraEnabled() && cameraProviderFuture != null) {
                    cameraProviderFuture?.let { bindPreview(it.get()) }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Do nothing
            }
        }

        // Set after the listener is attached, so the selection callback runs and stores front
        // facing (0) as the starting lens.
        binding.cameraSpinner.setSelection(1)

        val micArrayAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.live_class_mic_devices,
            android.R.layout.simple_spinner_item
        )
        micArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // No selection listener is attached, so the mic spinner's choice is not stored anywhere.
        binding.micSpinner.adapter = micArrayAdapter

        binding.goLiveButton.setOnClickListener {
            // The switch state is saved to the view model first because the intent below reads it
            // back through isPrivateChatEnabled.
            onPrivateChatToggled(binding.switchPrivateChat.isChecked)

            // The result of the user role comparison is passed as a boolean argument, and the
            // original PARAM_LIST JSON string is forwarded unchanged.
            startActivity(
                LiveSessionActivity.createIntent(
                    this@SessionPreviewActivity,
                    dataManager.getUserRole() == 3,
                    viewModel.getSessionId().toString(),
                    false,
                    viewModel.getExistingSession(),
                    viewModel.getWhoCalledMe(),
                    null,
                    viewModel.getAgoraValue(),
                    intent.getStringExtra("PARAM_LIST"),
                    "",
                    viewModel.isNewServiceEnabled(),
                    viewModel.isTrialClass(),
                    viewModel.getCameraFacing(),
                    viewModel.isPrivateChatEnabled(),
                    viewModel.getBatchId(),
                    viewModel.getSessionTitle()
                )
            )
            // Finishing after the launch removes the preview from the back stack.
            finish()
        }
    }

    /**
     * Runs only once both permissions are held, from onCreate or from a granted permission result.
     */
    private fun initCamera() {
        initCameraProvider()
        initAudioListeners()
    }

    private fun initCameraProvider() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor only after the provider future completes, so the
        // get() in bindCameraWhenReady returns without waiting.
        cameraProviderFuture?.addListener({
            bindCameraWhenReady()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun initAudioListeners() {
        // The monitor and sensor are kept in the view model; onResume and onPause start and stop
        // whatever monitor it holds, and do nothing while it is null.
        viewModel.setAmplitudeMonitor(AmplitudeMonitor(amplitudeListener))
        viewModel.setAudioSensor(AudioAmplitudeSensor())
        handler = Handler(Looper.getMainLooper())
    }

    private fun bindCameraWhenReady() {
        cameraProviderFuture?.let { bindPreview(it.get()) }
    }

    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        // Unbinding first releases any earlier preview, so a facing change or a re-enable never
        // leaves two bindings on the camera.
        cameraProvider.unbindAll()
        val preview = Preview.Builder().build()
        // getCameraFacing holds the CameraX lens constant set by the spinner (0 for front, 1 for
        // back).
        val cameraSelector = CameraSelector.Builder().requireLensFacing(viewModel.getCameraFacing()).build()
        preview.setSurfaceProvider(binding.previewView.surfaceProvider)
        // bindToLifecycle ties the camera to this activity, so CameraX opens and closes it as the
        // activity starts and stops.
        val camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview)
    }

    override fun onResume() {
        super.onResume()
        viewModel.getAmplitudeMonitor()?.start()
    }

    override fun onPause() {
        super.onPause()
        viewModel.getAmplitudeMonitor()?.stop()
    }

    /**
     * Receives raw audio bytes from the AmplitudeMonitor and turns them into the level shown by
     * the progress dots.
     */
    private inner class AmplitudeListener(private val activity: SessionPreviewActivity) : AudioDataListener {

        override fun onAudioData(data: ByteArray) {
            // The sensor is fed before it is read, so getAmplitude reflects this buffer. If no
            // sensor is set, the value is null and no dots change.
            activity.viewModel.getAudioSensor()?.feed(data)
            val amplitudeValue = activity.viewModel.getAudioSensor()?.getAmplitude()
            Log.i("SessionPreviewActivity", "Amplitude: ==>>>>> $amplitudeValue")

            // The UI update is posted to the main-looper handler, so view changes run on the main
            // thread whichever thread delivered the audio.
            activity.handler?.post {
                updateAmplitudeDots(amplitudeValue)
            }
        }

        private fun updateAmplitudeDots(amplitudeValue: Int?) {
            // Update UI based on amplitude
            if (activity.viewModel.isMicEnabled()) {
                // Update control bar dots
                amplitudeValue?.let {
                    // The square root compresses the range before dividing by 10, which picks a
                    // dot index. For example, 2500 gives sqrt 50, so dot 5; 400 gives 20, so dot
                    // 2; anything below 100 gives 0.
                    val amplitude = kotlin.math.sqrt(amplitudeValue.toDouble()).toInt() / 10
                    activity.binding.progressDots.setCurrentProgressDot(amplitude)
                }
            }
        }
    }

    /**
     * Glide loads the profile image URL from DataManager into the placeholder avatar while the
     * camera is off.
     */
    private fun showTutorPlaceholder() {
        ViewUtils.show(binding.includeTutorVideoDisabledLayout.root)
        val profilePic = dataManager.getProfileImageUrl()
        Glide.with(this)
            .load(profilePic)
            .into(binding.includeTutorVideoDisabledLayout.ivTutorImage)
    }

    private fun updateDisabledMessage() {
        // Both off selects the mic-and-video message; otherwise the video-only message is used,
        // even when only the mic is off.
        if (viewModel.isMicEnabled() == false && viewModel.isCameraEnabled() == false) {
            binding.includeTutorVideoDisabledLayout.tvDisabledMessage.text =
                getString(R.string.you_have_turned_off_their_mic_and_video)
        } else {
            binding.includeTutorVideoDisabledLayout.tvDisabledMessage.text =
                getString(R.string.you_has_turned_off_their_video)
        }
    }

    private fun onPrivateChatToggled(isEnabled: Boolean) {
        Logger.d("SessionPreviewActivity", "updateTutorPrivateChatValue: $isEnabled")
        viewModel.setPrivateChatEnabled(isEnabled)
    }

    companion object {
        /**
         * Builds the launch intent with the same extra keys that onCreate and readIntentData read
         * back. The session id is stored as a String and parsed with toInt on arrival.
         */
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            existingSession: String?,
            whoCalledMe: String,
            isTrialClass: Boolean?,
            isAgora: Int?,
            title: String?,
            type: Int,
            shouldUseNewServices: Boolean
        ): Intent {
            return Intent(context, SessionPreviewActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_TITLE", title)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_IS_NEW_SERVICE_ENABLED", shouldUseNewServices)

        }
    }
}
