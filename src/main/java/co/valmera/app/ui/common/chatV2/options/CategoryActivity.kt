/*
 * Lets the user pick categories in one of two bottom sheets and submits the choice through the
 * injected CategoryPresenter. The IS_FROM_STUDENT extra decides which sheet is used. When it is
 * true, a full-screen CategoriesBottomSheet is built from ImageUtils.getDeeplinkModel(). Otherwise
 * a CategoryBottomSheet opens and the presenter starts loading categories. The presenter is
 * attached after injection in onCreate and released in onDestroy, and showThankYou ends the flow
 * with a dialog that finishes the activity and navigates on.
 */
package co.valmera.app.ui.common.chatV2.options

import android.os.Bundle
import android.text.TextUtils
import co.valmera.app.utils.callbacks.CategoryCallbackListener
import co.valmera.app.ui.common.chatV2.category.CategoryContract
import co.valmera.app.ui.common.chatV2.category.CategoryPresenter
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.dynamiccard.DynamicCardsFragment
import co.valmera.app.ui.common.dynamiccard.bottomsheets.CategoriesBottomSheet
import co.valmera.app.utils.ImageUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmationDialog
import co.valmera.app.data.model.chatV2.events.CategoryEvent
import co.valmera.app.utils.ViewUtils
import co.valmera.app.utils.DeeplinkNavigator
import javax.inject.Inject
import java.util.HashSet

class CategoryActivity : BaseActivity(), CategoryBottomSheet.Listener, CategoryContract,
    CategoryCallbackListener {

    @Inject
    lateinit var presenter: CategoryPresenter<CategoryContract>

    /**
     * This is set only on the non-student path; otherwise it stays null and the loading and
     * selection forwarding methods do nothing.
     */
    var bottomSheet: CategoryBottomSheet? = null
    /**
     * The activity keeps its own copy of the latest selection, and the same instance is handed to
     * the presenter on every change.
     */
    var selectedCategories: HashSet<Category> = HashSet()

    override fun onClose() {
        finish()
    }

    override fun onCategoriesSelected(selectedItems: HashSet<Category>) {
        presenter.submitCategories(selectedItems)
    }

    override fun onSelectionChanged(selectedItems: HashSet<Category>) {
        // Clearing and refilling copies the elements, so later changes the sheet makes to its own
        // set do not reach this one.
        this.selectedCategories.clear()
        this.selectedCategories.addAll(selectedItems)
        presenter.updateSelection(this.selectedCategories)
    }

    override fun showThankYou(message: String?, deeplink: DeeplinkModel?) {
        // On the student path there is no sheet here to dismiss.
        bottomSheet?.dismiss()

        val title: String = getString(R.string.thankyou_with_comma) + presenter.getUser().name + "!"
        val description: String =
            if (TextUtils.isEmpty(message)) getString(R.string.we_will_add_you_community_gp)
            else message!!

        val alertButtonText: String = getString(R.string.okay)
        // Unlike the feedback screen, isCancelable is left at the dialog's default here.
        val dialog = ConfirmationDialog(
            this,
            3,
            R.drawable.ic_publish_dialog,
            title,
            description,
            alertButtonText,
            object : ConfirmationDialog.ConfirmDialogListener {
                override fun onConfirm(requestCode: Int) {
                    finish()
                    if (deeplink == null) {
                        // Without a deeplink, fall back to the chats screen
                        val deeplinkModel = DeeplinkModel()
                        deeplinkModel.screen = "SCREEN_CHATS"
                        DeeplinkNavigator.navigate(
                            this@CategoryActivity,
                            deeplinkModel,
                            presenter.getUser().type
                        )
                    } else {
                        deeplink.let {
                            DeeplinkNavigator.navigate(
                                this@CategoryActivity,
                                it,
                                presenter.getUser().type
                            )
                        }
                    }
                }

                override fun onCancel(requestCode: Int) {
                    // no-op
                }
            },
            false
        )
        dialog.show()
    }

    override fun showLoading() {
        bottomSheet?.showLoading()
    }

    override fun hideLoading() {
        bottomSheet?.hideLoading()
    }

    override fun onRetry() {
        // Retry repeats the fetch that the non-student path started in onCreate.
        presenter.fetchCategories()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)
        // Injection must come before attachView, because presenter is a lateinit filled by
        // injection and reading it earlier throws.
        activityComponent.inject(this)
        presenter.attachView(this)

        // A missing extra counts as false, so the plain CategoryBottomSheet path is taken.
        val isFromStudent = intent.getBooleanExtra("IS_FROM_STUDENT", false)

        if (isFromStudent) {
            showCategoriesSheet()
        } else {
            val bottomSheet = CategoryBottomSheet(this)
            this@CategoryActivity.bottomSheet = bottomSheet
            bottomSheet.show(supportFragmentManager, "OptionsBottomSheet")
            presenter.fetchCategories()
        }
    }

    fun showCategoriesSheet() {
        val data = ImageUtils.getDeeplinkModel()

        // The sheet receives the activity's view model factory, with this activity as its callback
        // target.
        val categorySheet = CategoriesBottomSheet(
            data,
            viewModelFactory,
            this@CategoryActivity,
        )
        categorySheet.setFullScreen(true)
        categorySheet.show(supportFragmentManager, "CategoriesBottomSheet")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released after the activity's own teardown.
        presenter.onDestroy()
    }

    override fun onCategorySelected(category: CategoryResponseModel.CategoryResponse?) {
        bottomSheet?.onCategorySelected(category)
    }

    /**
     * Both confirmation paths submit through the presenter in the same way.
     */
    override fun onCategoriesConfirmed(selectedItems: HashSet<Category>) {
        presenter.submitCategories(selectedItems)
    }

    /**
     * The activity finishes first, then posts a CategoryEvent only when DynamicCardsFragment has a
     * non-empty callback tag; with no tag, no event is sent.
     */
    override fun onCategoryCallback() {
        finish()
        // Notify listeners through the app-wide event bus
        if (ViewUtils.isNotEmpty(DynamicCardsFragment.getCallbackTag())) (application as ValmeraApplication).getEventBus()
            .send(CategoryEvent("CATEGORY_CALLBACK"))
    }

    companion object


}
