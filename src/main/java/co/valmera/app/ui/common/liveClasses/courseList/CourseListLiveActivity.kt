/*
 * Shows a searchable, paged list of courses for the user to pick, and returns the picked courses
 * as a parcelable list in the activity result. Courses already chosen arrive in the intent, and
 * their ids, with the entity's own course first, seed the first fetch from the view model. The
 * view model publishes loading, error and success states through live data, and each success hands
 * the loaded list to the adapter. Scrolling to the bottom loads the next page. Typing in the
 * search view restarts a 500 ms timer whose task reloads the list with the query on the main
 * thread.
 */
package co.valmera.app.ui.common.liveClasses.courseList

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus

import co.valmera.app.databinding.CourseListLiveBinding

import co.valmera.app.utils.extensions.isInvalid
import co.valmera.app.utils.extensions.isTrue
import co.valmera.app.utils.extensions.isValidId


import java.util.Timer

class CourseListLiveActivity : BaseActivity(), CourseListLiveAdapter.Listener {

    companion object {
        const val PARAM_ENTITY_ID = "PARAM_ENTITY_ID"
        const val PARAM_COURSE_LIST = "PARAM_COURSE_LIST"
    }

    lateinit var viewModel: CourseListLiveViewModel
    lateinit var binding: CourseListLiveBinding
    lateinit var courseListLiveAdapter: CourseListLiveAdapter
    /**
     * Holds the courses passed in by the caller, and only those marked selected supply ids to
     * fetch requests; it becomes an empty list when none arrived.
     */
    private var selectedCourses: ArrayList<LiveCourseModel>? = null
    /**
     * Gets replaced after each cancel, since a cancelled Timer cannot schedule new tasks.
     */
    private var searchTimer: Timer = Timer()
    /**
     * Lets SearchTimerTask move work from the timer thread to the main thread, and is cleared on
     * destroy and whenever the query becomes empty.
     */
    val mainHandler = Handler()
    private var entityId: Int = -1
    private val listType = 1

