/*
 * Shows a screen with the current organisation, API label and endpoint URLs, and lets the user
 * edit the environment configuration in place. onCreate injects the EnvironmentConfig, closes the
 * screen if the environment is not valid, and then renderUi fills the text fields and wires the
 * buttons. Show Config builds one radio button per environment and, under each one, a radio group
 * of URLs for every vertical; checking a URL writes its index straight into the shared config
 * objects. Save validates the org fields, copies them into the config and asks the view model for
 * an update. A successful update event from configEvent then saves the config.
 */
package co.valmera.app

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.config.BuildInfoViewModel
import co.valmera.app.config.ConfigFormatter
import co.valmera.app.config.EnvClickListener
import co.valmera.app.config.EnvironmentConfig
import co.valmera.app.config.Resource
import co.valmera.app.config.Vertical
import co.valmera.app.utils.socket.ChatSocketHelper
import co.valmera.app.utils.extensions.envIsSelected
import co.valmera.app.utils.extensions.hideKeyboard
import co.valmera.app.utils.extensions.isNumeric
import co.valmera.app.utils.extensions.toast
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.databinding.ActivityBuildInfoBinding
import co.valmera.app.databinding.ItemEnvBinding
import co.valmera.app.databinding.ItemVerticalBinding
import co.valmera.app.utils.Logger
import javax.inject.Inject

class ValmeraBuildInfo : BaseActivity() {

    @Inject
    lateinit var environment: EnvironmentConfig

    lateinit var viewModel: BuildInfoViewModel
    lateinit var binding: ActivityBuildInfoBinding

    /**
     * Guards buildEnvironmentViews so that repeated Show clicks don't add a second set of rows.
     * onAddUrlClicked clears it after removing the views, which forces a rebuild.
     */
    private var environmentsBuilt = false

    /**
     * These action keys are sent to performAction and matched again in onConfigEvent, so both
     * sides must use the same strings.
     */
    private val updateAction = "UPDATE"
    private val deleteAction = "DELETE"

    /**
     * Environment radio buttons get the id envIdBase + index, and the same base is handed to
     * EnvClickListener. Vertical rows get verticalIdBase + index.
     */
    private val envIdBase = 19830
    private val verticalIdBase = 29830

    /**
     * Holds the environment radio buttons in order and is shared with each EnvClickListener. It is
     * cleared at the start of every build so it matches the current rows.
     */
    private val envRadioButtons = mutableListOf<RadioButton>()


