/*
 * Holds one enquiry so it can be passed between Android screens as a Parcelable. Most fields have
 * a getter and a setter; id only has a getter, and the follow-up fields and sendSms only have
 * setters. writeToParcel and the Parcel constructor must move the thirteen fields in the same
 * order and with matching types, since a Parcel keeps no names; CREATOR is the hook Android uses
 * to rebuild it.
 */
package co.valmera.app.data.model.enquiry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An admission enquiry: who asked (name, mobile), for what (subject), from where (source), where it stands (status
 * value), the tutor it is assigned to, when it was made (createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") and its latest
 * follow-up. sendSms (1 or 0) asks the server to text the enquirer on creation.
 */
public class Enquiry implements Parcelable {

    /**
     * Has no setter; an enquiry built with the empty constructor keeps id 0, and within this class
     * only the parcel path sets it.
     */
    private int id;
    private String name;
    private String mobile;
    private String subject;
    private String source;
    private String notes;
    private String status;
    private String assignedLead;
    private String assignedLeadName;
    private String createdAt;
    private String recentFollowUpType;
    private String recentFollowUpTime;
    private int sendSms;

    public Enquiry() {
    }

    /**
     * Reads in writeToParcel's order: an int, eleven strings, then an int. Reading a string where
     * an int was written would shift every later field.
     */
    protected Enquiry(Parcel in) {
        id = in.readInt();
        name = in.readString();
        mobile = in.readString();
        subject = in.readString();
        source = in.readString();
        notes = in.readString();
        status = in.readString();
        assignedLead = in.readString();
        assignedLeadName = in.readString();
        createdAt = in.readString();
        recentFollowUpType = in.readString();
        recentFollowUpTime = in.readString();
        sendSms = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAssignedLead() {
        return assignedLead;
    }

    public void setAssignedLead(String assignedLead) {
        this.assignedLead = assignedLead;
    }

    public String getAssignedLeadName() {
        return assignedLeadName;
    }

    public void setAssignedLeadName(String assignedLeadName) {
        this.assignedLeadName = assignedLeadName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The follow-up setters have no matching getters; the values still travel through
     * writeToParcel.
     */
    public void setRecentFollowUpType(String recentFollowUpType) {
        this.recentFollowUpType = recentFollowUpType;
    }

    public void setRecentFollowUpTime(String recentFollowUpTime) {
        this.recentFollowUpTime = recentFollowUpTime;
    }

    public void setSendSms(int sendSms) {
        this.sendSms = sendSms;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the contract with the Parcel constructor: a field added to the class
        // must be written and read at the same position in both, for example a new string after
        // createdAt shifts both follow-up fields by one.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(subject);
        dest.writeString(source);
        dest.writeString(notes);
        dest.writeString(status);
        dest.writeString(assignedLead);
        dest.writeString(assignedLeadName);
        dest.writeString(createdAt);
        dest.writeString(recentFollowUpType);
        dest.writeString(recentFollowUpTime);
        dest.writeInt(sendSms);
    }

    public static final Creator<Enquiry> CREATOR = new Creator<Enquiry>() {
        @Override
        public Enquiry createFromParcel(Parcel in) {
            return new Enquiry(in);
        }

        @Override
        public Enquiry[] newArray(int size) {
            return new Enquiry[size];
        }
    };
}
