/*
 * Holds a fee template that the app both reads and builds, with a setter for every field, and
 * parcels it as one Gson JSON string that CREATOR parses back into a new instance. The nested
 * instalments and batches travel inside that string, so their field names are JSON keys too.
 */
package co.valmera.app.data.model.payments.structure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BatchBaseModel;

/** A fee template: name, amount, tax type and its instalments. Parcelled as its JSON. */
public class FeeStructure implements Parcelable {

    private int id;
    private String name;
    /**
     * Stored as a double, so an amount such as 0.1 is not exact in binary floating point.
     */
    private double amount;
    private int taxType;
    private int autoStructure;
    private int ezEMIAllowed;
    /**
     * Starts empty, while batchIds starts null. Gson leaves null fields out when writing, so a
     * null stored here comes back as the empty list after a Parcel round trip, whereas a null
     * batchIds comes back null.
     */
    private ArrayList<StructureInstalment> instalments = new ArrayList<>();
    private ArrayList<BatchBaseModel> batchIds;
    /**
     * Integer, so it is null until set or parsed; comparing getPaymentType() as an int before then
     * throws a NullPointerException.
     */
    private Integer paymentType;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public void setAutoStructure(int autoStructure) {
        this.autoStructure = autoStructure;
    }

    public void setEzEMIAllowed(int ezEMIAllowed) {
        this.ezEMIAllowed = ezEMIAllowed;
    }

    public void setInstalments(ArrayList<StructureInstalment> instalments) {
        this.instalments = instalments;
    }

    /** The batches whose students the structure is for; null for all. */
    public ArrayList<BatchBaseModel> getBatchIds() {
        return batchIds;
    }

    public void setBatchIds(ArrayList<BatchBaseModel> batchIds) {
        this.batchIds = batchIds;
    }

    /** 1 when students may pay the first instalment only, else the number of instalments. */
    public Integer getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(Integer paymentType) {
        this.paymentType = paymentType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public int getTaxType() {
        return taxType;
    }

    public int getAutoStructure() {
        return autoStructure;
    }

    public int getEzEMIAllowed() {
        return ezEMIAllowed;
    }

    public ArrayList<StructureInstalment> getInstalments() {
        return instalments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeStructure> CREATOR = new Creator<FeeStructure>() {
        @Override
        public FeeStructure createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), FeeStructure.class);
        }

        @Override
        public FeeStructure[] newArray(int size) {
            return new FeeStructure[size];
        }
    };
}
