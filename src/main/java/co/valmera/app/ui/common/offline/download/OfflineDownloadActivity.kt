/*
 * Shows the courses downloaded for offline use as a two-column grid, with a debounced search box,
 * swipe-to-refresh, a storage sheet and a no-internet state. On creation it decides whether the
 * stored offline data is still within its validity window; if it is, the list is built at once and
 * courses are fetched in onResume. If it is not, the screen first loads a small remote image to
 * prove the connection works, and only then builds the list and fetches. The presenter does the
 * loading and calls back through the OfflineDownloadView methods, which switch layouts and feed
 * the adapter.
 */
package co.valmera.app.ui.common.offline.download

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import co.valmera.app.utils.analytics.Analytics
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.offline.manager.OfflineManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.databinding.ActivityOfflineDownloadBinding
import co.valmera.app.databinding.BottomSheetStorageBinding
import co.valmera.app.utils.ErrorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import co.valmera.app.data.model.offline.CourseData
import co.valmera.app.data.model.offline.OfflineContent
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import co.valmera.app.utils.ViewUtils
import javax.inject.Inject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Implements OfflineDownloadView so the injected presenter can push course lists, progress changes
 * and course content back into this screen.
 */
class OfflineDownloadActivity : BaseActivity(), OfflineDownloadView {

    private lateinit var binding: ActivityOfflineDownloadBinding

    private var adapter: OfflineCoursesAdapter? = null

    private var offlineManager: OfflineManager? = null

    /**
     * Search text is pushed into searchSubject by the TextWatcher; searchDisposable holds the
     * debounced subscription and is disposed in onDestroy.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null

    lateinit var commonSearchNewUiLayout: ConstraintLayout
    lateinit var etSearch: AppCompatEditText
    /**
     * Set only in onCreate; while true, onResume never fetches, so fetching then comes from the
     * connection check, a result from another screen, or swipe refresh.
     */
    private var cacheExpired = false
    /**
     * True from onCreate until the connectivity image check finishes; it stops onResume from
     * fetching in the meantime and tells the success path to fetch.
     */
    private var pendingRefresh = false
    /**
     * Set when the image check fails with a network-type root cause and passed on to the presenter
     * when the user retries.
     */
    private var timedOut = false

    @Inject
    lateinit var presenter: Presenter<OfflineDownloadView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set ahead, as a result set once the screen is finishing never reaches the caller.
        setResult(Activity.RESULT_OK)

        binding = ActivityOfflineDownloadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        initPresenter()

        //Initialise the offline manager
        offlineManager = (application as ValmeraApplication).getOfflineManager()

        // Offline data is stale once the allowed interval since the last sync has passed
        cacheExpired = presenter.getDataManager()
            .getOfflineDataValidity() > 0 && (System.currentTimeMillis() - presenter.getDataManager().getLastSyncTime()) > presenter.getDataManager()
            .getOfflineDataValidity()

        // The search bar stays hidden until onCoursesLoaded receives at least one course.
        commonSearchNewUiLayout = findViewById(R.id.layout_search_container)
        etSearch = findViewById(R.id.et_search)
        commonSearchNewUiLayout.visibility = View.GONE

        // Example: with a validity of 86,400,000 ms and a last sync 100,000,000 ms ago,
        // cacheExpired is true; a validity of 0 or less never expires.
        if (!cacheExpired)
            setupRecyclerView()
        else {
            // When the data is stale and no network is reported, the list is not built and the
            // retry layout is shown instead.
            if (isNetworkConnected()) {
                pendingRefresh = true
                loadTestImage()
            } else
                showNoInternetState()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        if (item.itemId == R.id.option_1) {
            showStorageBottomSheet()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun showStorageBottomSheet() {

        val storageBottomSheet = BottomSheetDialog(this)
        val binding = BottomSheetStorageBinding.inflate(layoutInflater)

        binding.tvStorageUsed.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_video_storage, 0, 0, 0
        )

        binding.tvAvailableStorage.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_storage_unused, 0, 0, 0
        )

        try {
            // Used storage as a whole percentage of available storage, e.g. used 200 and available
            // 800 give 25.
            val percentage =
                ((application as ValmeraApplication).getUsedStorage() * 100) / ErrorLogger.getAvailableStorage()

            binding.progressStorage.progress = percentage.toInt()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            storageBottomSheet.dismiss()
        }

        binding.tvStorageUsed.text =
            String.format(
                getString(R.string.storage_used),
                ErrorLogger.formatSize((application as ValmeraApplication).getUsedStorage())
            )

        binding.tvAvailableStorage.text =
            String.format(getString(R.string.available_storage), ErrorLogger.formatSize(ErrorLogger.getAvailableStorage()))

        binding.tvDownloadLimit.text =
            String.format(getString(R.string.you_can_download_content_upto), ErrorLogger.formatSize(ErrorLogger.getAvailableStorage()))

        binding.ivClose.setOnClickListener {
            storageBottomSheet.dismiss()
        }

        binding.btnOkay.setOnClickListener {
            storageBottomSheet.dismiss()
        }

        storageBottomSheet.setContentView(binding.root)

        storageBottomSheet.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)

