/*
 * Holds one fee record while the app edits or shows it, and moves it between Android components by
 * turning the whole object into a JSON string with Gson. writeToParcel writes that single string
 * and CREATOR parses it back, so the Parcel layout does not depend on field order; instead every
 * non-static, non-transient field, including the nested instalments and the local student
 * selections, is copied, and renaming a field renames its JSON key. The restored record is a new
 * object built by Gson, not the one that was written.
 */
package co.valmera.app.data.model.payments.feerecord;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.base.StudentBaseModel;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A fee assigned to students: amount after discount, tax type and instalments. The local* fields hold the student
 * selection of a record not yet created. Parcelled as its JSON.
 */
public class FeeRecord implements Parcelable {

    private int id;
    private String name;
    private int structureId;
    private int taxType;
    private int ezEMIActive;
    /**
     * Starts at -1 rather than 0. Gson builds a FeeRecord through its implicit no-argument
     * constructor, so the initialisers in this class also apply to any field missing from the
     * parsed JSON.
     */
    private int gstType = -1;
    private int discount;
    private double discountedAmount;
    private double discountedAmountPaid;
    private int numberOfInstalments;
    private int handlingFeePayerType;
    private String dateOfJoining;
    /**
     * These three lists start empty, not null. If a setter stores null in one, Gson leaves the key
     * out when writing, and reading it back keeps the initialiser's empty list, so a null list
     * comes back empty after a Parcel round trip.
     */
    private ArrayList<FeeRecordInstalment> instalments = new ArrayList<>();
    private ArrayList<StudentBaseModel> localSelectedStudents = new ArrayList<>();
    private ArrayList<StudentBaseModel> localDeselectedStudents = new ArrayList<>();
    private String localFilterString;
    private int localIsAllSelected;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getStructureId() { return structureId; }
    public void setStructureId(int structureId) { this.structureId = structureId; }
    public int getTaxType() { return taxType; }
    public void setTaxType(int taxType) { this.taxType = taxType; }
    public int getEzEMIActive() { return ezEMIActive; }
    public void setEzEMIActive(int ezEMIActive) { this.ezEMIActive = ezEMIActive; }
    public int getGstType() { return gstType; }
    public void setGstType(int gstType) { this.gstType = gstType; }
    public int getDiscount() { return discount; }
    public void setDiscount(int discount) { this.discount = discount; }
    public double getDiscountedAmount() { return discountedAmount; }
    public void setDiscountedAmount(double discountedAmount) { this.discountedAmount = discountedAmount; }
    public double getDiscountedAmountPaid() { return discountedAmountPaid; }
    public void setNumberOfInstalments(int numberOfInstalments) { this.numberOfInstalments = numberOfInstalments; }
    public int getHandlingFeePayerType() { return handlingFeePayerType; }
    public void setHandlingFeePayerType(int handlingFeePayerType) { this.handlingFeePayerType = handlingFeePayerType; }
    public String getDateOfJoining() { return dateOfJoining; }
    public void setDateOfJoining(String dateOfJoining) { this.dateOfJoining = dateOfJoining; }
    public ArrayList<FeeRecordInstalment> getInstalments() { return instalments; }
    public void setInstalments(ArrayList<FeeRecordInstalment> instalments) { this.instalments = instalments; }
    public ArrayList<StudentBaseModel> getLocalSelectedStudents() { return localSelectedStudents; }
    public void setLocalSelectedStudents(ArrayList<StudentBaseModel> students) { this.localSelectedStudents = students; }
    public ArrayList<StudentBaseModel> getLocalDeselectedStudents() { return localDeselectedStudents; }
    public void setLocalDeselectedStudents(ArrayList<StudentBaseModel> students) { this.localDeselectedStudents = students; }
    public String getLocalFilterString() { return localFilterString; }
    public void setLocalFilterString(String localFilterString) { this.localFilterString = localFilterString; }
    public int getLocalIsAllSelected() { return localIsAllSelected; }
    public void setLocalIsAllSelected(int localIsAllSelected) { this.localIsAllSelected = localIsAllSelected; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new Gson per call; the string carries every field value, so a large student selection
        // makes a large Parcel.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<FeeRecord> CREATOR = new Creator<FeeRecord>() {
        @Override
        public FeeRecord createFromParcel(Parcel in) {
            // If the string is not valid JSON for this class, Gson throws a JsonSyntaxException
            // here rather than returning a partial record.
            return new Gson().fromJson(in.readString(), FeeRecord.class);
        }

        @Override
        public FeeRecord[] newArray(int size) {
            return new FeeRecord[size];
        }
    };
}
