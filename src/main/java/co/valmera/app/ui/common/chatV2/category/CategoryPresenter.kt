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

    private val selection = HashSet<Category>()

    fun getUser(): UserBaseModel = getDataManager().getCurrentUser()

    fun updateSelection(categories: HashSet<Category>) {
        selection.clear()
        selection.addAll(categories)
    }

    fun fetchCategories() {
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().getChatCategories()
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().onCategorySelected(it.data)
            }, { onFailed(it) }))
    }

    /** Saves `{"categoryIds":[...]}`; picking none is the backend's to refuse. */
    fun submitCategories(categories: HashSet<Category>) {
        val ids = JsonArray().apply { categories.forEach { add(it.id) } }
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().saveChatCategories(JsonObject().apply { add("categoryIds", ids) })
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                if (!isViewAttached) return@subscribe
                getMvpView().hideLoading()
                getMvpView().showThankYou(it.message, it.deeplink)
            }, { onFailed(it) }))
    }

    private fun onFailed(throwable: Throwable) {
        if (!isViewAttached) return
        getMvpView().hideLoading()
        handleError(throwable as? RetrofitException, null, null)
    }

    fun onDestroy() = onDetach()
}
