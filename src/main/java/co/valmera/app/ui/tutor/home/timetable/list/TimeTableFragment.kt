/*
 * Shows a tutor's timetable for one day at a time and reloads it when the day, search text or
 * filters change. A horizontal strip of days from ErrorLogger.generateDays starts on index 30, and
 * a date picker can jump to any day held in that strip. Every reload goes through fetchTimetable,
 * which hands the selected date, the current SearchView query, activeFilters and filterMode to the
 * presenter. The presenter answers through the TimetableView callbacks showEvents, showLoading,
 * hideLoading and onEventDeleted. The presenter must be injected and attached in onCreateView
 * before setUp runs, because setUp and every listener read it.
 */
package co.valmera.app.ui.tutor.home.timetable.list

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.calendarview.VerticalDayModelSelected
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.timetable.TimetableEvent
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.utils.dialogs.CommonMessageDialog
import co.valmera.app.ui.custom.ScrollCenterLayoutManager
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.student.testdetails.givetest.WebTestActivity
import co.valmera.app.ui.tutor.home.timetable.create.CreateEventActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.valmera.app.databinding.BottomSheetFilterBinding
import co.valmera.app.databinding.FragmentTimetableBinding
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialogListener
import co.valmera.app.utils.DatePickerFactory
import co.valmera.app.utils.DeeplinkNavigator
import co.valmera.app.utils.ErrorLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class TimeTableFragment : BaseFragment(), TimetableView {
    companion object {
        /**
         * Creates the fragment with an empty argument bundle, so onAttach reads
         * TO_PERFORM_API_WORK as false.
         */
        fun newInstance(): TimeTableFragment {
            val args = Bundle()
            val fragment = TimeTableFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The TO_PERFORM_API_WORK key must match the one read in onAttach; when true, setUp loads
         * events even if the fragment is not visible yet.
         */
        fun newInstanceWithWork(toPerformWork: Boolean): TimeTableFragment {
            val args = Bundle()
            args.putBoolean("TO_PERFORM_API_WORK", toPerformWork)
            val fragment = TimeTableFragment()
            fragment.arguments = args
            return fragment
        }
    }

    @Inject
    lateinit var presenter: TimetablePresenterContract<TimetableView>

    private lateinit var binding: FragmentTimetableBinding

    /**
     * Nullable because it is only built in setupDateStrip. Every selected-date lookup goes through
     * dateAdapter?.getSelectedPosition(), so before that point those lookups pass a null date.
     */
    private var dateAdapter: CalendarDaysAdapter? = null
    private lateinit var eventAdapter: TimetableEventAdapter
    /**
     * Days of the strip; index 30 is the one the strip, the first load and the header label all
     * start on.
     */
    private var days: ArrayList<VerticalDayModelSelected>? = null

    private var listener: OnFragmentInteractionListener? = null
    private var helpVideo: HelpVideoData? = null

    // 1 when "My classes" is selected in the filter sheet, else 0
    private var filterMode = 0
    private val disposables = CompositeDisposable()
    private var searchSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * Filter type ids 1, 2 and 3 that were applied from the filter sheet. It only changes on
     * Apply, so edits made in a cancelled sheet never reach fetchTimetable.
     */
    private val activeFilters = HashSet<Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentTimetableBinding.inflate(inflater, container, false)
        // Injection and presenter.attachView happen here, before the view is returned, so the
        // presenter can call back into this view as soon as setUp starts fetching.
        injectDependencies()
        return binding.root
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    override fun setUp(view: View) {
        days = ErrorLogger.generateDays(Calendar.getInstance(), 30)
        // Labels the header with the day at index 30, the same day the strip selects in
        // setupDateStrip and loadInitialEvents fetches.
        binding.tvDate.text = presenter.formatDisplayDate(days?.get(30)?.date)
        binding.ivDateChevron.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_chevron_down_black, requireContext()))
        binding.ivFilter.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_filter_outline, requireContext()))
        setupSearch()
        setupDateStrip()
        setupEventList()
        setupHelpVideo()
        bindClickListeners()
        // Loads at once when the host asked for it, or when the fragment is already visible and
        // BaseFragment's fetched flag is still false. Otherwise the first load waits until the
        // host calls loadInitialEvents.
        if (toPerformApiWork || (isVisible && !isDataFetched())) {
            loadInitialEvents()
        }
    }

    /**
     * Setup initial timetable
     */
    override fun loadInitialEvents() {
        // Fetches index 30 with a reset and marks data as fetched. The marker stops setUp from
        // fetching a second time when the view is rebuilt.
        days?.let {
            if (it.size > 0) {
                fetchTimetable(it[30].date, true)
                setDataFetched(true)
            }
        }
    }

    private fun setupSearch() {
        val searchEditText = binding.searchView.findViewById<View>(R.id.search_plate)
        searchEditText.setBackgroundColor(resources.getColor(R.color.white))
        // Clearing first means a second setupSearch replaces the debounced subscription instead of
        // adding a parallel one that would fetch twice per query.
        disposables.clear()
        // With the 750 ms debounce, a burst of keystrokes becomes one fetch. For example, typing
        // "m", "ma", "mat" within 750 ms emits only "mat", 750 ms after the last key.
        disposables.add(searchSubject
            .debounce(750, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onSearchTextChanged(it)
            }, {
                printError(it)
            }))
        binding.searchView.setOnCloseListener {
            onSearchClosed()
        }
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newText: String): Boolean {
                // Returning true marks the change as handled. The actual reload happens later,
                // when the debounced subject emits.
                searchSubject.onNext(newText)
                return true
            }
        })
    }

    private fun onSearchTextChanged(it: String) {
        // Ignores the emitted text: fetchTimetable reads binding.searchView.query itself, so the
        // request always carries the query as it stands when the fetch runs.
        fetchTimetable(dateAdapter?.getSelectedPosition()?.let { days?.get(it)?.date }, true)
    }

    private fun printError(it: Throwable) {
        it.printStackTrace()
    }

    /**
     * Returning false lets the SearchView go on with its default closing, while the hidden header
     * is brought back. This undoes expandSearch.
     */
    private fun onSearchClosed(): Boolean {
        binding.headerContent.visibility = View.VISIBLE
        return false
    }

    private fun setupDateStrip() {
        binding.rvDays.setHasFixedSize(true)
        binding.rvDays.layoutManager =
            ScrollCenterLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        dateAdapter = CalendarDaysAdapter(activity, days)
        // Selecting index 30 here and scrolling to it below keeps the strip consistent with the
        // label and the first fetch in setUp.
        dateAdapter?.setInitialPosition(30)
        // A tap on a day updates the label, centres that day and reloads from its first page.
        // Paging state for the previous day is dropped by the reset flag.
        dateAdapter?.setOnDayClickListener { position ->
            binding.tvDate.text = presenter.formatDisplayDate(days?.get(position)?.date)
            binding.rvDays.smoothScrollToPosition(position)
            fetchTimetable(days?.get(position)?.date, true)
        }
        binding.rvDays.adapter = dateAdapter
        binding.rvDays.scrollToPosition(30)
    }

    /**
     * onAttach runs before onCreateView, so toPerformApiWork is already set when setUp checks it.
     * A host that does not implement OnFragmentInteractionListener fails here with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        if (arguments != null) {
            toPerformApiWork = requireArguments().getBoolean("TO_PERFORM_API_WORK", false)
        }
    }

    override fun onDestroy() {
        // Detaches the presenter before disposing the search subscription, so neither can call
        // back into a destroyed fragment.
        presenter.onDetach()
        disposables.dispose()
        super.onDestroy()
    }

    private fun bindClickListeners() {
        binding.searchButton.setOnClickListener { onSearchIconClicked(it) }
        binding.filterButton.setOnClickListener { onFilterIconClicked(it) }
        binding.filterLabel.setOnClickListener { onFilterTextClicked(it) }
        binding.tvDate.setOnClickListener { onDatePickerClicked(it) }
        binding.calendarButton.setOnClickListener { onCalendarIconClicked(it) }
    }

    private fun onSearchIconClicked(it: View) {
        expandSearch()
    }

    private fun onFilterIconClicked(it: View) {
        showFilterSheet()
    }

    private fun onFilterTextClicked(it: View) {
        showFilterSheet()
    }

    private fun onDatePickerClicked(it: View) {
        showDatePicker()
    }

    private fun onCalendarIconClicked(it: View) {
        showDatePicker()
    }

    private fun showFilterSheet() {
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        // This local binding shadows the fragment's field. Inside the sheet handlers, the
        // fragment's own views are reached through this.binding.
        val binding = BottomSheetFilterBinding.inflate(layoutInflater)

        // The class-owner section, with My classes and All classes, is only offered to users the
        // presenter allows to manage events.
        if (presenter.canManageEvents()) {
            binding.layoutClassOwner.visibility = View.VISIBLE
        } else {
            binding.layoutClassOwner.visibility = View.GONE
        }


        // A working copy of activeFilters. Checkbox changes edit only this copy, and Cancel simply
        // drops it.
        val localFilters = HashSet<Int>()
        localFilters.addAll(activeFilters)

        // Restore the checked state from localFilters
        if (localFilters.contains(1)) binding.cbFilterType1.isChecked = true
        if (localFilters.contains(2)) binding.cbFilterType2.isChecked = true
        if (localFilters.contains(3)) binding.cbFilterType3.isChecked = true
        // The radio choice is restored only when filter 1 was active. Otherwise the group keeps
        // its layout default.
        if (localFilters.contains(1)) binding.rgClassOwner.check(if (filterMode == 1) R.id.rb_my_classes else R.id.rb_all_classes)

        // Filter item interactions
        binding.rowFilterType1.setOnClickListener { onFilterItem1Clicked(binding, it) }
        binding.rowFilterType2.setOnClickListener { onFilterItem2Clicked(binding, it) }
        binding.rowFilterType3.setOnClickListener { onFilterItem3Clicked(binding, it) }

        // The first filter type enables the class owner radio group
        binding.cbFilterType1.setOnCheckedChangeListener { buttonView, isChecked -> onMyClassesToggled(localFilters, binding, buttonView, isChecked) }
        // Makes the radio buttons match filter 1's restored state, since the listener above has
        // not run for it.
        if (localFilters.contains(1)) {
            binding.rgClassOwner.getChildAt(0).isEnabled = true
            binding.rgClassOwner.getChildAt(1).isEnabled = true
        } else {
            binding.rgClassOwner.getChildAt(0).isEnabled = false
            binding.rgClassOwner.getChildAt(1).isEnabled = false
        }

        // Handle check change for each filter type
        binding.cbFilterType2.setOnCheckedChangeListener { buttonView, isChecked -> onFilterType2Toggled(localFilters, buttonView, isChecked) }
        binding.cbFilterType3.setOnCheckedChangeListener { buttonView, isChecked -> onFilterType3Toggled(localFilters, buttonView, isChecked) }

        // Clear all filters
        binding.tvClearAll.setOnClickListener { onFilterClearAll(binding, localFilters, it) }

        // Handle the "Cancel" button
        binding.btnCancel.setOnClickListener { onFilterSheetDismissed(bottomSheetDialog, it) }

        // Handle the "Apply" button
        binding.btnApply.setOnClickListener { onFilterApplyClicked(localFilters, binding, bottomSheetDialog, it) }

        bottomSheetDialog.setContentView(binding.root)
        bottomSheetDialog.show()
    }

    private fun onFilterItem1Clicked(binding: BottomSheetFilterBinding, it: View) {
        binding.cbFilterType1.performClick()
    }

    private fun onFilterItem2Clicked(binding: BottomSheetFilterBinding, it: View) {
        binding.cbFilterType2.performClick()
    }

    private fun onFilterItem3Clicked(binding: BottomSheetFilterBinding, it: View) {
        binding.cbFilterType3.performClick()
    }

    /**
     * Adds or removes filter 1 and turns the class-owner radio group on or off with it. Unchecking
     * also moves the group back to My classes, so a later check of filter 1 starts from that
     * choice.
     */
    private fun onMyClassesToggled(
        localFilters: HashSet<Int>,
        binding: BottomSheetFilterBinding,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        if (isChecked) {
            localFilters.add(1)
            binding.rgClassOwner.getChildAt(0).isEnabled = true
            binding.rgClassOwner.getChildAt(1).isEnabled = true
        } else {
            localFilters.remove(1)
            binding.rgClassOwner.check(R.id.rb_my_classes)
            binding.rgClassOwner.getChildAt(0).isEnabled = false
            binding.rgClassOwner.getChildAt(1).isEnabled = false
        }
    }

    private fun onFilterType2Toggled(localFilters: HashSet<Int>, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked)
            localFilters.add(2)
        else
            localFilters.remove(2)
    }

    private fun onFilterType3Toggled(localFilters: HashSet<Int>, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked)
            localFilters.add(3)
        else
            localFilters.remove(3)
    }

    /**
     * Unchecking each box already fires the toggle listeners, which remove 1, 2 and 3. The final
     * clear also empties the set of anything left over. The radio group is reset to My classes as
     * in onMyClassesToggled.
     */
    private fun onFilterClearAll(binding: BottomSheetFilterBinding, localFilters: HashSet<Int>, it: View) {
        binding.cbFilterType1.isChecked = false
        binding.cbFilterType3.isChecked = false
        binding.cbFilterType2.isChecked = false
        binding.rgClassOwner.check(R.id.rb_my_classes)
        localFilters.clear()
    }

    private fun onFilterSheetDismissed(bottomSheetDialog: BottomSheetDialog, it: View) {
        bottomSheetDialog.dismiss()
    }

    /**
     * Commits the working copy, picks the filter icon and reloads the selected day from its first
     * page.
     */
    private fun onFilterApplyClicked(
        localFilters: HashSet<Int>,
        binding: BottomSheetFilterBinding,
        bottomSheetDialog: BottomSheetDialog,
        it: View
    ) {
        activeFilters.clear()
        activeFilters.addAll(localFilters)

        // filterMode comes from the radio group whether or not filter 1 is in the set. After Clear
        // all, or after unchecking type 1, the group sits on My classes, so filterMode becomes 1.
        filterMode = if (binding.rgClassOwner.checkedRadioButtonId == R.id.rb_my_classes) 1 else 0

        // An outline icon means no filters and a coloured icon means at least one; the same empty
        // check on localFilters decides both.
        if (localFilters.isEmpty())
            this.binding.ivFilter.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_filter_outline, requireContext()))
        else
            this.binding.ivFilter.setImageDrawable(ErrorLogger.getDrawable(R.drawable.ic_filter_color_primary_14dp, requireContext()))

        fetchTimetable(dateAdapter?.getSelectedPosition()?.let { days?.get(it)?.date }, true)
        bottomSheetDialog.dismiss()
    }

    private fun setupHelpVideo() {
        // Takes the first help video whose type equals the ADD_TIMETABLE_EVENT permission value.
        // If presenter.helpVideos is null, the help layout is left exactly as inflated and gets no
        // click listener.
        presenter.helpVideos?.let {
            for (value in it) {
                if (value?.type == AppConstants.TutorPermission.ADD_TIMETABLE_EVENT.value) {
                    helpVideo = value
                    break
                }
            }
            // A matching video is shown only to users who can manage events. With no match, the
            // layout is hidden.
            helpVideo?.let { helpVideo ->
                if (presenter.canManageEvents()) {
                    binding.layoutHelpVideo.root.visibility = View.VISIBLE
                    binding.layoutHelpVideo.tvHelpVideo.text = helpVideo.buttonText
                } else {
                    binding.layoutHelpVideo.root.visibility = View.GONE
                }

            } ?: run { binding.layoutHelpVideo.root.visibility = View.GONE }
            binding.layoutHelpVideo.root.setOnClickListener { onHelpVideoClicked(it) }
        }
    }

    /**
     * Does nothing when no matching help video was found, even though the click listener is set.
     */
    private fun onHelpVideoClicked(it: View) {
        helpVideo?.let { DeeplinkNavigator.openHelpVideo(requireContext(), it) }
    }

    private fun setupEventList() {
        binding.rvEvents.setHasFixedSize(true)
        binding.rvEvents.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The adapter starts empty and shares the presenter. Events arrive later through
        // showEvents.
        eventAdapter = TimetableEventAdapter(requireContext(), presenter, ArrayList())

        eventAdapter.setListener(object : TimetableEventAdapter.TimetableEventListener {
            override fun onEventClicked(timetableEvent: TimetableEvent) {
                // Opens the event's deeplink when it has one; events without a deeplinkModel
                // ignore the tap.
                timetableEvent.deeplinkModel?.let { DeeplinkNavigator.openDeeplink(requireContext(), it, null) }
            }

            // Builds a two-option sheet, Edit details and Delete event, on each tap. Each choice
            // closes the sheet after starting its action.
            override fun onEventOptionsClicked(timetableEvent: TimetableEvent) {
                val dialog = BottomSheetDialog(requireContext())
                val view = layoutInflater.inflate(R.layout.layout_bottomsheet_2_option_new, null)
                view.findViewById<LinearLayout>(R.id.ll_header).visibility = View.GONE
                val tvOption1 = view.findViewById<TextView>(R.id.tv_option_1)
                val tvOption2 = view.findViewById<TextView>(R.id.tv_option_2)
                val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)

                tvOption1.setText(R.string.label_edit_details)
                tvOption2.setText(R.string.label_delete_event)
                tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_pencil_grey, 0, 0, 0)
                tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cross_round, 0, 0, 0)

                tvOption1.visibility = View.VISIBLE
                tvOption2.visibility = View.VISIBLE

                tvOption1.setOnClickListener {
                    onEditSelected(timetableEvent)
                    dialog.dismiss()
                }
                tvOption2.setOnClickListener {
                    confirmDeleteEvent(timetableEvent)
                    dialog.dismiss()
                }
                tvCancel.setOnClickListener {
                    dialog.dismiss()
                }

                dialog.setContentView(view)
                dialog.show()
            }

            // Edit opens only for users who can manage events. For others, the Edit option just
            // closes the sheet.
            fun onEditSelected(timetableEvent: TimetableEvent) {
                if (presenter.canManageEvents()) {
                    openEditEvent(timetableEvent)
                }
            }
        })

        binding.rvEvents.adapter = eventAdapter
        // Loads the next page when the last row becomes visible. For example, with 20 rows, last
        // visible position 19 gives 19 + 1 == 20, so the next page is requested with
        // shouldResetEvents false.
        binding.rvEvents.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition()

                if (lastVisibleItemPosition != null) {
                    val count = recyclerView.adapter?.itemCount

                    if ((count != null && lastVisibleItemPosition + 1 == count)) {
                        // The scroll callback keeps firing while the bottom row is on screen. The
                        // isLoading check stops duplicate page requests, and hasMorePages stops
                        // requests after the last page.
                        if (!presenter.isLoading() && presenter.hasMorePages())
                            fetchTimetable(dateAdapter?.getSelectedPosition()?.let { days?.get(it)?.date }, false)
                    }
                }
            }
        })
    }

    /**
     * Single path for every reload. When the presenter reports fetching as restricted, the request
     * goes out only if canFetch allows it; otherwise it is always sent. The date may be null when
     * no day is selected.
     */
    private fun fetchTimetable(date: String?, shouldResetEvents: Boolean) {
        if (presenter.isFetchRestricted()) {
            if (presenter.canFetch()) {
                presenter.getTimetableEvents(date, binding.searchView.query.toString(), activeFilters, filterMode, shouldResetEvents)
            }
        } else {
            presenter.getTimetableEvents(date, binding.searchView.query.toString(), activeFilters, filterMode, shouldResetEvents)
        }
    }

    override fun onTestLinkClicked(link: TestLinkModel.TestLink?, model: TestBaseModel?) {
        // Chooses the screen by link type. PRO_PROFS tests open in WebTestActivity with request
        // code 1324. Links whose isNative is set to anything other than YES open in the CMS
        // webview. Everything else, including a null link or a null isNative, goes to
        // InstructionsActivity, whose extras may then be null.
        if (link != null && link.onlineTestType == AppConstants.TestSource.PRO_PROFS.value) {
            val intent = Intent(activity, WebTestActivity::class.java)
                .putExtra("PARAM_TEST", model)
                .putExtra("PARAM_URL", link.url)
            startActivityForResult(intent, 1324)
        } else if (link != null && link.isNative != null && link.isNative != AppConstants.TriState.YES.value) {
            startActivity(
                Intent(activity, CMSWebviewActivity::class.java)
                    .putExtra("PARAM_CMS_URL", link.url)
            )
        } else {
            startActivity(
                Intent(activity, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", link?.testId)
                    .putExtra("PARAM_CMS_ACT", link?.cmsAccessToken)
            )
        }
    }

    private fun showDatePicker() {
        // The picker is bounded by DateUtils2 offsets of 31 and 30 days, and opens on the selected
        // strip day, parsed as yyyy-MM-dd.
        val picker = DatePickerFactory.createDatePicker(
            DateUtils2.getOffsetDateMillis(31, false),
            DateUtils2.getOffsetDateMillis(30, true),
            DateUtils2.parseCalendar(dateAdapter?.getSelectedPosition()
                ?.let { days?.get(it) }?.date, "yyyy-MM-dd")!!.timeInMillis
        )
        picker.addOnPositiveButtonClickListener { selection -> onDatePicked(selection) }
        picker.show(childFragmentManager, "MP")
    }

    /**
     * The picker returns UTC milliseconds as a Long. These are formatted as yyyy-MM-dd and looked
     * up in the strip. A date not found there gives a negative position and the pick is ignored.
     */
    private fun onDatePicked(selection: Any) {
        val position: Int? = dateAdapter?.getPositionOfDate(
            DateUtils2.formatDate(selection as Long, "yyyy-MM-dd")
        )

        if (position != null && position >= 0) {
            binding.tvDate.text = presenter.formatDisplayDate(
                days?.get(position)?.date
            )

            binding.rvDays.smoothScrollToPosition(position)
            // Selects the day in the adapter as well as scrolling to it, so later
            // getSelectedPosition lookups, such as paging, search and Apply, use the picked day.
            dateAdapter?.selectPosition(position)
            fetchTimetable(days?.get(position)?.date, true)
        }
    }

    private fun expandSearch() {
        // Hides the header only while the SearchView is still collapsed; onSearchClosed shows it
        // again.
        if (binding.searchView.isIconified) {
            binding.headerContent.visibility = View.GONE
            binding.searchView.isIconified = false
        }
    }

    /**
     * The date sent is the adapter's current date, not a field of the event. Request code 9132 is
     * shared with openCreateEvent, so onActivityResult reloads after either screen finishes with
     * RESULT_OK.
     */
    fun openEditEvent(event: TimetableEvent) {
        startActivityForResult(Intent(activity, CreateEventActivity::class.java)
            .putExtra("PARAM_IS_UPDATING", true)
            .putExtra("PARAM_EVENT_ID", event.id)
            .putExtra("PARAM_EVENT_NAME", event.name)
            .putExtra("PARAM_EVENT_DATE", eventAdapter.getCurrentDate())
            .putExtra("PARAM_EVENT_TIME", event.startTime)
            .putExtra("PARAM_BATCH_NAME", event.batchName), 9132)
    }

    fun openCreateEvent() {
        startActivityForResult(Intent(activity, CreateEventActivity::class.java)
            .putExtra("PARAM_IS_UPDATING", false), 9132)
    }

    fun resetState() {

    }

    /** The home's add button on this tab. */
    fun onAddClicked() = openCreateEvent()

    /** Refetches the selected day, as the home asks when the tab is shown again. */
    fun refreshList() {
        // Reloads from the first page for the strip's selected day, keeping the current search
        // text and applied filters.
        fetchTimetable(dateAdapter?.getSelectedPosition()?.let { days?.get(it)?.date }, true)
    }

    override fun showLoading() {
        binding.layoutProgress.progressContainer.visibility = View.VISIBLE
    }

    override fun hideLoading() {
        binding.layoutProgress.progressContainer.visibility = View.GONE
    }

    override fun showEvents(events: ArrayList<TimetableEvent>?, date: String?, isPaginated: Boolean?) {
        // The adapter decides from isPaginated whether to append or replace. The empty view is
        // then judged on the adapter's resulting item count, not on this batch alone.
        eventAdapter.updateEvents(date, isPaginated, events)

        if (eventAdapter.itemCount < 1) {
            binding.emptyView.visibility = View.VISIBLE
        } else {
            binding.emptyView.visibility = View.GONE
        }
    }

    /**
     * Part of TimetableView. After a delete, it shows a toast and reloads the selected day from
     * its first page.
     */
    override fun onEventDeleted() {
        showToast(getString(R.string.label_event_delete_success))
        fetchTimetable(dateAdapter?.getSelectedPosition()?.let { days?.get(it)?.date }, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the create/edit request code 9132 triggers a reload. Results for 1324 from
        // WebTestActivity are not acted on here.
        if (requestCode == 9132 && resultCode == Activity.RESULT_OK) {
            fetchTimetable(dateAdapter?.getSelectedPosition()?.let { days?.get(it)?.date }, true)
        }
    }

    /**
     * Asks for confirmation before deleting the event
     */
    private fun confirmDeleteEvent(event: TimetableEvent) {
        val dialog0 = CommonMessageDialog.newInstance(
            getString(R.string.cancel),
            getString(R.string.delete),
            getString(R.string.label_delete_event),
            getString(R.string.label_confirmation_delete_event_timetable)
        )

        dialog0.setListener(ConfirmDeleteListener(dialog0, this, event))
        // The dialog is shown on the activity's fragment manager. If the fragment has no activity
        // at that moment, no dialog appears and nothing is deleted.
        this.activity?.supportFragmentManager?.let { dialog0.show(it, CommonMessageDialog.TAG) }
    }

    /**
     * Holds the dialog, the fragment and the event so the confirm callback can close the dialog
     * and ask the fragment's presenter to delete that event's id.
     */
    private class ConfirmDeleteListener(
        private val dialog: CommonMessageDialog,
        private val fragment: TimeTableFragment,
        private val event: TimetableEvent
    ) : ConfirmDialogListener {
        override fun onConfirm() {
            dialog.dismiss()
            fragment.presenter.deleteEvent(event.id)
        }

        override fun onCancel() {
            dialog.dismiss()
        }
    }

    /*
     * This has to be implemented by the activity containing this fragment
     */
    interface OnFragmentInteractionListener
}
