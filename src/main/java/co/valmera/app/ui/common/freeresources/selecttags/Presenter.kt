/*
 * Sends a new tag name to the server through the DataManager. It reports the created tag, or the
 * error, back to the attached SelectTagsView, with the loading indicator shown around the call.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Creates the organisation's resource tags. */
class Presenter<V : SelectTagsView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun addNewTag(name: String) {
        getMvpView().showLoading()
        getCompositeDisposable().add(getDataManager().addTag(name)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                getMvpView().hideLoading()
                getMvpView().onItemAdded(it.data)
            }, {
                getMvpView().hideLoading()
                handleError(it as? RetrofitException, null, null)
            }))
    }
}
