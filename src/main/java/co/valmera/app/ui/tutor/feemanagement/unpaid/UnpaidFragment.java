/*
 * Reuses the upcoming fee list for overdue instalments. It switches the presenter to unpaid mode
 * before the parent's setUp and changes the title after it. The host activity must implement
 * UnpaidListener and is told whenever a fetch leaves the list with no rows.
 */
package co.valmera.app.ui.tutor.feemanagement.unpaid;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import co.valmera.app.R;
import co.valmera.app.ui.tutor.feemanagement.upcoming.UpcomingFragment;

/** The instalments past their due date and not yet paid: the upcoming list over overdue instalments. */
public class UnpaidFragment extends UpcomingFragment {

    public UnpaidListener unpaidListener;

    public static UnpaidFragment newInstance(boolean isStudentParent) {
        UnpaidFragment fragment = new UnpaidFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("param_is_student_parent", isStudentParent);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // UnpaidListener.
        unpaidListener = (UnpaidListener) context;
    }

    @Override
    public void setUp(View view) {
        // Set before super.setUp, so that any request the parent's setup starts already uses the
        // unpaid type.
        presenter.setUnpaid(true);
        super.setUp(view);
        binding.tvTitle.setText(R.string.unpaid_payment);
    }

    @Override
    public void loadData() {
        super.loadData();
        refreshData(true);
    }

    @Override
    public void onTransactionsFetched(java.util.ArrayList<co.valmera.app.data.model.payments.transactions.FeeTransaction> arrayList) {
        super.onTransactionsFetched(arrayList);
        // Read after the parent has handled the new list; onEmptyEvent fires when the adapter then
        // holds no rows.
        if (upcomingAdapter.getItemCount() < 1) unpaidListener.onEmptyEvent();
    }

    public interface UnpaidListener {
        void onUnpaidRefresh();

        void onEmptyEvent();
    }
}
