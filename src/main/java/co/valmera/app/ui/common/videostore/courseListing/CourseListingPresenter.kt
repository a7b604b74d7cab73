/*
 * Drives the store course listing through paging state shared by its calls. page is the last page
 * loaded, loaded counts the courses received since the last reset, and total is the server's
 * count. Callers check isLoading and hasMoreItems before asking for the next page. Every courses
 * request takes a new number, and a response whose number is no longer the latest is dropped, so a
 * reset started during a page load wins. Filters and sub-categories load independently and report
 * straight to the view.
 */
package co.valmera.app.ui.common.videostore.courseListing

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the store's courses (search, query and filter parameters), loads filters and sub-categories. */
class CourseListingPresenter<V : CourseListingView> @Inject constructor(
    dataManager: DataManager, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable,
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var page = 0
    private var loaded = 0
    private var total = 0
    private var coursesRequest = 0

    fun isLoading() = loading

    fun hasMoreItems() = loaded < total

    fun isAdmin() = isTutor() && getDataManager().getTutorId() == getDataManager().getUserId()

    /** [reset] starts from the first page; [withoutSearchResults] is kept for the caller's form and not used. */
    fun fetchCourses(reset: Boolean, search: String?, queryParams: HashMap<String, String>, filterParams: HashMap<String, String>,
                     withoutSearchResults: Boolean?) {
        // For example, after pages 1 and 2 have loaded, a call without reset asks for page 3; a
        // reset always asks for page 1.
        val nextPage = if (reset) 1 else page + 1
        val request = ++coursesRequest
        loading = true
        getMvpView().showRefreshing()
        // The query and filter maps are merged into a new map. A filter entry replaces a query
        // entry that has the same key.
        getCompositeDisposable().add(getDataManager().getStoreCourses(nextPage, PAGE_SIZE, search, HashMap(queryParams + filterParams))
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({
                // A stale answer leaves loading and the spinner to the newer request, which will
                // clear them.
                if (request != coursesRequest) return@subscribe
                page = nextPage
                // For example, with 20 loaded, a next page of 20 makes 40, while a reset page of
                // 20 makes 20. Once loaded reaches total, hasMoreItems returns false.
                loaded = (if (reset) 0 else loaded) + it.courseList.courses.size
                total = it.courseList.totalCount
                loading = false
                getMvpView().hideRefreshing()
                getMvpView().onCoursesFetched(reset, it)
            }, {
                if (request != coursesRequest) return@subscribe
                loading = false
                getMvpView().hideRefreshing()
                handleError(it as? RetrofitException, null, null)
            }))
    }

    fun fetchFilters(tabCategoryId: Int) {
        getCompositeDisposable().add(getDataManager().getStoreFilters(tabCategoryId)
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ getMvpView().onFiltersFetched(it) }, { handleError(it as? RetrofitException, null, null) }))
    }

    fun fetchSubCategories(categoryIds: ArrayList<String>) {
        // ArrayList.toString gives [1, 2], and removing the spaces sends [1,2].
        getCompositeDisposable().add(getDataManager().getStoreSubCategories(categoryIds.toString().replace(" ", ""))
            .subscribeOn(getSchedulerProvider().io())
            .observeOn(getSchedulerProvider().ui())
            .subscribe({ getMvpView().onCategoriesFetched(it.data) }, { handleError(it as? RetrofitException, null, null) }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
