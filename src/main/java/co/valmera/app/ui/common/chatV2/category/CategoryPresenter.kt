/*
 * Drives the category screen through CategoryContract. fetchCategories loads the offered
 * categories and hands them to onCategorySelected. submitCategories saves the picks and shows the
 * thank-you with the backend's message and deeplink. Both show the loader first and hide it on
 * success or failure; results arrive on the ui scheduler and are dropped once the view has
 * detached. submitCategories sends the set it is given, not the one kept by updateSelection.
 */
package co.valmera.app.ui.common.chatV2.category

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the categories offered to the user and saves the ones picked. */
class CategoryPresenter<V : CategoryContract> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Replaced as a whole by updateSelection, never merged with earlier picks.
     */
    private val selection = HashSet<Category>()

    fun getUser(): UserBaseModel = getDataManager().getCurrentUser()

    fun updateSelection(categories: HashSet<Category>) {
        selection.clear()
        selection.addAll(categories)
    }

    fun fetchCategories() {
        getMvpView().showLoading()
        getCompositeDisposable().add(chatCategories()
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                // The view may have gone while the request ran; then nothing on it is touched.
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().onCategorySelected(it.data)
            }, { onFailed(it) }))
    }

    fun submitCategories(categories: HashSet<Category>) {
        getMvpView().showLoading()
        getCompositeDisposable().add(saveChatCategories(categories)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().showThankYou(it.message, it.deeplink)
            }, { onFailed(it) }))
    }

    /** The backend calls, also made for the student's CategoriesBottomSheet through CategoriesViewModel. */
    fun chatCategories() = getDataManager().getChatCategories()

    /** Saves `{"categoryIds":[...]}`; picking none is the backend's to refuse. */
    fun saveChatCategories(categories: Set<Category>) = getDataManager().saveChatCategories(
        JsonObject().apply { add("categoryIds", JsonArray().apply { categories.forEach { add(it.id) } }) })

    /**
     * Errors that are not a RetrofitException reach handleError as null.
     */
    private fun onFailed(throwable: Throwable) {
        if (!isViewAttached) return
        getMvpView().hideLoading()
        handleError(throwable as? RetrofitException, null, null)
    }

    fun onDestroy() = onDetach()
}
