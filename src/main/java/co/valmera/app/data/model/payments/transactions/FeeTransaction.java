/*
 * Holds one instalment row and parcels it as one Gson JSON string that CREATOR parses back into a
 * new instance. The class has no setters, so its fields change only through reflection-based
 * parsing such as the Gson call in CREATOR; the nested student travels inside the same string.
 */
package co.valmera.app.data.model.payments.transactions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import co.valmera.app.data.model.base.StudentBaseModel;

/**
 * One instalment of a student's fee record as the unpaid, upcoming and paid lists show it: userFeeId is the fee
 * record's id, dueDate and receiptDate ISO strings, isActive and ezEMIActive TriState values. Parcelled as its JSON.
 */
public class FeeTransaction implements Parcelable {

    private int id;
    private int userFeeId;
    /**
     * Null when the parsed JSON has no student object, so results of getStudent() need a null
     * check.
     */
    private StudentBaseModel student;
    private String transactionName;
    private int instalmentNumber;
    private String dueDate;
    /**
     * Null when the JSON lacks it; unlike the int fields, which fall back to 0, the String fields
     * here have no default.
     */
    private String receiptDate;
    /**
     * Amount and tax are separate doubles; nothing in this class adds them, so any total for the
     * row has to be computed by the caller.
     */
    private double discountedAmount;
    private int taxType;
    private double taxValue;
    private String remarks;
    private int isActive;
    private int ezEMIActive;
    private String paymentMode;
    private String receiptUrl;

    public int getId() {
        return id;
    }

    public int getUserFeeId() {
        return userFeeId;
    }

    public StudentBaseModel getStudent() {
        return student;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public int getInstalmentNumber() {
        return instalmentNumber;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getReceiptDate() {
        return receiptDate;
    }

    public double getDiscountedAmount() {
        return discountedAmount;
    }

    public int getTaxType() {
        return taxType;
    }

    public double getTaxValue() {
        return taxValue;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getIsActive() {
        return isActive;
    }

    public int getEzEMIActive() {
        return ezEMIActive;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeTransaction> CREATOR = new Creator<FeeTransaction>() {
        @Override
        public FeeTransaction createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), FeeTransaction.class);
        }

        @Override
        public FeeTransaction[] newArray(int size) {
            return new FeeTransaction[size];
        }
    };
}
