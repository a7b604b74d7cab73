/*
 * Exposes fetching the category list and saving the chosen categories as two LiveData streams of
 * Resource, each fed by a presenter call that returns a Rx Single. Both public methods go through
 * load. It marks the target LiveData as loading, runs the Single on the io scheduler and posts
 * success or error on the ui scheduler. Each subscription is added to the inherited
 * compositeDisposable.
 */
package co.valmera.app.ui.common.dynamiccard.bottomsheets

import android.app.Application
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.common.chatV2.category.CategoryContract
import co.valmera.app.ui.common.chatV2.category.CategoryPresenter
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Loads the categories offered to a student and saves the ones picked, through CategoryPresenter's calls. */
class CategoriesViewModel @Inject constructor(
    private val presenter: CategoryPresenter<CategoryContract>,
    dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    /**
     * Holds the state of the category list request: loading first, then success with the response
     * or error with the throwable.
     */
    val categoriesLiveData = MutableLiveData<Resource<CategoryResponseModel>>()
    /**
     * Holds the state of the save request, kept apart from the list so a save never replaces the
     * shown categories.
     */
    val savedLiveData = MutableLiveData<Resource<CategoryResponseModel>>()

    fun fetchCategories() = load(presenter.chatCategories(), categoriesLiveData)

    fun saveCategories(categories: Set<Category>) = load(presenter.saveChatCategories(categories), savedLiveData)

    private fun load(call: Single<CategoryResponseModel>, target: MutableLiveData<Resource<CategoryResponseModel>>) {
        // This is set before subscribing, so observers see loading first. It is a synchronous
        // setValue, so load must be called on the main thread.
        target.value = Resource.loading()
        // Each call adds a new subscription. Calling twice runs two requests, and whichever
        // finishes last sets the final value.
        compositeDisposable.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ target.value = Resource.success(it) }, { target.value = Resource.error(it) }))
    }
}
