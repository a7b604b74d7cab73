/*
 * Binds each fee instalment to a list row. A row shows a title with its position and active state,
 * the receipt or due date, paid or unpaid controls, and base, tax and total amounts worked out
 * from the tax type and rate given at construction. The view holder sends the row's remarks, edit,
 * card and receipt taps to the OnInstalmentActionListener set through setListener, with the
 * current position and instalment. The adapter reads the list object it was given, so later
 * changes to that list show up once the adapter is notified.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.valmera.app.R;
import co.valmera.app.data.model.payments.feerecord.FeeRecordInstalment;
import co.valmera.app.utils.AppConstants;
import co.valmera.app.utils.CurrencyFormatter;

import co.valmera.app.databinding.ItemFeeRecordInstalmentBinding;

import java.util.ArrayList;

import co.valmera.app.ui.base.BaseViewHolder;
import co.valmera.app.utils.DateUtils2;

import androidx.core.content.ContextCompat;

public class InstalmentAdapter extends RecyclerView.Adapter<InstalmentAdapter.InstalmentViewHolder> {

    public ArrayList<FeeRecordInstalment> instalments;
    public Context context;
    public OnInstalmentActionListener listener;
    /**
     * Resolved once from the int passed to the constructor; onBindViewHolder picks which amount
     * layout to show from it.
     */
    public AppConstants.TaxType taxType;
    /**
     * Percent rate used for tax on unpaid instalments when fees exclude tax.
     */
    public float taxRate;

    /**
     * Converts the int tax type through valueOfTax and keeps the given list as is.
     */
    public InstalmentAdapter(Context context, ArrayList<FeeRecordInstalment> instalments, int taxType, float taxRate, boolean isEdit) {
        this.context = context;
        this.instalments = instalments;
        this.taxType = AppConstants.TaxType.valueOfTax(taxType);
        this.taxRate = taxRate;
    }

    @Override
    public int getItemCount() {
        return instalments.size();
    }

    @NonNull
    @Override
    public InstalmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemFeeRecordInstalmentBinding instalmentBinding = ItemFeeRecordInstalmentBinding.inflate(LayoutInflater.from(context), parent, false);
        return new InstalmentViewHolder(context, instalmentBinding);
    }

    @Override
    public void onBindViewHolder(@NonNull InstalmentViewHolder holder, int position) {

        FeeRecordInstalment feeRecordInstalment = instalments.get(position);
        // Rows are numbered from 1, so position 0 shows as instalment 1.
        int sequenceNumber = position + 1;
        // Active rows use black text. Any other isActive value adds the inactive name to the title
        // and greys the date and all three amount texts.
        if (feeRecordInstalment.getIsActive() == AppConstants.TriState.YES.getValue()) {
            holder.binding.titleText.setText(context.getString(R.string.instalment) + sequenceNumber);
            holder.binding.dateText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.binding.totalAmountText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.binding.taxAmountText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.binding.baseAmountText.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            holder.binding.titleText.setText(context.getString(R.string.instalment) + sequenceNumber + " (" + AppConstants.ActiveStatus.INACTIVE.getName() + ")");
            holder.binding.dateText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.binding.totalAmountText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.binding.taxAmountText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.binding.baseAmountText.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }

        // Paid rows show the receipt date and receipt icon and hide the edit icon, card and unpaid
        // indicator. So card taps and edit taps are reachable only on unpaid rows. Both dates are
        // parsed from the ISO UTC pattern into the app date format.
        if (feeRecordInstalment.getIsPaid() == AppConstants.TriState.YES.getValue()) {
            holder.binding.dateLabel.setText(R.string.receipt_date);
            holder.binding.dateText.setText(DateUtils2.convertDateFormat(feeRecordInstalment.getReceiptDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT));
            holder.binding.paidBadge.setVisibility(View.VISIBLE);
            holder.binding.editIcon.setVisibility(View.GONE);
            holder.binding.instalmentCard.setVisibility(View.GONE);
            holder.binding.unpaidIndicator.setVisibility(View.GONE);
            holder.binding.receiptIcon.setVisibility(View.VISIBLE);
        } else {
            holder.binding.dateLabel.setText(R.string.due_date);
            holder.binding.dateText.setText(DateUtils2.convertDateFormat(feeRecordInstalment.getDueDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DATE_FORMAT));
            holder.binding.paidBadge.setVisibility(View.GONE);
            holder.binding.editIcon.setVisibility(View.VISIBLE);
            holder.binding.instalmentCard.setVisibility(View.VISIBLE);
            holder.binding.unpaidIndicator.setVisibility(View.VISIBLE);
            holder.binding.receiptIcon.setVisibility(View.GONE);
        }

        if (feeRecordInstalment.isExcludeDiscount()) {
            feeRecordInstalment.setDueDate(feeRecordInstalment.getDueDate());
        } else {
            if (feeRecordInstalment.getDueDate() != null)
                feeRecordInstalment.setDueDate(feeRecordInstalment.getDueDate());
        }

        // The remarks icon appears only when there are remarks, so onRemarksClick always gets
        // non-empty text from a visible icon.
        if (TextUtils.isEmpty(feeRecordInstalment.getRemarks())) {
            holder.binding.remarksIcon.setVisibility(View.GONE);
        } else {
            holder.binding.remarksIcon.setVisibility(View.VISIBLE);
        }

        // With no tax, the tax shows as zero and base and total both show the discounted amount.
        if (taxType == AppConstants.TaxType.NO_TAX) {
            holder.binding.taxTypeLabel.setText(AppConstants.TaxType.NO_TAX.getName());
            holder.binding.taxAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmountWithDecimals("0", 0));
            holder.binding.baseAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(feeRecordInstalment.getDiscountedAmount())));
            holder.binding.totalAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(feeRecordInstalment.getDiscountedAmount())));
        } else if (taxType == AppConstants.TaxType.FEES_INCLUDING_TAX) {
            holder.binding.taxTypeLabel.setText(AppConstants.TaxType.FEES_INCLUDING_TAX.getName());
            holder.binding.taxAmountText.setText(R.string.taxes_included);
            holder.binding.baseAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(feeRecordInstalment.getDiscountedAmount())));
            holder.binding.totalAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(feeRecordInstalment.getDiscountedAmount())));
        } else if (taxType == AppConstants.TaxType.FEES_EXCLUDING_TAX) {
            holder.binding.taxTypeLabel.setText(AppConstants.TaxType.FEES_EXCLUDING_TAX.getName());
            // Paid rows use the instalment's stored taxValue, and unpaid rows use the adapter's
            // current taxRate. For example, an unpaid 2000 at rate 18 gives tax 360 and total
            // 2360. A later rate change does not alter paid rows.
            double taxAmount = (feeRecordInstalment.getIsPaid() == AppConstants.TriState.YES.getValue() ? feeRecordInstalment.getTaxValue() : taxRate) * (feeRecordInstalment.getDiscountedAmount()) / 100;
            holder.binding.taxAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(taxAmount)));
            double totalAmount = taxAmount + feeRecordInstalment.getDiscountedAmount();
            holder.binding.baseAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(feeRecordInstalment.getDiscountedAmount())));
            holder.binding.totalAmountText.setText(CurrencyFormatter.Companion.getInstance().formatAmount(String.valueOf(totalAmount)));
        }

        // Each bind sets visibility both ways because recycled holders keep the state of the row
        // they showed before.
        if (feeRecordInstalment.getEzEMIActive() == AppConstants.TriState.YES.getValue()) {
            holder.binding.ezEmiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.binding.ezEmiIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Holds one row's binding and sends its four tap targets to the adapter's listener, always
     * reading the instalment fresh by adapter position.
     */
    public class InstalmentViewHolder extends BaseViewHolder {

        public ItemFeeRecordInstalmentBinding binding;

        public InstalmentViewHolder(Context context, ItemFeeRecordInstalmentBinding binding) {
            super(context, binding.getRoot());
            this.binding = binding;

            binding.remarksIcon.setOnClickListener(this::onRemarksIconClick);
            binding.editIcon.setOnClickListener(this::onEditIconClick);
            binding.instalmentCard.setOnClickListener(this::onCardClick);
            binding.receiptIcon.setOnClickListener(this::onReceiptIconClick);
        }

        private void onRemarksIconClick(View view) {
            onRemarksClicked();
        }

        private void onEditIconClick(View view) {
            onEditClicked();
        }

        private void onCardClick(View view) {
            onItemClick();
        }

        private void onReceiptIconClick(View view) {
            onReceiptClicked();
        }

        public void onItemClick() {
            // -1 is RecyclerView's no-position value, returned while the holder is not tied to a
            // position. Such taps are dropped.
            int pos = getAbsoluteAdapterPosition();
            if (pos != -1) {
                // Inactive instalments never reach the listener; the user gets a toast asking to
                // make the instalment active.
                if (instalments.get(pos).getIsActive() == AppConstants.TriState.YES.getValue()) {
                    if (listener != null) {
                        listener.onInstalmentClick(pos, instalments.get(pos));
                    }
                } else {
                    showToast(R.string.make_instalment_active);
                }
            }
        }

        public void onReceiptClicked() {
            int pos = getAbsoluteAdapterPosition();
            if (pos != -1) {
                if (listener != null) {
                    listener.onReceiptClick(pos, instalments.get(pos));
                }
            }
        }

        public void onEditClicked() {
            int pos = getAbsoluteAdapterPosition();
            if (pos != -1) {
                if (listener != null) {
                    // Any exception thrown by the listener's onEditClick is caught and printed, so
                    // it does not propagate out of the click handler.
                    try {
                        listener.onEditClick(pos, instalments.get(pos));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        public void onRemarksClicked() {
            int pos = getAbsoluteAdapterPosition();
            if (pos != -1) {
                if (listener != null) {
                    // Only the remarks text is passed, with no position or instalment.
                    listener.onRemarksClick(instalments.get(pos).getRemarks());
                }
            }
        }
    }

    /**
     * Until a listener is set, taps do nothing, except the inactive-row toast in onItemClick.
     */
    public void setListener(OnInstalmentActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for row taps. Each callback except onRemarksClick gets the adapter position and
     * the instalment at that position.
     */
    public interface OnInstalmentActionListener {
        public void onInstalmentClick(int position, FeeRecordInstalment instalment);

        public void onRemarksClick(String remarks);

        public void onReceiptClick(int position, FeeRecordInstalment instalment);

        public void onEditClick(int position, FeeRecordInstalment instalment);
    }
}
