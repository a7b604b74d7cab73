/*
 * Hosts two student lists for one batch or course, active and inactive, in a two-tab pager, with a
 * shared search box, an add-students row and a join-requests entry above them. setUp reads the
 * launch arguments, builds or reuses the two child list fragments, wires the pager and tabs, then
 * subscribes to the app event bus and registers click handlers. Search text and bus events are
 * pushed down to both child lists through their presenters and loadStudents. Actions are gated
 * first by the host listener's canEditBatch and then by canManageStudents, which reads the owner
 * id and co-owner settings. Both child fragments must exist before events, searches or help-video
 * updates arrive, since those paths dereference them directly.
 */
package co.valmera.app.ui.tutor.batchdetails.students;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.batch.list.BatchCoownerSettings;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.utils.AppConstants;

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter;

import co.valmera.app.databinding.FragmentBatchStudentBinding;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import io.reactivex.disposables.CompositeDisposable;

import co.valmera.app.utils.DeeplinkNavigator;
import co.valmera.app.utils.ErrorLogger;

import co.valmera.app.utils.analytics.Analytics;

import co.valmera.app.events.BatchCodeEvent;
import co.valmera.app.events.BatchRefreshEvent;


/**
 * The hosting activity must implement StudentsFragment.StudentsInteractionListener; onAttach
 * throws otherwise.
 */