        // The menu title is shown upper-cased using the root locale, so the result does not depend
        // on the device language.
        menu.findItem(R.id.option_1).title = getString(R.string.storage).uppercase(Locale.ROOT)

        return true
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(getString(R.string.offline_downloads))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initPresenter() {
        // Injection must come before attachView, because presenter is a lateinit field filled in
        // by the component.
        getActivityComponent().inject(this)

        presenter.attachView(this)
    }

    /**
     * Builds the search pipeline, a fresh adapter and the refresh listener; it is called from
     * onCreate, onConnectionChecked and the successful image check.
     */
    private fun setupRecyclerView() {
        setupSearch()

        adapter = OfflineCoursesAdapter(
            this,
            ArrayList(),
            ArrayList(),
            object : OfflineCoursesAdapter.Listener {
                override fun onCourseSelected(selectedCourse: CourseData) {
                    presenter.fetchCourseContent(selectedCourse.courseId, selectedCourse.courseName)
                }

                // An item count of 0, e.g. after a search with no matches, shows the no-results
                // layout and hides the list container.
                override fun onItemsCountChanged(itemsCount: Int) {
                    binding.layoutNoSearchResults.root.visibility = ViewUtils.toVisibility(itemsCount <= 0)
                    binding.swipeRefreshLayout.visibility = ViewUtils.toVisibility(itemsCount > 0)
                }
            },
        )

        binding.rvCourses.layoutManager = GridLayoutManager(this, 2)
        binding.rvCourses.adapter = adapter
        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshContent()
        }
    }

    private fun setupSearch() {
        etSearch.hint = getString(R.string.search_courses)
        // Each edit is trimmed and sent to searchSubject; beforeTextChanged also hides the search
        // hint as soon as typing starts.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                binding.searchHint.visibility = View.GONE
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(editable: Editable?) {}
        })

        searchSubject = PublishSubject.create()
        // Debounce emits only after 750 ms without new text, so typing "alg" then "alge" quickly
        // filters once, with "alge"; results are delivered on the main thread, where the adapter
        // is touched.
        searchDisposable = searchSubject
            ?.debounce(750, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ query: String -> this.applySearchFilter(query) }) { throwable: Throwable ->
                this.logError(
                    throwable
                )
            }
    }

    private fun logError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * A blank query is passed to the adapter filter as an empty string, while any other query is
     * passed through unchanged.
     */
    private fun applySearchFilter(query: String) {
        if (query == "") {
            adapter?.filter?.filter("")
        } else {
            adapter?.filter?.filter(query)
        }
    }

    fun fetchCourses() {
        presenter.fetchOfflineCourses()
    }

    /**
     * Any result of RESULT_OK from a screen started here reloads the course list, whatever the
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK)
            fetchCourses()
    }

    /**
     * Called back through the view interface: it hides the retry layout, then builds the list and
     * fetches courses.
     */
    override fun onConnectionChecked() {
        binding.swipeRefreshLayout.visibility = View.VISIBLE
        binding.layoutNoInternet.root.visibility = View.GONE

        setupRecyclerView()
        fetchCourses()
    }

    /**
     * Switches between the course list and the empty-downloads layout by list size and updates the
     * adapter.
     */
    override fun onCoursesLoaded(coursesData: java.util.ArrayList<CourseData>) {
        binding.rlCourses.visibility = ViewUtils.toVisibility(coursesData.size > 0)
        binding.layoutNoDownloads.visibility = ViewUtils.toVisibility(coursesData.size <= 0)
        commonSearchNewUiLayout.visibility = ViewUtils.toVisibility(coursesData.size > 0)
        binding.layoutHeader.viewDivider.visibility = ViewUtils.toVisibility(coursesData.size > 0)

        adapter?.updateCourses(coursesData)

        // The toolbar title carries the total video count across courses, e.g. courses with 3 and
        // 5 videos show 8.
        supportActionBar?.apply {
            var offlineVideosSize = 0

            for (course in coursesData) {
                offlineVideosSize += course.videosCount
            }

            setTitle(
                String.format(
                    getString(R.string.my_downloads_with_size),
                    offlineVideosSize
                )
            )
        }

        binding.swipeRefreshLayout.visibility = ViewUtils.toVisibility(coursesData.size > 0)
    }

    override fun showProgress() {
        if (binding.swipeRefreshLayout != null)
            binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun hideProgress() {
        if (binding.swipeRefreshLayout != null)
            binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun onCoursesDeleted() {}

    /**
     * Opens the files screen for a course unless any content item has expired.
     */
    override fun openCourseFiles(
        dataToProcess: java.util.ArrayList<OfflineContent>,
        courseName: String?
    ) {
        dataToProcess.forEach {
            // An expiry of 0 or less counts as no expiry; any positive time earlier than now
            // counts as expired.
            if (ViewUtils.isNotNull(it.expiryDateCourse) && it.expiryDateCourse.toLong() > 0L && (it.expiryDateCourse ?: 0L) < System.currentTimeMillis()
            ) {
                val snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.this_course_has_expired),
                    Snackbar.LENGTH_SHORT
                )

                val view = snackbar.view

                val tv = view.findViewById<View>(R.id.snackbar_text)
                if (tv is TextView) {
                    tv.setTextColor(ContextCompat.getColor(this, R.color.white))
                }

                // The snackbar action asks the presenter to remove the expired course by its id.
                snackbar.setAction(getString(R.string.okay)) { _ -> presenter.removeExpiredCourse(it.courseId) }
                snackbar.show()

                // Because forEach is inline, this return leaves openCourseFiles itself, so the
                // files screen is not started once an expired item is found.
                return
            }
        }

        startActivity(Intent(this, OfflineDownloadFilesActivity::class.java).apply {
            courseName?.let {
                // The course name is added as an extra only when it is not null.
                putExtra("PARAM_COURSE_NAME", it)
            }
        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops debounced search emissions arriving after the screen is destroyed.
        searchDisposable?.dispose()
    }

    private fun onInternetErrorRetry(view: View) {
        Analytics.trackEvent(
            "offline_downloads_internet_error_state",
            HashMap(),
            this
        )
        // Retry is handed to the presenter only when a network is reported; otherwise only a toast
        // is shown.
        if (isNetworkConnected())
            presenter.retryConnection(offlineManager, timedOut)
        else
            showToast(getString(R.string.network_connection_failed))
    }

    override fun onResume() {
        super.onResume()
        // Skips fetching while the image check is pending or the data is stale; in the normal case
        // this is where the first fetch happens, after onCreate built the list.
        if (!pendingRefresh)
            if (!cacheExpired)
                presenter.fetchOfflineCourses()
    }

    override fun onResumableDownloadsLoaded(resumableDownloadList: ArrayList<OfflineContent>) {}

    // Loads a small remote image to verify that the internet connection actually works
    private fun loadTestImage() {
        println("loadTestImage")
        showProgress()
        // The image is loaded with a 3 s timeout and no disk cache, so a cached copy cannot make a
        // dead connection look alive.
        Glide.with(this)
            .load("https://cdn.assets.example/production/important_dont_delete/android_net_check.png")
            .timeout(3000)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    println("onLoadFailed()")
                    // The UI work runs in a coroutine on the main dispatcher, because Glide may
                    // invoke this listener off the main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        hideProgress()
                        // Only a first root cause of socket timeout, unknown host or connection
                        // failure switches to the no-internet state; other failures only hide the
                        // progress.
                        if (ViewUtils.isGreaterThan(e?.rootCauses?.size, 0)) {
                            when (e?.rootCauses?.get(0)) {
                                is SocketTimeoutException, is UnknownHostException, is ConnectException -> {
                                    println("GlideError: SocketTimeoutException")
                                    timedOut = true
                                    showNoInternetState()
                                }
                            }
                        }
                    }

                    // This runs straight away, before the launched coroutine, so pendingRefresh is
                    // cleared even when no error layout is shown.
                    pendingRefresh = false
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    println("onResourceReady()")
                    // On success the list is built and courses are fetched only if a refresh was
                    // still pending, then the flag is cleared.
                    CoroutineScope(Dispatchers.Main).launch {
                        hideProgress()
                        setupRecyclerView()
                        if (pendingRefresh)
                            fetchCourses()
                        pendingRefresh = false
                    }
                    // Returning true marks the result as handled here, so the target does not also
                    // receive the image.
                    return true
                }
            })
            .submit()
    }

    /**
     * Hides the list and shows the retry layout, wiring its retry and close buttons each time it
     * is shown.
     */
    private fun showNoInternetState() {
        binding.swipeRefreshLayout.visibility = View.GONE
        binding.layoutNoInternet.root.visibility = View.VISIBLE
        binding.layoutNoInternet.btnRetry.setOnClickListener { onInternetErrorRetry(it) }
        binding.layoutNoInternet.btnClose.setOnClickListener { onCloseClick(it) }
    }

    private fun refreshContent() {
        hideKeyboard()
        // Clearing the text also goes through the TextWatcher, so after the debounce the adapter
        // filter is reset to an empty query.
        etSearch.text?.clear()
        fetchCourses()
        binding.swipeRefreshLayout.isRefreshing = false
    }

    private fun onCloseClick(view: View) {
        // finishAffinity closes this activity along with the activities below it in the same task.
        finishAffinity()
    }
}
