/*
 * Lists the students from getFeeStudentList as checkable rows and returns the checked ones. The
 * selection lives in selectedIds, which is seeded from the incoming param_selected_items and
 * toggled by row clicks. students holds the loaded list in server order, and rows read both on
 * every bind. The injected presenter supplies only the data manager, schedulers and disposables,
 * and it is detached in onDestroy.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.studentlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.model.base.StudentBaseModel;
import co.valmera.app.databinding.ActivityStudentListBinding;
import co.valmera.app.ui.base.BaseActivity;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.MvpView;

/**
 * Picks the students a new fee record is for. It gets and returns param_selected_items, param_unselected_items,
 * param_is_al_selected and param_selected_filters, and returns param_selection_text for the form.
 */
public class StudentListActivity extends BaseActivity {

    @Inject
    public BasePresenter<MvpView> presenter;
    public ActivityStudentListBinding binding;
    public final ArrayList<StudentBaseModel> students = new ArrayList<>();
    /**
     * Holds student ids rather than objects, so a passed-in student matches a loaded one by id
     * alone.
     */
    public final HashSet<Integer> selectedIds = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityStudentListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getActivityComponent().inject(this);
        presenter.attachView(this);
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(R.string.text_select_student);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ArrayList<StudentBaseModel> selected = getIntent().getParcelableArrayListExtra("param_selected_items");
        // Only param_selected_items is read; the other extras named in the class comment are
        // written back but never read here.
        if (selected != null) for (StudentBaseModel student : selected) selectedIds.add(student.getStudentId());
        binding.rvStudents.setLayoutManager(new LinearLayoutManager(this));
        binding.rvStudents.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The platform multiple-choice row is a CheckedTextView, which the bind step casts
                // to.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                StudentBaseModel student = students.get(position);
                CheckedTextView row = (CheckedTextView) holder.itemView;
                row.setText(student.getName());
                row.setChecked(selectedIds.contains(student.getStudentId()));
                row.setOnClickListener(v -> {
                    // remove returns false when the id was absent, so one click adds and the next
                    // removes.
                    if (!selectedIds.remove(student.getStudentId())) selectedIds.add(student.getStudentId());
                    // The check mark is read back from the set, so after a click it matches what
                    // done() will return.
                    row.setChecked(selectedIds.contains(student.getStudentId()));
                });
            }

            @Override
            public int getItemCount() {
                return students.size();
            }
        });
        binding.btnDone.setOnClickListener(v -> done());
        showLoading();
        presenter.getCompositeDisposable().add(presenter.getDataManager().getFeeStudentList()
                .subscribeOn(presenter.getSchedulerProvider().io())
                .observeOn(presenter.getSchedulerProvider().ui())
                .subscribe(model -> {
                    hideLoading();
                    // Appended to the empty list, after which every row is bound against the ids
                    // already picked.
                    students.addAll(model.getStudentsList().getStudents());
                    binding.rvStudents.getAdapter().notifyDataSetChanged();
                }, throwable -> {
                    // On failure the list stays empty, so done() will only show the pick-a-student
                    // toast.
                    hideLoading();
                    showToast(R.string.error_fetching_data_please_try_again);
                }));
    }

    private void done() {
        ArrayList<StudentBaseModel> selected = new ArrayList<>();
        // Keeps the loaded list's order; a passed-in id for a student not in the loaded list is
        // dropped.
        for (StudentBaseModel student : students) if (selectedIds.contains(student.getStudentId())) selected.add(student);
        // Returning nothing is not allowed; the screen stays open until at least one student is
        // checked.
        if (selected.isEmpty()) {
            showToast(R.string.student_select);
            return;
        }
        // Every result marks nothing unselected, select-all as 0 and no filters ("[]"), whatever
        // came in.
        setResult(RESULT_OK, new Intent()
                .putParcelableArrayListExtra("param_selected_items", selected)
                .putParcelableArrayListExtra("param_unselected_items", new ArrayList<StudentBaseModel>())
                .putExtra("param_is_al_selected", 0)
                .putExtra("param_selected_filters", "[]")
                .putExtra("param_selection_text", getResources().getQuantityString(R.plurals.students_selected_count, selected.size(), selected.size())));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }
}
