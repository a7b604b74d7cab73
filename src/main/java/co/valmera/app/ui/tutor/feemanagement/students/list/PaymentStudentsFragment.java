/*
 * Shows the tutor's students with fee records in a RecyclerView, each row giving the name and the
 * paid amount against the total. The adapter is an anonymous one over the fragment's own students
 * list, so a load refills that list in place and notifies the adapter instead of building a new
 * one. setUp wires the list and the retry tap, then loads. loadData asks the data manager for the
 * students of the caretaker tutor and uses tvEmpty both for the empty message and for the error
 * message. Tapping tvEmpty calls the host activity's onRetry rather than reloading here.
 */
package co.valmera.app.ui.tutor.feemanagement.students.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import javax.inject.Inject;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.transactions.PaymentStudentsModel;
import co.valmera.app.databinding.FragmentPaymentStudentsBinding;
import co.valmera.app.ui.base.BaseFragment;
import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.MvpView;
import co.valmera.app.utils.CurrencyFormatter;

/** The tutor's students with fee records: what each was charged and has paid. A failed load offers a retry. */
public class PaymentStudentsFragment extends BaseFragment {

    @Inject
    public BasePresenter<MvpView> presenter;
    public FragmentPaymentStudentsBinding binding;
    public PaymentStudentsListener listener;
    /**
     * Backs the adapter. It is final and refilled in place, so the adapter always reads this same
     * list.
     */
    private final ArrayList<PaymentStudentsModel.PaymentStudent> students = new ArrayList<>();

    public static PaymentStudentsFragment newInstance() {
        return new PaymentStudentsFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity has to implement PaymentStudentsListener, or this cast throws
        // ClassCastException.
        listener = (PaymentStudentsListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentPaymentStudentsBinding.inflate(inflater, container, false);
        // Injection has to come before attachView, since presenter is null until then.
        getActivityComponent().inject(this);
        presenter.attachView(this);
        return binding.getRoot();
    }

    @Override
    public void setUp(View view) {
        binding.rvStudents.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.rvStudents.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // An anonymous subclass is used because RecyclerView.ViewHolder is abstract; the
                // platform two-line layout supplies text1 and text2.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                PaymentStudentsModel.PaymentStudent student = students.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(student.getName());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(getString(R.string.paid_of_total,
                        CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(student.getPaidAmount())),
                        CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(student.getTotalAmount()))));
            }

            @Override
            public int getItemCount() {
                return students.size();
            }
        });
        // The tap goes to the activity whether tvEmpty is showing the empty text or the error
        // text.
        binding.tvEmpty.setOnClickListener(v -> listener.onRetry());
        loadData();
    }

    @Override
    public void loadData() {
        super.loadData();
        // A value of -1 is sent as null, so the request names no tutor.
        int tutorId = presenter.getDataManager().getCaretakerTutorId();
        presenter.getCompositeDisposable().add(presenter.getDataManager().getPaymentStudents(tutorId == -1 ? null : tutorId)
                .subscribeOn(presenter.getSchedulerProvider().io())
                .observeOn(presenter.getSchedulerProvider().ui())
                .subscribe(model -> {
                    // Clearing first keeps a reload from appending a second copy of the same
                    // students.
                    students.clear();
                    students.addAll(model.getStudents());
                    binding.rvStudents.getAdapter().notifyDataSetChanged();
                    // The text is reset on every success because an earlier failure may have left
                    // the retry message in this same view.
                    binding.tvEmpty.setText(R.string.no_fees_to_show);
                    // Shown only when the loaded list is empty; otherwise hidden.
                    binding.tvEmpty.setVisibility(students.isEmpty() ? View.VISIBLE : View.GONE);
                }, throwable -> {
                    // On failure the rows already shown stay, and tvEmpty becomes a tap-to-retry
                    // prompt.
                    binding.tvEmpty.setText(R.string.error_load_tap_to_retry);
                    binding.tvEmpty.setVisibility(View.VISIBLE);
                }));
    }

    @Override
    public void onDestroy() {
        if (presenter != null) presenter.onDetach();
        super.onDestroy();
    }

    public interface PaymentStudentsListener {
        void onRetry();
    }
}
