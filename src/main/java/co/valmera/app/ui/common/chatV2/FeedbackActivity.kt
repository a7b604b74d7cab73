/*
 * Runs a customer feedback flow backed by FeedbackViewModel: onCreate injects and observes the
 * view model, then requests a feedback form. The first successful response opens a
 * CustomerFeedbackBottomSheet, and later responses refresh that same sheet. The sheet reports
 * answers and submissions back through its Listener methods. A submission that carries a feedback
 * id goes to submitFeedback, and one without an id fetches more feedback instead. A successful
 * submit replaces the sheet with a thank-you dialog, while the view model's submitting flag blocks
 * closing during a submit.
 */
package co.valmera.app.ui.common.chatV2

import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ui.common.chatV2.category.CategoryContract
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.ui.common.chatV2.feedback.FeedbackViewModel
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.ui.base.Resource
import java.util.HashSet

class FeedbackActivity : BaseActivity(), CustomerFeedbackBottomSheet.Listener, CategoryContract {

    lateinit var viewModel: FeedbackViewModel
    /**
     * Stays null until the first successful feedback response, so loading calls made before then
     * do nothing.
     */
    var bottomSheet: CustomerFeedbackBottomSheet? = null


    override fun onClose() {
        // Closing is ignored while a submit is in flight; the flag is cleared on a submit error or
        // when the thank-you dialog appears.
        if (!viewModel.isSubmitting()) finish()
    }

    override fun onSubmitFeedback(message: String?, feedbackId: String?, deeplink: DeeplinkModel?) {
        // A non-empty id means a final answer. The id and deeplink are stored first because the
        // success handler later reads the deeplink back from the view model. Without an id, the
        // message goes to fetchFeedback, and the response refreshes the open sheet.
        if (ViewUtils.isNotEmpty(feedbackId)) {
            viewModel.setSubmitting(true)
            viewModel.setFeedbackId(feedbackId)
            viewModel.setDeeplink(deeplink)
            viewModel.submitFeedback()
        } else {
            viewModel.fetchFeedback(message)
        }
    }

    override fun showThankYou(message: String?, deeplink: DeeplinkModel?) {
        bottomSheet?.dismiss()
        viewModel.setSubmitting(false)
        // The title is the thankyou_with_comma text followed by the user's name and "!".
        val title: String = getString(R.string.thankyou_with_comma) + viewModel.getUser().name + "!"
        // A null or empty server message falls back to the generic community text.
        val description: String =
            if (TextUtils.isEmpty(message)) getString(R.string.we_will_add_you_community_gp)
            else message!!

        val alertButtonText: String = getString(R.string.okay)
        val dialog: ConfirmationDialog = ConfirmationDialog(
            this,
            3,
            R.drawable.ic_publish_dialog,
            title,
            description,
            alertButtonText,
            object : ConfirmationDialog.ConfirmDialogListener {
                override fun onConfirm(requestCode: Int) {
                    // Finishing comes before navigation, and with no deeplink the user simply
                    // leaves the screen.
                    finish()
                    deeplink?.let {
                        DeeplinkNavigator.navigate(this@FeedbackActivity, it, viewModel.getUser().type)
                    }
                }

                override fun onCancel(requestCode: Int) {
                    // no-op
                }
            }, false, isCancelable = false
        )
        dialog.show()
    }

    override fun showLoading() {
        bottomSheet?.showLoading()
    }

    override fun hideLoading() {
        bottomSheet?.hideLoading()
    }

    fun observeViewModel() {

        // Both observers are bound to this activity's lifecycle, so results are only delivered
        // while it is active.
        viewModel.feedbackLiveData.observe(this) {
            handleFeedbackResponse(this, it)
        }

        viewModel.submitLiveData.observe(this) {
            handleSubmitResult(this, it)
        }
    }

    fun showFeedbackSheet(feedbackModel: CustomerFeedbackModel) {
        viewModel.setCustomerFeedbackId(feedbackModel.id)
        val sheet = CustomerFeedbackBottomSheet.newInstance(feedbackModel)
        sheet.setFullHeight(true)
        sheet.setListener(this)
        sheet.show(supportFragmentManager, "CustomerFeedbackBottomSheet")
        bottomSheet = sheet
    }


    private fun handleFeedbackResponse(activity: FeedbackActivity, resource: Resource<CustomerFeedbackResponseModel>) {
        when (resource.status) {

            ResourceStatus.LOADING -> {
                activity.bottomSheet?.showLoading()
            }

            ResourceStatus.SUCCESS ->
                resource.data?.customerFeedbackModel?.let {
                    if (activity.bottomSheet != null) {
                        activity.bottomSheet?.updateFeedback(it)
                    } else {
                        activity.showFeedbackSheet(it)
                    }
                    activity.bottomSheet?.hideLoading()
                }

            ResourceStatus.ERROR -> {
                activity.bottomSheet?.hideLoading()
                // Any fetch error closes the whole screen, including a failed follow-up fetch made
                // after a message.
                activity.finish()
            }
            else -> null
        }
    }

    private fun handleSubmitResult(activity: FeedbackActivity, resource: Resource<Any>) {
        when (resource.status) {

            ResourceStatus.LOADING -> {
                activity.bottomSheet?.showLoading()
            }

            ResourceStatus.SUCCESS -> {
                // The message is used only when the data is a BaseResponseModel; any other type
                // passes null, so the default description appears. The deeplink is the one stored
                // by onSubmitFeedback.
                activity.showThankYou((resource.data as? BaseResponseModel)?.message, activity.viewModel.getDeeplink())
                activity.bottomSheet?.hideLoading()
            }

            ResourceStatus.ERROR -> {
                // Clearing the flag lets onClose work again and allows another submit.
                activity.viewModel.setSubmitting(false)
                activity.bottomSheet?.hideLoading()
            }
            else -> null
        }
    }

    override fun onCategorySelected(category: CategoryResponseModel.CategoryResponse?) {

    }

    fun setupViewModel() {
        activityComponent.inject(this)
        // This must run before observeViewModel and fetchFeedback, which both read the lateinit
        // viewModel.
        viewModel = ViewModelProvider(this, viewModelFactory).get(FeedbackViewModel::class.java)
        observeViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        setupViewModel()
        // Fetching with no message requests the initial feedback form.
        viewModel.fetchFeedback()
    }

    override fun onAnswersSelected(questionIndex: Int, answerSet: HashSet<Option>) {
        // Answers are keyed by question index and kept in the view model rather than here.
        viewModel.updateAnswers(questionIndex, answerSet)
    }

}
