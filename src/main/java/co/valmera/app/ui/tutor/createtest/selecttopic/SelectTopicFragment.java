/*
 * Lets a tutor pick one topic, that is a test, for the test model from two tabbed lists: the
 * tutor's own topics and all topics. setupViewPager builds a two-page pager with a single-item
 * selector on each page. Once both selectors report ready, initSelectors links them and either
 * fetches topics for the model's chapter and batch or reuses the lists passed in the arguments. A
 * change in one list clears the other list's selection. Submitting, by the button or through
 * RESULT_OK from PreviewTestActivity, writes the pick into testModel and reports it to the host
 * activity, which must implement TopicSelectionListener.
 */
package co.valmera.app.ui.tutor.createtest.selecttopic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import co.valmera.app.ui.adapters.BatchDetailsPagerAdapter;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.R;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.tests.Topic;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment;
import co.valmera.app.ui.common.utils.singleitemselector.SingleItemAdapter;
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity;

import co.valmera.app.databinding.FragmentSelectTopicBinding;

import java.util.ArrayList;

import javax.inject.Inject;

public class SelectTopicFragment extends BaseFragment implements TopicView, SingleItemAdapter.OnPreviewClickListener {

    @Inject
    public TopicPresenter<TopicView> presenter;

    /**
     * The confirmed topic; it comes from the arguments and is replaced on each successful submit.
     */
    public Selectable selectedTopic;

    public BatchDetailsPagerAdapter pagerAdapter;
    /**
     * The tutor-topics selector sits on page 0 and the all-topics selector on page 1.
     */
    public SelectSingleItemFragment tutorTopicsFragment, allTopicsFragment;

    public ArrayList<Topic> tutorTopics, allTopics;

    public TopicSelectionListener listener;
    /**
     * Tracks the visible page, which decides the selector that submitSelection reads.
     */
    public TopicType currentTab;

    /**
     * Holds the label of the tab the selection came from, a TopicType toString value;
     * applySelections uses it to reopen that tab.
     */
    public String selectionContainingFragment;

    public TestBaseModel testModel;

    public FragmentSelectTopicBinding binding;

    // Number of selector fragments that are ready; wiring starts once both are
    public int readyCount;

    public static final String TAG = SelectTopicFragment.class.getSimpleName();

    /**
     * The int field is the pager page index, not a name: TUTOR_TOPICS is page 0 and ALL_TOPICS is
     * page 1.
     */
    public enum TopicType {
        ALL_TOPICS(1),
        TUTOR_TOPICS(0);

        private int name;

        TopicType(int name) {
            this.name = name;
        }

        public int getName() {
            return name;
        }

        @Override
        public String toString() {
            // Returns a label from string resources; these labels also serve as tab titles, pager
            // fragment keys and the stored selectionContainingFragment value.
            return name == 1 ? ValmeraApplication.context.getString(R.string.all_topics) : ValmeraApplication.context.getString(R.string.your_topics);
        }
    }

    /**
     * Host callbacks: both fetched lists, then, on submit, the topic, the label of the tab it came
     * from, and the updated model.
     */
    public interface TopicSelectionListener {
        void onTutorTopicsLoaded(ArrayList<Topic> tutorTopics);

        void onAllTopicsLoaded(ArrayList<Topic> allTopics);

        void onTopicSelected(Selectable selectedTopic);

        void onTopicTypeChanged(String type);

        void onTestUpdated(TestBaseModel testModel);
    }

