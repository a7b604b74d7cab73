/*
 * Lets a tutor pick one chapter for a test being created. setUp reads the test model, the cached
 * chapter list and any earlier selection from the arguments, then adds a single-item selector as a
 * child fragment. Once the selector reports ready, the presenter fetches chapters for the model's
 * subject and batch, and showChapters fills the selector. Confirming a choice writes the chapter
 * id and name into testModel and reports both the selection and the updated model to the host
 * activity, which must implement ChapterSelectionListener.
 */
package co.valmera.app.ui.tutor.createtest.selectchapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.singleitemselector.SelectSingleItemFragment;

import co.valmera.app.databinding.FragmentSelectChapterBinding;

import co.valmera.app.utils.callbacks.ActionCallback;

import java.util.ArrayList;

import javax.inject.Inject;

public class SelectChapterFragment extends BaseFragment implements ChapterView {

    @Inject
    public ChapterPresenter<ChapterView> presenter;

    public Selectable selectedChapter;

    public ArrayList<NameId> chapters;
    public ChapterSelectionListener listener;
    public SelectSingleItemFragment chapterSelector;

    public TestBaseModel testModel;

    public FragmentSelectChapterBinding binding;

    public static final String TAG = SelectChapterFragment.class.getSimpleName();

    /**
     * Callbacks the host activity receives: the fetched list, then the confirmed chapter, then the
     * test model carrying that chapter.
     */
    public interface ChapterSelectionListener {
        void onChaptersLoaded(ArrayList<NameId> chapters);
        void onChapterSelected(Selectable selectedChapter);
        void onTestModelUpdated(TestBaseModel testModel);
    }

    /**
     * Packs the three values under the keys setUp reads back; selectedChapter may be null, meaning
     * nothing is pre-selected.
     */
    public static SelectChapterFragment newInstance(TestBaseModel testModel, ArrayList<NameId> chapters,
                                                    Selectable selectedChapter) {
        SelectChapterFragment fragment = new SelectChapterFragment();
        Bundle args = new Bundle();
        args.putParcelable("param_test", testModel);
        args.putParcelableArrayList("param_chapters_list", chapters);
        args.putParcelable("param_selected_chapter", selectedChapter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSelectChapterBinding.inflate(inflater, container, false);
        bindView(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void setUp(View view) {
        TestBaseModel paramTestModel = getArguments().getParcelable("param_test");
        try {
            // testModel holds the result of clone() on the argument, so later chapter edits go to
            // that object and not to the argument instance; a null "param_test" argument throws
            // NullPointerException here.
            testModel = (TestBaseModel) paramTestModel.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        chapters                    = getArguments().getParcelableArrayList("param_chapters_list");
        selectedChapter             = getArguments().getParcelable("param_selected_chapter");

        setupChapterSelector();
        // Chapters are fetched only after the selector is ready, because showChapters pushes items
        // into it; the fetched list then replaces the one taken from the arguments.
        chapterSelector.setOnReadyListener(this::loadChapters);
    }

    private void loadChapters() {
        presenter.fetchChapters(testModel.getSubjectId(), testModel.getBatchId());
    }

    @Override
    public void showChapters(ArrayList<NameId> chapters) {
        // Keeps the latest list and hands it to the host before filling the selector.
        this.chapters = chapters;
        listener.onChaptersLoaded(chapters);
        applyChapters();
    }

    public final void applyChapters() {
        chapterSelector.setItems(chapters);
        // Re-marks the earlier choice after the items are set, so a selection passed to
        // newInstance survives the reload.
        if (selectedChapter != null)
            chapterSelector.setSelectedItem(selectedChapter);
    }

    public final void bindView(View view) {
        // Injection must come first, since presenter is null until the component fills it and
        // attachView is called on it.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setRootView((ViewGroup) view);
    }

    public final void setupChapterSelector() {
        FragmentTransaction ft = getChildFragmentManager()
                .beginTransaction();
        // Starts with an empty list; the items arrive later through applyChapters.
        chapterSelector = SelectSingleItemFragment.newInstance(true, new ArrayList<>(), false, true);
        chapterSelector.setActionCallback(new ActionCallback() {
            @Override
            public void run() {
                if (chapterSelector.getSelectedItem() == null) {
                    showSnackbar(getString(R.string.text_select_chapterr));
                } else {
                    selectedChapter = chapterSelector.getSelectedItem();

                    // The item id is a string that must parse as an int, e.g. "42" becomes chapter
                    // id 42; a non-numeric id throws NumberFormatException.
                    testModel.setChapterId(Integer.parseInt(selectedChapter.getItemId()));
                    testModel.setChapterName(selectedChapter.getItemName());

                    // The host gets the selection before the updated model.
                    listener.onChapterSelected(selectedChapter);
                    listener.onTestModelUpdated(testModel);
                }
            }
        });
        // The selector is put on the back stack, so the first back press pops it out of
        // frame_layout.
        ft.add(R.id.frame_layout, chapterSelector, SelectSingleItemFragment.TAG).addToBackStack(SelectSingleItemFragment.TAG);
        ft.commit();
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
        if (!(context instanceof ChapterSelectionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        listener = (ChapterSelectionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

    }

    @Override
    public void onDestroy() {
        // Releases the presenter's link to this view; the presenter's callbacks check
        // isViewAttached before reaching the view.
        if (presenter != null)
            presenter.onDetach();
        listener = null;
        super.onDestroy();
    }
}