public class BatchStudentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * setUp fills these from the arguments. batchId, tutorId and batchOwnerId fall back to -1 when
     * absent, and a batchId of -1 selects course mode. courseId has no fallback and reads 0 for
     * batch instances.
     */
    public int batchId, tutorId, batchOwnerId, courseId;

    public BatchDetailsPagerAdapter pagerAdapter;
    public StudentsFragment.StudentsInteractionListener listener;

    public StudentsFragment activeStudentsFragment;
    public StudentsFragment inactiveStudentsFragment;

    public FragmentBatchStudentBinding binding;

    /**
     * Every reload of either list passes this status; setCurrentStatus replaces it.
     */
    public String batchName, batchCode, batchShareMessage, currentStatus = AppConstants.RequestState.CURRENT.getValue();
    public BatchCoownerSettings coownerSettings;

    public boolean isOnlineBatch = false, isOnlineCourse = false;
    public HelpVideoData addStudentHelpVideo = null;
    /**
     * Created in setupSearch and null before it runs; it feeds the debounced search pipeline.
     */
    public PublishSubject<String> searchSubject = null;

    public final Handler handler = new Handler();
    /**
     * Holds the event-bus and search subscriptions, which are cleared when the view is destroyed.
     */
    public CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Packs batch data under the keys that setUp reads back. No course id is stored, so courseId
     * becomes 0 for this kind of instance.
     */
    public static BatchStudentFragment newBatchInstance(String batchShareMessage, String batchCode, String batchName,
                                                   int batchId, int tutorId, int batchOwnerId,
                                                   boolean isOnlineBatch, BatchCoownerSettings coownerSettings) {
        Bundle args = new Bundle();
        args.putString("PARAM_BATCH_CODE", batchCode);
        args.putString("PARAM_BATCH_NAME", batchName);
        args.putString("PARAM_BATCH_NAME", batchName);
        args.putString("PARAM_BATCH_SHARE_MESSAGE", batchShareMessage);
        args.putInt("PARAM_BATCH_ID", batchId);
        args.putInt("PARAM_TUTOR_ID", tutorId);
        args.putInt("PARAM_BATCH_OWNER_ID", batchOwnerId);
        args.putBoolean("PARAM_IS_ONLINE_BATCH", isOnlineBatch);
        args.putParcelable("param_coowner_settings", coownerSettings);

        BatchStudentFragment fragment = new BatchStudentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no batch id, tutor id or owner id, so setUp sets all three to -1. The -1 batchId
     * picks the course variants of StudentsFragment, and the -1 owner makes canManageStudents
     * return true.
     */
    public static BatchStudentFragment newCourseInstance(boolean isOnlineCourse, int courseId, BatchCoownerSettings coownerSettings) {
        Bundle args = new Bundle();
        args.putInt("PARAM_COURSE_ID", courseId);
        args.putBoolean("PARAM_IS_ONLINE_COURSE", isOnlineCourse);
        args.putParcelable("param_coowner_settings", coownerSettings);

        BatchStudentFragment fragment = new BatchStudentFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * A refresh event reloads only the list its active flag names. A batch code change updates
     * both lists.
     */
    private void handleEvent(Object object) throws Exception {
        if (object instanceof BatchRefreshEvent) {
            // A list still loading (the page that sent the event as it opened) is not loaded twice.
            StudentsFragment list = ((BatchRefreshEvent) object).isActive() ? activeStudentsFragment : inactiveStudentsFragment;
            if (!list.presenter.isLoading()) {
                list.loadStudents(true, currentStatus);
            }
        }

        if (object instanceof BatchCodeEvent) {
            batchCode = ((BatchCodeEvent) object).getBatchCode();
            activeStudentsFragment.updateBatchCode(batchCode);
            inactiveStudentsFragment.updateBatchCode(batchCode);
        }
    }

    /**
     * True if any condition holds: no known owner (-1), no co-owner settings, the current user is
     * the owner, or the co-owner's student-management permission equals YES. Short-circuiting
     * means the presenter is consulted only when an owner is known and settings exist. Example:
     * owner 42, permission NO, current user 7 gives false, and the callers show a faculty-access
     * toast.
     */
    public final boolean canManageStudents() {
        return batchOwnerId == -1
                || coownerSettings == null
                || activeStudentsFragment.presenter.isCurrentUser(batchOwnerId)
                || coownerSettings.getStudentManagementPermission() == AppConstants.TriState.YES.getValue();
    }

    @Override
    public void onTabSelected() {
        // Only the visible page is notified, and only if it has not loaded yet, so returning to
        // this tab does not reload a list that already has data.
        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
            BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(binding.studentsViewPager.getCurrentItem());
            if (!fragment.isDataLoaded()) {
                fragment.onTabSelected();
                setDataLoaded(true);
            }
        }

        // Online batches and courses hide the add-students row and its divider; offline ones show
        // them and refresh the help-video button.
        if (isOnlineBatch || isOnlineCourse) {
            binding.layoutAddStudents.setVisibility(View.GONE);
            binding.addStudentsDivider.setVisibility(View.GONE);
        } else {
            binding.layoutAddStudents.setVisibility(View.VISIBLE);
            binding.addStudentsDivider.setVisibility(View.VISIBLE);
            updateHelpVideo();
        }
    }

    private void openHelpVideo(View view) {
        DeeplinkNavigator.INSTANCE.openHelpVideo(getActivity(), addStudentHelpVideo);
    }

    /**
     * Does nothing unless the host allows editing. An analytics failure is logged and does not
     * block the action, and tutor_id is left out when it is -1.
     */
    public void onAddStudentsClick() {
        if (listener.canEditBatch()) {
            try {
                HashMap<String, Object> properties = new HashMap<>();
                properties.put("batch_id", batchId);
                properties.put("batch_name", batchName);
                properties.put("screen_name", "students_tab");
                if (tutorId != -1) {
                    properties.put("tutor_id", tutorId);
                }
                Analytics.INSTANCE.trackEvent("batch_add_students_click", properties, requireContext());
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }

            // Without management rights the user gets a faculty-access toast instead.
            if (canManageStudents()) {
                listener.onBackPressedFromStudents();
            } else {
                showToast(R.string.faculty_access_error);
            }
        }
    }

    /**
     * Returning false lets SearchView run its default close handling, while the placeholder layout
     * is shown again.
     */
    private boolean onSearchClose() {
        binding.layoutSearchParent.layoutSearch.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Acts only while the search view is collapsed: it hides the placeholder and expands the view.
     * A second call while expanded does nothing.
     */
    public void showSearchView() {
        if (binding.layoutSearchParent.edittextSearch.isIconified()) {
            binding.layoutSearchParent.layoutSearch.setVisibility(View.GONE);
            binding.layoutSearchParent.edittextSearch.setIconified(false);
        }
    }

    /**
     * Analytics is sent only when a presenter exists and reports a tutor; the navigation below is
     * independent of that block.
     */
    public void onJoinRequestsClick() {
        if (activeStudentsFragment != null) {
            StudentsMvpPresenter<StudentsView> presenter = activeStudentsFragment.presenter;
            if (presenter != null && presenter.isTutor()) {
                try {
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.put("batch_id", batchId);
                    properties.put("batch_name", batchName);
                    properties.put("tutor_id", activeStudentsFragment.presenter.getDataManager().getUserId());
                    Analytics.INSTANCE.trackEvent("batch_add_students_join_requests_click", properties, requireContext());
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }

        if (listener.canEditBatch()) {
            if (canManageStudents()) {
                Intent intent = new Intent(getContext(), RequestedStudentsActivity.class);
                intent.putExtra("PARAM_BATCH_CODE", batchCode);
                intent.putExtra("PARAM_BATCH_SHARE_MESSAGE", batchShareMessage);
                intent.putExtra("PARAM_BATCH_ID", batchId);
                intent.putExtra("PARAM_BATCH_NAME", batchName);
                intent.putExtra("PARAM_BATCH_OWNER_ID", batchOwnerId);
                intent.putExtra("PARAM_IS_ONLINE_BATCH", isOnlineBatch);
                intent.putExtra("param_coowner_settings", coownerSettings);

                // Course data is forwarded as well, so the requests screen receives whichever mode
                // this fragment was built for. The premium flag repeats canEditBatch, which is
                // true inside this branch.
                intent.putExtra("PARAM_COURSE_ID", courseId);
                intent.putExtra("PARAM_IS_ONLINE_COURSE", isOnlineCourse);
                intent.putExtra("PARAM_IS_BATCH_PREMIUM", listener.canEditBatch());

                startActivity(intent);
            } else {
                showToast(R.string.faculty_access_error);
            }
        }
    }

    /**
     * The binding must already be inflated by onCreateView, since setupSearch and the pager setup
     * use it. Arguments are read first because both child fragments are built from them.
     */
    @Override
    public void setUp(View rootView) {

        batchCode = getArguments().getString("PARAM_BATCH_CODE");
        batchName = getArguments().getString("PARAM_BATCH_NAME");
        batchShareMessage = getArguments().getString("PARAM_BATCH_SHARE_MESSAGE");
        batchId = getArguments().getInt("PARAM_BATCH_ID", -1);
        tutorId = getArguments().getInt("PARAM_TUTOR_ID", -1);
        batchOwnerId = getArguments().getInt("PARAM_BATCH_OWNER_ID", -1);
        isOnlineBatch = getArguments().getBoolean("PARAM_IS_ONLINE_BATCH", false);
        coownerSettings = getArguments().getParcelable("param_coowner_settings");

        currentStatus = AppConstants.RequestState.CURRENT.getValue();

        courseId = getArguments().getInt("PARAM_COURSE_ID");
        isOnlineCourse = getArguments().getBoolean("PARAM_IS_ONLINE_COURSE", false);

        setupSearch();

        pagerAdapter = new BatchDetailsPagerAdapter(getChildFragmentManager());

        // Reuse the fragment kept by the fragment manager (such as after rotation); else create a new one.
        activeStudentsFragment = (StudentsFragment) BatchDetailsPagerAdapter.findFragment(getChildFragmentManager(),
                binding.studentsViewPager.getId(), pagerAdapter.getFragmentKey(getString(R.string.active_caps)));

        if (activeStudentsFragment == null) {
            // A batchId of -1 means a course instance. The active and inactive variants differ
            // only in the second flag after coownerSettings: true for active, false for inactive.
            if (batchId != -1) {
                activeStudentsFragment = StudentsFragment.newBatchInstance(batchShareMessage, batchCode, batchName,
                        batchId, batchOwnerId, isOnlineBatch, currentStatus,coownerSettings, false, true,false);
            } else {
                activeStudentsFragment = StudentsFragment.newCourseInstance(isOnlineCourse, courseId, currentStatus,coownerSettings,false,true);
            }
        }
        // The active list is added first, so it becomes tab index 0; updateTabTitles depends on
        // this order.
        pagerAdapter.addFragment(activeStudentsFragment, getString(R.string.active_caps));

        inactiveStudentsFragment = (StudentsFragment) BatchDetailsPagerAdapter.findFragment(getChildFragmentManager(),
                binding.studentsViewPager.getId(), pagerAdapter.getFragmentKey(getString(R.string.inactive_caps)));

        if (inactiveStudentsFragment == null) {
            if (batchId != -1) {
                inactiveStudentsFragment = StudentsFragment.newBatchInstance(batchShareMessage, batchCode, batchName,
                        batchId, batchOwnerId, isOnlineBatch, currentStatus,coownerSettings,false,false,false);
            } else {
                inactiveStudentsFragment = StudentsFragment.newCourseInstance(isOnlineCourse, courseId, currentStatus,coownerSettings,false,false);
            }
        }
        pagerAdapter.addFragment(inactiveStudentsFragment, getString(R.string.inactive_caps));
        binding.studentsViewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, which is two, so both lists stay alive and
        // can receive events and search updates while hidden.
        binding.studentsViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        binding.tabLayout.setupWithViewPager(binding.studentsViewPager);

        binding.studentsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int index) {
                // Same rule as onTabSelected: a page triggers its first load only the first time
                // it is selected.
                BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(index);
                if (!fragment.isDataLoaded()) {
                    fragment.onTabSelected();
                    setDataLoaded(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Subscribing after both child fragments exist matters, because handleEvent dereferences
        // them.
        subscribeToEvents();
        setClickListeners();
    }

    public final void subscribeToEvents() {
        disposables.add(
                ((ValmeraApplication) requireActivity().getApplicationContext())
                        .getEventBus()
                        .toObservable()
                        .subscribe(this::handleEvent)
        );
    }

    /**
     * Keeps its own copy in step with both children, so later permission checks and the
     * join-requests intent use the new owner and code.
     */
    public void updateBatchInfo(String batchCode, int batchOwner) {
        this.batchCode = batchCode;
        this.batchOwnerId = batchOwner;

        activeStudentsFragment.setBatchCodeAndOwner(batchCode, batchOwner);
        inactiveStudentsFragment.setBatchCodeAndOwner(batchCode, batchOwner);
    }

    /**
     * Setting the REQUESTED status immediately runs the join-requests flow with its permission
     * checks; any other value is only stored for the next load.
     */
    public void setCurrentStatus(String status) {
        this.currentStatus = status;
        if (status.equals(AppConstants.RequestState.REQUESTED.getValue())) {
            onJoinRequestsClick();
        }
    }

    /**
     * The ids registered here are the ones dispatched in onClick.
     */
    public final void setClickListeners() {
        binding.layoutSearchParent.layoutSearch.setOnClickListener(this);
        binding.textviewStudentsType.setOnClickListener(this);
        binding.buttonAddStudents.setOnClickListener(this);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StudentsFragment.StudentsInteractionListener) {
            listener = (StudentsFragment.StudentsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view id are ignored.
        switch (view.getId()) {
            case R.id.layout_search:
                showSearchView();
                break;

            case R.id.button_add_students:
                onAddStudentsClick();
                break;
            case R.id.textview_students_type:
                onJoinRequestsClick();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating comes before setupView because setupView registers the inflated root; both
        // must finish before setUp runs.
        binding = FragmentBatchStudentBinding.inflate(inflater, container, false);
        setupView(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // Drops the host reference and any pending handler callbacks when the fragment itself is
        // destroyed.
        listener = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        // clear, rather than dispose, leaves the container able to accept the new subscriptions
        // that setUp adds when the view is created again.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public final void setupView(View view) {
        getActivityComponent().inject(this);
        setRootView((ViewGroup) view);
    }

    /**
     * Uses the first non-null help video whose type matches ADD_STUDENT, and shows the button only
     * for tutors. If the presenter has no help-video list, visibility and the click listener are
     * left untouched.
     */
    public final void updateHelpVideo() {
        if (activeStudentsFragment.presenter.getHelpVideos() != null) {
            for (HelpVideoData helpVideoData : activeStudentsFragment.presenter.getHelpVideos()) {
                if (helpVideoData != null &&
                        helpVideoData.getType().equals(AppConstants.TutorPermission.ADD_STUDENT.getValue())) {
                    addStudentHelpVideo = helpVideoData;
                    break;
                }
            }

            if (addStudentHelpVideo != null && activeStudentsFragment.presenter.isTutor()) {
                binding.helpVideo.getRoot().setVisibility(View.VISIBLE);
                binding.helpVideo.tvHelpButton.setText(addStudentHelpVideo.getButtonText());
            } else {
                binding.helpVideo.getRoot().setVisibility(View.GONE);
            }
            binding.helpVideo.getRoot().setOnClickListener(v -> openHelpVideo(v));
        }
    }

    public final void setupSearch() {
        // Gives the inner search plate of the SearchView a white background.
        binding.layoutSearchParent.edittextSearch.findViewById(R.id.search_plate)
                .setBackgroundColor(getResources().getColor(R.color.white));
        // A fresh subject is created each time the view is set up, matching the fresh subscription
        // added just below.
        searchSubject = PublishSubject.create();
        // Debounce typing before pushing the query to both student lists
        disposables.add(
                searchSubject.debounce(750, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::applySearch, Throwable::printStackTrace)
        );

        binding.layoutSearchParent.edittextSearch.setOnCloseListener(this::onSearchClose);

        binding.layoutSearchParent.edittextSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling; the query
                // already reaches the lists through the text-change path.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke enters the debounced stream. For example, typing "an" and then
                // "ann" within 750 ms applies only "ann". Returning true marks the change as
                // handled.
                searchSubject.onNext(newText);
                return true;
            }
        });

        binding.layoutSearchParent.edittextSearch.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the placeholder as soon as the search icon expands the view.
                binding.layoutSearchParent.layoutSearch.setVisibility(View.GONE);
            }
        });

        binding.layoutSearchParent.edittextSearch.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                // Losing focus collapses the search view and restores the placeholder only when
                // the query is empty; a non-empty query stays open.
                if (!isFocused) {
                    if (binding.layoutSearchParent.edittextSearch.getQuery().toString().isEmpty()) {
                        binding.layoutSearchParent.edittextSearch.onActionViewCollapsed();
                        binding.layoutSearchParent.layoutSearch.setVisibility(View.VISIBLE);

                    }
                }
            }
        });
    }

    /**
     * TextUtils.isEmpty treats null and "" the same. A non-empty query is handed to both
     * presenters through setBatchCode, and an empty one resets it to null. Both lists then reload
     * with the refresh flag set and the current status.
     */
    private void applySearch(String query) throws Exception {
        if (!TextUtils.isEmpty(query)) {
            activeStudentsFragment.presenter.setBatchCode(query);
            inactiveStudentsFragment.presenter.setBatchCode(query);

            activeStudentsFragment.loadStudents(true, currentStatus);
            inactiveStudentsFragment.loadStudents(true, currentStatus);
        } else {
            activeStudentsFragment.presenter.setBatchCode(null);
            inactiveStudentsFragment.presenter.setBatchCode(null);

            activeStudentsFragment.loadStudents(true, currentStatus);
            inactiveStudentsFragment.loadStudents(true, currentStatus);
        }
    }

    /**
     * Indices 0 and 1 match the order the lists were added in setUp. For example, counts 12 and 3
     * give the active label followed by " (12)" and the inactive label followed by " (3)".
     */
    public void updateTabTitles(int activeCount, int inactiveCount) {
        binding.tabLayout.getTabAt(0).setText(getString(R.string.active_caps) + " (" + activeCount + ")");
        binding.tabLayout.getTabAt(1).setText(getString(R.string.inactive_caps) + " (" + inactiveCount + ")");
    }

    /**
     * Only stores the settings, which canManageStudents reads on its next call; the child lists
     * are not updated here.
     */
    public void setCoownerSettings(BatchCoownerSettings coownerSettings) {
        this.coownerSettings = coownerSettings;
    }
}
