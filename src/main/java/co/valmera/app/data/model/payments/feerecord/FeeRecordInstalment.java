/*
 * Holds one instalment of a fee record and parcels it by writing the whole object as one Gson JSON
 * string, which CREATOR parses back into a new instance. When an instalment sits in a FeeRecord's
 * list it travels inside that record's JSON, and these Parcelable methods are not called for it.
 */
package co.valmera.app.data.model.payments.feerecord;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/** One instalment of a fee record (TriState flags; dates as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'). Parcelled as its JSON. */
public class FeeRecordInstalment implements Parcelable {

    private int id;
    private int isPaid;
    /**
     * Starts at 1; because Gson rebuilds through the implicit no-argument constructor, an
     * instalment parsed from JSON without an isActive key also ends up at 1, while the other int
     * flags end up at 0.
     */
    private int isActive = 1;
    private int ezEMIActive;
    private double discountedAmount;
    private double taxValue;
    private String dueDate;
    private String receiptDate;
    private String remarks;
    /**
     * A primitive boolean, so it is false when absent from the JSON and can never be null.
     */
    private boolean excludeDiscount;

    public int getId() { return id; }
    public int getIsPaid() { return isPaid; }
    public int getIsActive() { return isActive; }
    public void setIsActive(int isActive) { this.isActive = isActive; }
    public int getEzEMIActive() { return ezEMIActive; }
    public void setEzEMIActive(int ezEMIActive) { this.ezEMIActive = ezEMIActive; }
    public double getDiscountedAmount() { return discountedAmount; }
    public void setDiscountedAmount(double discountedAmount) { this.discountedAmount = discountedAmount; }
    public double getTaxValue() { return taxValue; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getReceiptDate() { return receiptDate; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }
    public boolean isExcludeDiscount() { return excludeDiscount; }
    public void setExcludeDiscount(boolean excludeDiscount) { this.excludeDiscount = excludeDiscount; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeRecordInstalment> CREATOR = new Creator<FeeRecordInstalment>() {
        @Override
        public FeeRecordInstalment createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), FeeRecordInstalment.class);
        }

        @Override
        public FeeRecordInstalment[] newArray(int size) {
            return new FeeRecordInstalment[size];
        }
    };
}
