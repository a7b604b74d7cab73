/*
 * Loads the students of one batch and lets the user pick some of them in a nested multi-select
 * screen, then hands the chosen students to the host activity. The batch code travels in the
 * fragment arguments: setUp asks the presenter to fetch that batch's students, and the presenter
 * calls back showStudentList. That call adds the selector child fragment and fills it with every
 * student pre-selected. Pressing the selector's done button runs submitSelection, which either
 * shows a warning or passes the selected students to the host through
 * OnFragmentInteractionListener.
 */
package co.valmera.app.ui.tutor.createbatch.selectstudents;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.data.model.studentlist.StudentListModel;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.Selectable;
import co.valmera.app.ui.common.utils.multiitemselector.SelectMultiItemFragment;

import co.valmera.app.databinding.SelectStudentsBinding;

import java.util.ArrayList;

import javax.inject.Inject;


/**
 * Works with a presenter injected in setupView, so injection and attachView must run before setUp
 * triggers any fetch.
 */
public class SelectStudentsFragment extends BaseFragment implements MvpView {

    public static final String TAG = SelectStudentsFragment.class.getSimpleName();

    private static final String PARAM_BATCH_CODE = "PARAM_BATCH_CODE";

    public SelectStudentsBinding binding;
    /**
     * Host activity callback, set in onAttach and cleared in both onDestroy and onDetach, so it is
     * non-null only while the fragment is attached.
     */
    public OnFragmentInteractionListener listener;
    /**
     * Replaced by each addSelectorFragment call, so it always refers to the most recently added
     * selector.
     */
    public SelectMultiItemFragment multiItemFragment;

    @Inject
    public MvpPresenter<MvpView> presenter;

    public interface OnFragmentInteractionListener {
        void onStudentsSelected(ArrayList<StudentBaseModel> studentList);
    }

    /**
     * A null or empty selection only shows a message; the host is notified only when at least one
     * item is selected.
     */
    private void submitSelection() {
        if (multiItemFragment.getSelectedItems() == null || multiItemFragment.getSelectedItems().size() == 0) {
            showMessage(getString(R.string.select_at_least_one_student_double_exclamation));
        } else {
            listener.onStudentsSelected(getSelectedStudents(multiItemFragment.getSelectedItems()));
        }
    }

    /**
     * Fragments must be created here: setUp reads PARAM_BATCH_CODE from the arguments and would
     * fail if the arguments were never set.
     */
    public static SelectStudentsFragment newInstance(String batchCode) {

        SelectStudentsFragment selectStudentsFragment = new SelectStudentsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_BATCH_CODE,batchCode);
        selectStudentsFragment.setArguments(bundle);
        return selectStudentsFragment;
    }

    public final void addSelectorFragment() {

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The selector starts with an empty list; the students are supplied later through
        // updateItems in applyStudents.
        multiItemFragment = SelectMultiItemFragment.newInstance(new ArrayList<>(), getString(R.string.save_and_continue), true);
        multiItemFragment.setDoneListener(this::submitSelection);
        // Each call adds another selector to frame_layout and pushes it on the back stack, so a
        // back press removes it.
        fragmentTransaction
                .add(R.id.frame_layout, multiItemFragment, SelectMultiItemFragment.TAG)
                .addToBackStack(SelectMultiItemFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void showStudentList(StudentListModel.StudentList students) {
        addSelectorFragment();
        // Filling the selector is deferred to the selector's selection listener; the lambda
        // captures this student list.
        multiItemFragment.setSelectionListener(() -> applyStudents(students));
    }

    private void applyStudents(StudentListModel.StudentList students) {
        multiItemFragment.updateItems(students.getStudents());
        // Every student starts out selected, so submitting without changes passes the whole batch.
        multiItemFragment.selectAll();
    }

    @Override
    public void setUp(View view) {
        presenter.fetchStudentList(getArguments().getString(PARAM_BATCH_CODE));
    }

    /**
     * Keeps only items whose isSelected is true, in their original order; each selected item must
     * be a StudentBaseModel or the cast throws.
     */
    public final ArrayList<StudentBaseModel> getSelectedStudents(ArrayList<Selectable> selectables) {
        ArrayList<StudentBaseModel> studentBaseModels = new ArrayList<>();
        for (Selectable selectable : selectables) {
            if (selectable.isSelected())
                studentBaseModels.add((StudentBaseModel) selectable);
        }

        return studentBaseModels;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host activity must implement the callback interface, otherwise attaching fails with
        // a RuntimeException.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        } else {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void showLoading() {
        binding.progressLayout.progressBar.setVisibility(View.VISIBLE);
        super.showLoading();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = SelectStudentsBinding.inflate(inflater, container, false);
        // Injection and presenter wiring happen here, so they are done before the view is
        // returned.
        setupView(binding.getRoot());
        return binding.getRoot();
    }



    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public final void setupView(View view) {

        // Injection must come first because the presenter field is null until the component fills
        // it.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        setRootView((ViewGroup) view);
    }

    @Override
    public void hideLoading() {
        binding.progressLayout.progressBar.setVisibility(View.GONE);
        super.hideLoading();
    }
}