    private val logTag = ValmeraBuildInfo::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuildInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // renderUi reads environment, so injection has to come first.
        activityComponent.inject(this)
        // When the environment is invalid, the screen finishes and returns early, so viewModel and
        // the UI are never set up.
        if (!EnvironmentConfig.isValidEnvironment(application)) {
            finish()
            return
        }
        viewModel = ViewModelProvider(this, viewModelFactory)[BuildInfoViewModel::class.java]
        renderUi()
    }


    /**
     * Returns an int in 0 until 30000 to use as the starting id for a vertical's URL buttons. For
     * example, 0.5 gives 15000, so that vertical's URLs get 15000, 15001 and so on.
     */
    private fun randomId(): Int {
        return (Math.random() * 30000).toInt()
    }

    // region - UI BUILDER
    private fun renderUi() {
        Log.v(logTag, "ENV: BuildInfo " + environment)
        with(binding) {
            tvEnvironmentInfo.text = "${environment.config.orgId} - ${environment.config.orgCode} | ${environment.apiConfig.label}"
            tvVersionCode.text = "47"
            tvVersionName.text = "1.4.89.4"
            tvBaseUrl.text = ConfigFormatter.baseUrl(environment.apiConfig)
            tvWebUrl.text = ConfigFormatter.webUrl(environment.apiConfig)
            tvCdnUrl.text = ConfigFormatter.cdnUrl(environment.apiConfig)
            tvSocketUrl.text = ChatSocketHelper.getSocketUrl()
            tvLiveUrl.text = ConfigFormatter.liveUrl(environment.apiConfig)
            tvStoreUrl.text = ConfigFormatter.storeUrl(environment.apiConfig)
            tvChatUrl.text = ConfigFormatter.chatUrl(environment.apiConfig)
            tvAnalyticsUrl.text = ConfigFormatter.analyticsUrl(environment.apiConfig)

            btShowConfig.setOnClickListener { onShowConfigClick(it) }
            btHideConfig.setOnClickListener { onHideConfigClick(it) }
            btSaveConfig.setOnClickListener { onSaveClick(it) }
            btDeleteSavedConfig.setOnClickListener {
                onDeleteClick(it)
            }
            // Update and delete results come back through this LiveData rather than from
            // performAction directly.
            viewModel.configEvent.observe(this@ValmeraBuildInfo) { onConfigEvent(it) }
        }
    }

    // endregion - UI BUILDER

    private fun buildEnvironmentViews(env: EnvironmentConfig) {
        if (environmentsBuilt) return
        val config = env.config
        binding.etOrgId.setText(config.orgId)
        binding.etOrgCode.setText(config.orgCode)
        envRadioButtons.clear()

        // new environment set
        val environmentSets = env.config.environments
        val envCheckableViews = mutableListOf<View>()

        environmentSets.forEachIndexed { i, e ->
            // Environment settings views
            val envBinding =
                ItemEnvBinding.inflate(layoutInflater, binding.llEnvContainer, false)
            // Only the environment at selectedIndex starts checked and has its URL buttons
            // enabled. The container's visibility is taken from envIsSelected.
            val isEnvSelected = env.config.selectedIndex == i
            envBinding.rbName.text = e.name
            envBinding.rbName.tag = e
            envBinding.rbName.isChecked = isEnvSelected
            envRadioButtons.add(envBinding.rbName)
            envCheckableViews.add(envBinding.llVerticalContainer)


            // End Environment settings

            // Environment Vertical Config Views
            val verticalBindings = mutableListOf<RadioGroup>() // used to setEnabled on groups
            e.verticals.forEachIndexed { index, v ->
                val vBinding =
                    ItemVerticalBinding.inflate(layoutInflater, envBinding.llVerticalContainer, false)
                vBinding.root.id = verticalIdBase + index
                vBinding.tvVerticalName.text = v.name
                vBinding.tvVerticalName.setOnClickListener { onAddUrlClicked(v) }
                // Each vertical gets one random base, and each URL button id is baseId + its
                // index, so onVerticalToggled recovers the index as id - baseId. For example,
                // baseId 15000 and the third URL give id 15002 and index 2.
                val baseId = randomId()
                // One listener is shared by all URL buttons of this vertical and captures its
                // baseId.
                val listener =
                    CompoundButton.OnCheckedChangeListener { radioButton, _ ->
                        onVerticalToggled(baseId, radioButton)
                    }
                v.urls.forEachIndexed { i_k, url ->
                    val verticalRadioButton =
                        RadioButton(vBinding.root.context)
                    with(verticalRadioButton) {
                        layoutParams =
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                        textSize = 14f
                        id = baseId + i_k
                        text = url
                        // The button is checked before the listener is attached, so building the
                        // views does not write back into the config.
                        isChecked = v.selectedIndex == i_k
                        setOnCheckedChangeListener(listener)
                        // The tag lets the shared listener find the Vertical to update.
                        tag = v
                        isEnabled = isEnvSelected
                        vBinding.rgUrlGroup.addView(this)
                    }
                }
                verticalBindings.add(vBinding.rgUrlGroup)
                envBinding.llVerticalContainer.addView(vBinding.root)

            }
            // Checking or unchecking an environment enables or disables every URL button under it.
            envBinding.rbName.setOnCheckedChangeListener { _, isChecked ->
                setGroupsEnabled(
                    verticalBindings,
                    isChecked
                )
            }
            envBinding.rbName.setOnClickListener(
                EnvClickListener(
                    env,
                    envIdBase,
                    envRadioButtons,
                    envCheckableViews
                )
            )
            envBinding.rbName.id = envIdBase + i
            envBinding.llVerticalContainer.visibility = envIsSelected(isEnvSelected)
            binding.llEnvContainer.addView(envBinding.root)
        }
        environmentsBuilt = true
    }

    /**
     * Prompts for a new URL, appends it to the vertical and selects it. It then rebuilds all
     * environment views and saves through the Save button.
     */
    private fun onAddUrlClicked(vertical: Vertical) {
        val inputEt = EditText(this@ValmeraBuildInfo)
        inputEt.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        inputEt.hint = "Enter URL"
        inputEt.height = 250
        AlertDialog.Builder(this@ValmeraBuildInfo)
            .setView(inputEt)
            .setPositiveButton("Add") { di, i ->
                if (inputEt.text.isNullOrBlank()) {
                    inputEt.error = "Please enter URL"
                    showToast("Please enter URL")
                    return@setPositiveButton
                }
                var urls = vertical.urls
                // A new list is built and assigned to urls with the new URL last, so selectedIndex
                // becomes count - 1. For example, two URLs plus one gives index 2.
                var list = mutableListOf<String>()
                list.addAll(urls)
                list.add(inputEt.text.toString())
                vertical.urls = list
                vertical.selectedIndex = vertical.urls.count() - 1
                // The org fields are read before the rebuild, because buildEnvironmentViews resets
                // them from the config. They are put back afterwards so unsaved edits survive.
                val orgId = binding.etOrgId.text.toString()
                val orgCode = binding.etOrgCode.text.toString()
                binding.llEnvContainer.removeAllViews()
                environmentsBuilt = false
                buildEnvironmentViews(environment)
                binding.etOrgId.setText(orgId)
                binding.etOrgCode.setText(orgCode)
                di.dismiss()
                showToast("URL added.")
                // Runs onSaveClick, so the org fields are validated and the config is saved just
                // as with a manual save.
                binding.btSaveConfig.performClick()

            }
            .setNegativeButton("Close") { di, i ->
                di.dismiss()
            }.show()
    }

    private fun onVerticalToggled(
        baseId: Int,
        button: CompoundButton
    ) {

        // The button's tag holds the Vertical. Only a newly checked button writes its index, while
        // the one being unchecked leaves selectedIndex alone.
        val vertical = button.tag as Vertical
        if (button.isChecked) {
            vertical.selectedIndex = button.id - baseId
        }
        Logger.e(logTag, "Config: \n$vertical\nComplete == \n${environment.config}")

    }

    /**
     * Every child of these groups is a RadioButton added in buildEnvironmentViews, so the cast
     * holds.
     */
    private fun setGroupsEnabled(groups: MutableList<RadioGroup>, enabled: Boolean) {
        groups.forEach { rGroup ->
            for (i in 0 until rGroup.childCount) {
                val rButton = rGroup.getChildAt(i) as RadioButton
                rButton.isEnabled = enabled
            }
        }
    }

    private fun onShowConfigClick(view: View) {
        with(binding) {
            configContainer.visibility = View.VISIBLE
            // Views are built on the first show and reused afterwards. The Show button stays
            // disabled until Hide re-enables it.
            buildEnvironmentViews(environment)
            view.isEnabled = false
            binding.svContainer.scrollTo(0, btHideConfig.bottom)
        }
    }

    private fun onHideConfigClick(view: View) {
        binding.configContainer.visibility = View.GONE
        binding.btShowConfig.isEnabled = true
    }

    private fun onSaveClick(view: View) {
        with(binding) {
            etOrgId.error = null
            etOrgCode.error = null
            // Org Id must be non-blank and numeric, and Org Code must be non-blank. The first
            // failing field gets an error and nothing is written to the config.
            val isOrgIdValid = !etOrgId.text.isNullOrBlank()
            val isOrgCodeValid = !etOrgCode.text.isNullOrBlank()
            if (!isOrgIdValid || !isNumeric(etOrgId.text.toString())) {
                etOrgId.error = "Please provide valid Org Id (Numbers only)"
                return
            }
            if (!isOrgCodeValid) {
                etOrgCode.error = "Please provide Org Code"
                return
            }
            // The values go into the shared config object before the update action, since
            // onConfigEvent saves that object.
            val env = environment.config
            env.orgCode = binding.etOrgCode.text.toString()
            env.orgId = binding.etOrgId.text.toString()

            viewModel.performAction(updateAction)
        }
    }

    /**
     * The restore runs only if the user taps Yes while the snackbar is showing.
     */
    private fun onDeleteClick(view: View) {
        val snackbar = Snackbar.make(
            binding.btDeleteSavedConfig,
            "Confirm Restore ?",
            Snackbar.LENGTH_LONG
        ).setAction("Yes") {
            onRestoreConfirmed(it)
        }
        snackbar.show()
    }

    private fun onRestoreConfirmed(view: View) {
        // The toast appears before the delete action is requested and does not wait for its
        // result.
        val msg = "Successfully deleted config file ${environment.configFileName}"
        toast(msg)
        viewModel.performAction(deleteAction)
    }

    private fun onConfigEvent(resource: Resource) {
        // Failed results are ignored, and a successful delete only hides the keyboard.
        if (resource.isSuccess) {
            when (resource.action) {
                updateAction -> {
                    Logger.e(
                        logTag,
                        "Saving Config: \n${environment.config}"
                    )
                    environment.saveConfig(environment.config.copy())
                    toast("Saved Updated Config!")
                }
                deleteAction -> {

                }
            }
            hideKeyboard()
        }
    }

}
