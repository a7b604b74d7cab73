package co.valmera.app.ui.common.liveClasses.courseList

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.ui.base.BaseViewModel
import co.valmera.app.ui.base.Resource
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** Pages through the courses a multi-course live class can be for, optionally filtered by a search text. */
class CourseListLiveViewModel @Inject constructor(
    private val dataManager: DataManager,
    schedulerProvider: SchedulerProvider,
    application: Application,
    firebaseMessaging: FirebaseMessaging,
    compositeDisposable: CompositeDisposable
) : BaseViewModel(dataManager, schedulerProvider, application, firebaseMessaging, compositeDisposable) {

    private val coursesLiveData = MutableLiveData<Resource<Pair<Boolean, CourseListModel>>>()
    private var loading = false
    private var hasMore = true
    private var page = 1
    private var searchQuery: String? = null

    fun getCoursesLiveData(): LiveData<Resource<Pair<Boolean, CourseListModel>>> = coursesLiveData
    fun isLoading() = loading
    fun setLoading(loading: Boolean) { this.loading = loading }
    fun hasMoreItems() = hasMore
    fun setSearchQuery(query: String?) { searchQuery = query }

    /**
     * As the picker calls it: true starts the list again at the first page (a new search), false asks for the next page
     * (the first load, then scrolling).
     */
    fun fetchCourses(isPaginated: Boolean, courseIds: ArrayList<Int>, listType: Int) {
        if (isPaginated) page = 1
        loading = true
        coursesLiveData.value = Resource.loading()
        compositeDisposable.add(dataManager.getLiveCourses(courseIds, searchQuery, page, listType)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                page++
                hasMore = (it.liveCourseListModel?.size ?: 0) > 0 && (it.totalCount ?: 0) > (page - 1) * PAGE_SIZE
                coursesLiveData.value = Resource.success(Pair(isPaginated, it))
            }, {
                loading = false
                coursesLiveData.value = Resource.error(it)
            }))
    }

    companion object {
        /** The server's page size for this list. */
        const val PAGE_SIZE = 20
    }
}