    /**
     * Cancels pending searches and posted reloads so none of them run after the activity is gone.
     */
    override fun onDestroy() {
        searchTimer.cancel()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CourseListLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initViewModel()
        setupToolbar()
        entityId = intent.getIntExtra(PARAM_ENTITY_ID, -1)

        if (intent.hasExtra(PARAM_COURSE_LIST)) {
            selectedCourses = intent.getParcelableArrayListExtra(PARAM_COURSE_LIST)
            // Done starts enabled only when the caller passed a non-empty list, and
            // onCourseItemChanged enables it later.
            binding.btnDone.isEnabled = !selectedCourses.isNullOrEmpty() == true
        }

        if (selectedCourses == null) {
            selectedCourses = ArrayList()
        }

        setupSearch()
        setupRecyclerView()
        observeViewModel()

        binding.btnDone.setOnClickListener { _ ->

            val selectedCourses = getSelectedCourses()

            // Done can be enabled while nothing is selected, so the empty case is checked here
            // before any result is set.
            if (selectedCourses.isEmpty()) {
                Toast.makeText(this, getString(R.string.select_at_least_one_course_msg), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val intent = Intent()
            intent.putParcelableArrayListExtra(PARAM_COURSE_LIST, selectedCourses)
            setResult(RESULT_OK, intent)

            finish()
        }
    }

    private fun setupRecyclerView() {
        binding.rvCourses.layoutManager = LinearLayoutManager(this)
        binding.rvCourses.addItemDecoration(
            DividerItemDecoration(
                this,
                LinearLayoutManager.VERTICAL
            )
        )

        courseListLiveAdapter = CourseListLiveAdapter(ArrayList(), this, entityId)
        binding.rvCourses.adapter = courseListLiveAdapter

        val selectedCourseIds = getSelectedCourseIds()
        val allCourseIds = ArrayList<Int>()

        // The entity's own course goes first in the requested ids
        if (entityId.isValidId()) {
            // Example: selected ids [7, 3] with entityId 3 give the request [3, 7], because
            // removing 3 first keeps it from appearing twice.
            selectedCourseIds.remove(entityId)
            allCourseIds.add(entityId)
        }

        allCourseIds.addAll(selectedCourseIds)

        viewModel.fetchCourses(
            isPaginated = false,
            allCourseIds,
            listType = listType
        )
        binding.rvCourses.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads the next page only when scrolling has stopped at the bottom, no fetch is
                // running and the view model reports more items.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!recyclerView.canScrollVertically(1)) {
                        if (!viewModel.isLoading()) {
                            if (viewModel.hasMoreItems()) {
                                loadCourses(false)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Unlike the first fetch in setupRecyclerView, this one sends the selected ids without moving
     * the entity's course to the front.
     */
    fun loadCourses(isPaginated: Boolean) {
        viewModel.fetchCourses(
            isPaginated,
            getSelectedCourseIds(),
            listType = listType
        )
    }

    /**
     * Any item change enables Done and nothing here disables it, so an empty selection is caught
     * by the Done click handler.
     */
    override fun onCourseItemChanged(courseModel: LiveCourseModel, itemCount: Int, isSelectionEmpty: Boolean) {
        if (!binding.btnDone.isEnabled)
            binding.btnDone.isEnabled = true
    }

    /**
     * Collects the ids of intent-supplied courses whose selected flag is true; courses without an
     * id are skipped.
     */
    fun getSelectedCourseIds(): ArrayList<Int> {
        val selectedCourseIds = ArrayList<Int>()
        selectedCourses?.forEach {
            if (it.isSelected.isTrue()) {
                it.courseId?.let { id ->
                    selectedCourseIds.add(id.toInt())
                }
            }
        }

        return selectedCourseIds
    }

    /**
     * Walks the adapter items in order, keyed by course id, so a course listed more than once
     * counts once, and its last occurrence decides. Example: A(id 5, selected), B(id 9, selected),
     * A'(id 5, not selected) give [B], because A' removes key 5 and is not re-added.
     */
    fun getSelectedCourses(): ArrayList<LiveCourseModel> {
        val selectedCourses = LinkedHashMap<Int, LiveCourseModel>()
        courseListLiveAdapter.getItems().forEach { liveCourseModel ->
            val courseId: Int = liveCourseModel.courseId ?: -1
            // An item with no id maps to -1 before the isInvalid check.
            if (courseId.isInvalid()) return@forEach
            if (selectedCourses.containsKey(courseId)) selectedCourses.remove(courseId)
            if (liveCourseModel.isSelected.isTrue()) selectedCourses[courseId] = liveCourseModel
        }
        return ArrayList(selectedCourses.values)
    }


    fun onCoursesLoaded(isPaginated: Boolean, courseListModel: CourseListModel) {
        // Clears the view model's loading flag so the scroll listener may request the next page.
        viewModel.setLoading(false)
        // A response without a live course list leaves the adapter unchanged.
        courseListModel.liveCourseListModel?.let { liveCourseListModel ->
            courseListLiveAdapter.updateList(isPaginated = isPaginated, liveCourseListModel)
        }
    }

    private fun observeViewModel() {
        viewModel.getCoursesLiveData().observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.ERROR -> {
                    hideLoading()
                    // Falls back to a generic message when the error carries none.
                    val errorMessage = resource.error?.localizedMessage ?: getString(R.string.some_error_occurred)
                    onError(errorMessage)
                }

                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The data pair holds the isPaginated flag of the request and the loaded
                    // model; a success with null data throws here.
                    onCoursesLoaded(
                        resource.data?.first!!,
                        resource.data!!.second
                    )
                }

                else -> {}
            }
        }
    }

    private fun initViewModel() {
        // Injection has to run before the provider call, because the provider call reads the
        // injected viewModelFactory.
        getActivityComponent()?.inject(this)
        viewModel = ViewModelProvider(this, viewModelFactory)[CourseListLiveViewModel::class.java]
    }

    private fun setupSearch() {
        binding.layoutSearch.searchView.findViewById<View>(R.id.search_plate)
                .setBackgroundColor(resources.getColor(R.color.white))

        // Tapping the bar or the icon opens the collapsed search view and hides the title.
        binding.layoutSearch.layoutSearchBar.setOnClickListener {
            if (binding.layoutSearch.searchView.isIconified) {
                binding.layoutSearch.tvTitle.visibility = View.GONE
                binding.layoutSearch.searchView.setIconified(false)
            }
        }
        binding.layoutSearch.ivSearch.setOnClickListener {
            if (binding.layoutSearch.searchView.isIconified) {
                binding.layoutSearch.tvTitle.visibility = View.GONE
                binding.layoutSearch.searchView.setIconified(false)
            }
        }

        binding.layoutSearch.searchView.setOnSearchClickListener { binding.layoutSearch.tvTitle.visibility = View.GONE }
        // Losing focus with an empty query collapses the search and shows the title again, while a
        // non-empty query stays open.
        binding.layoutSearch.searchView.setOnQueryTextFocusChangeListener { _, queryTextFocused ->
            if (!queryTextFocused) {
                if (binding.layoutSearch.searchView.query.toString().isEmpty()) {
                    binding.layoutSearch.searchView.onActionViewCollapsed()
                    binding.layoutSearch.tvTitle.visibility = View.VISIBLE
                }
            }
        }

        binding.layoutSearch.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the view, since searching happens on
                // text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the text cancels any pending search and reloads right away without a
                // query.
                if (TextUtils.isEmpty(newText)) {
                    searchTimer.cancel()
                    mainHandler.removeCallbacksAndMessages(null)
                    // Skips the reload while the search view has zero width.
                    if (binding.layoutSearch.searchView.width > 0) {
                        viewModel.setSearchQuery(null)
                        loadCourses(true)
                    }
                } else {
                    // Restart the timer so the search runs only after typing pauses
                    searchTimer.cancel()
                    searchTimer = Timer()
                    // Example: typing "a" then "ab" within 500 ms cancels the task for "a", so
                    // only "ab" is searched, 500 ms after the last keystroke.
                    searchTimer.schedule(SearchTimerTask(this@CourseListLiveActivity, newText), 500)
                }
                return true
            }
        })
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            it.title = getString(R.string.go_live)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // The back arrow behaves like system Back and leaves without setting a result.
        binding.toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }
}