    /**
     * selectedTopic and the two lists may be null; when both lists are null, initSelectors fetches
     * them from the server.
     */
    public static SelectTopicFragment newInstance(TestBaseModel testModel, ArrayList<Topic> tutorTopics,
                                                  ArrayList<Topic> allTopics, Selectable selectedTopic, String selectionContainingFragment) {
        SelectTopicFragment fragment = new SelectTopicFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_test", testModel);
        args.putParcelableArrayList("param_tutor_topics", tutorTopics);
        args.putParcelableArrayList("param_all_topics", allTopics);
        args.putParcelable("param_selected_topic", selectedTopic);
        args.putString("param_selection_containing_fragment", selectionContainingFragment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSelectTopicBinding.inflate(inflater, container, false);
        bindView(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void setUp(View view) {
        TestBaseModel paramTestModel = getArguments().getParcelable("param_test");
        try {
            // testModel holds the result of clone() on the argument, so setBatchTestId and the
            // other setters act on that object; a null argument throws here.
            testModel = (TestBaseModel) paramTestModel.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        tutorTopics                 = getArguments().getParcelableArrayList("param_tutor_topics");
        allTopics                   = getArguments().getParcelableArrayList("param_all_topics");
        selectedTopic               = getArguments().getParcelable("param_selected_topic");
        selectionContainingFragment = getArguments().getString("param_selection_containing_fragment");

        setupViewPager();

        // Reset before the listeners are registered, so the count starts from zero each time setUp
        // runs; each selector's ready callback adds one.
        readyCount = 0;
        allTopicsFragment.setOnReadyListener(this::onAllTopicsReady);
        tutorTopicsFragment.setOnReadyListener(this::onTutorTopicsReady);

        setupSubmitButton();
    }

    private void onAllTopicsReady() {
        readyCount++;
        // Only the second ready call wires the selectors: for example, all-topics ready makes 1,
        // tutor ready makes 2 and runs initSelectors, and a third call would not run it again.
        if (readyCount == 2) {
            initSelectors();
        }
    }

    private void onTutorTopicsReady() {
        readyCount++;
        if (readyCount == 2) {
            initSelectors();
        }
    }

    public final void initSelectors() {
        // A change in the tutor list runs onAllTopicsChanged, which clears the all-topics
        // selection; the all-topics list clears the tutor selection the same way.
        tutorTopicsFragment.setOnItemChangedListener(query -> onAllTopicsChanged(query));
        tutorTopicsFragment.setOnPreviewClickListener(this);

        allTopicsFragment.setOnItemChangedListener(query -> onTutorTopicsChanged(query));
        allTopicsFragment.setOnPreviewClickListener(this);

        // Fetches only when neither list was passed in; if just one list is null, that null list
        // goes to its selector as it is.
        if (tutorTopics == null && allTopics == null) {
            presenter.fetchTopics(testModel.getChapterId(), testModel.getBatchId());
        } else {
            applySelections();
        }
    }

    private void onAllTopicsChanged(String query) {
        // The query argument is not used; only the clearing matters.
        allTopicsFragment.clearSelection();
    }

    private void onTutorTopicsChanged(String query) {
        tutorTopicsFragment.clearSelection();
    }

    public void submitSelection() {
        // Reads only the selector on the visible tab: with page 1 open, only allTopicsFragment is
        // checked, even if the tutor list holds a pick.
        if (currentTab == TopicType.ALL_TOPICS) {
            if (allTopicsFragment.getSelectedItem() == null) {
                showSnackbar(getString(R.string.select_topic_snackbar_msg));
            } else {
                selectedTopic = allTopicsFragment.getSelectedItem();
                selectionContainingFragment = TopicType.ALL_TOPICS.toString();

                // The topic id must parse as an int and the selected item must be a Topic, or
                // parseInt or the cast throws.
                testModel.setBatchTestId(Integer.parseInt(selectedTopic.getItemId()));
                testModel.setTestName(selectedTopic.getItemName());
                testModel.setOnlineTestType(((Topic) selectedTopic).getOnlineTestType());

                // The host sees the topic first, then the tab label, then the model.
                listener.onTopicSelected(selectedTopic);
                listener.onTopicTypeChanged(selectionContainingFragment);
                listener.onTestUpdated(testModel);
            }
        } else {
            if (tutorTopicsFragment.getSelectedItem() == null) {
                showSnackbar(getString(R.string.select_topic_snackbar_msg));
            } else {
                selectedTopic = tutorTopicsFragment.getSelectedItem();
                selectionContainingFragment = TopicType.TUTOR_TOPICS.toString();

                testModel.setBatchTestId(Integer.parseInt(selectedTopic.getItemId()));
                testModel.setTestName(selectedTopic.getItemName());
                testModel.setOnlineTestType(((Topic) selectedTopic).getOnlineTestType());

                listener.onTopicSelected(selectedTopic);
                listener.onTopicTypeChanged(selectionContainingFragment);
                listener.onTestUpdated(testModel);
            }
        }
    }

    public final void setupSubmitButton() {
        binding.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });
    }

    public final void bindView(View view) {
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setRootView((ViewGroup) view);
    }

    public final ArrayList<String> buildTabTitles() {
        ArrayList<String> tabTitles = new ArrayList<>();
        // A null list counts as 0: for example, 3 tutor topics and no all-topics list give titles
        // ending in " (3)" and " (0)".
        int allTopicsSize = allTopics == null ? 0 : allTopics.size();
        int tutorTopicsSize = tutorTopics == null ? 0 : tutorTopics.size();
        tabTitles.add(TopicType.TUTOR_TOPICS.toString().concat(" (").concat(String.valueOf(tutorTopicsSize)).concat(")"));
        tabTitles.add(TopicType.ALL_TOPICS.toString().concat(" (").concat(String.valueOf(allTopicsSize)).concat(")"));
        return tabTitles;
    }

    public final void setupViewPager() {
        // Uses the child fragment manager so that the pages belong to this fragment.
        pagerAdapter = new BatchDetailsPagerAdapter(getChildFragmentManager());

        pagerAdapter.addTitle(TopicType.TUTOR_TOPICS.toString());
        // Looks up a selector that the child manager already holds under this pager id and key,
        // and creates a new empty selector only when none is found.
        tutorTopicsFragment = (SelectSingleItemFragment) BatchDetailsPagerAdapter.findFragment(getChildFragmentManager(),
                binding.viewPager.getId(),
                pagerAdapter.getFragmentKey(TopicType.TUTOR_TOPICS.toString()));
        if (tutorTopicsFragment == null) {
            tutorTopicsFragment = SelectSingleItemFragment.newInstanceWithItems(new ArrayList<>(), true, false, true);
        }
        // Titles and fragments are added in pairs, so the order of adding fixes each page index.
        pagerAdapter.addFragment(tutorTopicsFragment);

        pagerAdapter.addTitle(TopicType.ALL_TOPICS.toString());
        allTopicsFragment = (SelectSingleItemFragment) BatchDetailsPagerAdapter.findFragment(getChildFragmentManager(),
                binding.viewPager.getId(),
                pagerAdapter.getFragmentKey(TopicType.ALL_TOPICS.toString()));
        if (allTopicsFragment == null) {
            allTopicsFragment = SelectSingleItemFragment.newInstanceWithItems(new ArrayList<>(), true, false, true);
        }
        pagerAdapter.addFragment(allTopicsFragment);

        binding.viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, 2, so both pages stay loaded when the tutor switches
        // tabs.
        binding.viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        binding.tabLayout.setupWithViewPager(binding.viewPager);

        // Replaces the plain titles with titles that show counts from the current lists.
        pagerAdapter.setTitles(buildTabTitles());

        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 maps to ALL_TOPICS and any other position to TUTOR_TOPICS.
                if (position == TopicType.ALL_TOPICS.getName()) {
                    currentTab = TopicType.ALL_TOPICS;
                } else {
                    currentTab = TopicType.TUTOR_TOPICS;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the starting tab, since onPageSelected does not fire for the page already showing.
        if (binding.viewPager.getCurrentItem() == TopicType.ALL_TOPICS.getName()) {
            currentTab = TopicType.ALL_TOPICS;
        } else {
            currentTab = TopicType.TUTOR_TOPICS;
        }
    }

    public final void applySelections() {
        // The items go in before the selection, so setSelectedItem has items to match against.
        allTopicsFragment.setItems(allTopics);
        tutorTopicsFragment.setItems(tutorTopics);

        if (selectedTopic != null) {
            // The same topic is offered to both lists; the stored label decides which tab opens.
            allTopicsFragment.setSelectedItem(selectedTopic);
            tutorTopicsFragment.setSelectedItem(selectedTopic);
            if (selectionContainingFragment != null) {
                // Any label other than the all-topics one opens the tutor tab, page 0.
                if (selectionContainingFragment.equals(TopicType.ALL_TOPICS.toString())) {
                    binding.viewPager.setCurrentItem(TopicType.ALL_TOPICS.getName());
                } else {
                    binding.viewPager.setCurrentItem(TopicType.TUTOR_TOPICS.getName());
                }
            }
        }
    }

    @Override
    public void showTopics(ArrayList<Topic> tutorTopics, ArrayList<Topic> allTopics) {
        this.tutorTopics = tutorTopics;
        this.allTopics = allTopics;
        // The host gets both lists before the titles and selectors are refreshed.
        listener.onTutorTopicsLoaded(tutorTopics);
        listener.onAllTopicsLoaded(allTopics);
        // Titles are rebuilt so that their counts reflect the fetched lists.
        pagerAdapter.setTitles(buildTabTitles());
        applySelections();
    }

    @Override
    public void showLoading() {
        binding.progressLayout.progressView.setVisibility(View.VISIBLE);
        showProgress();
    }

    @Override
    public void hideLoading() {
        binding.progressLayout.progressView.setVisibility(View.GONE);
        hideProgress();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof TopicSelectionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        listener = (TopicSelectionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

    }

    @Override
    public void onDestroy() {
        if (presenter != null)
            presenter.onDetach();
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onPreviewClick(Topic topic) {
        // The preview's "select test" comes back as 8324 and submits the pick.
        startActivityForResult(new Intent(requireContext(), PreviewTestActivity.class).putExtra("param_test", topic), 8324);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the preview's RESULT_OK submits, and submitSelection then reads the selector on the
        // visible tab; a back press from the preview returns a different code and does nothing
        // here.
        if (requestCode == 8324 && resultCode == Activity.RESULT_OK) {
            submitSelection();
        }
    }
}
