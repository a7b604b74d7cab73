/*
 * Holds one homework being viewed or edited and passes it between screens as a Parcelable. The
 * times and the three switches start at -1 so that an unset value differs from zero. allSelected
 * starts at 1, and the selected and unselected lists narrow that choice. The lists go through
 * writeSerializable, so each Attachment must be Serializable at run time. The parcel constructor
 * must read every field in the order writeToParcel writes it.
 */
package co.valmera.app.data.model.homework;

import android.os.Parcel;
import android.os.Parcelable;

import co.valmera.app.data.model.notices.history.Attachment;

import java.util.ArrayList;

/**
 * One homework of a batch: its topic, notes, start and submission times (millis, -1 when unset), the students it is
 * set for (all, less the unselected ones, or only the selected ones), its files and its YES/NO switches (-1 unset).
 */
public class AssignmentDetail implements Parcelable {

    private int id;
    private String topic;
    private String notes;
    private long submissionDate = -1;
    private long startDate = -1;
    /**
     * Has a getter but no setter, so in this code only the parcel constructor changes it.
     */
    private int totalStudentsInBatch;
    /**
     * Defaults to 1, so a new homework targets everyone until setAllSelected changes it.
     */
    private int allSelected = 1;
    /**
     * The lists start empty rather than null, so a new instance can be iterated or parcelled
     * without null checks.
     */
    private ArrayList<Integer> selectedStudents = new ArrayList<>();
    private ArrayList<Integer> unselectedStudents = new ArrayList<>();
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * The three switches share the default -1, and writeInt/readInt carry it through a parcel
     * unchanged.
     */
    private int notifyAfterDeadline = -1;
    private int lateSubmission = -1;
    private int sendSms = -1;

    public AssignmentDetail() {
    }

    /**
     * The casts are unchecked because readSerializable returns a Serializable; they hold only
     * while writeToParcel puts ArrayLists in these three slots.
     */
    @SuppressWarnings("unchecked")
    protected AssignmentDetail(Parcel in) {
        id = in.readInt();
        topic = in.readString();
        notes = in.readString();
        submissionDate = in.readLong();
        startDate = in.readLong();
        totalStudentsInBatch = in.readInt();
        allSelected = in.readInt();
        // A parcel round trip deserialises new lists, so the receiving screen does not share list
        // objects with the sender.
        selectedStudents = (ArrayList<Integer>) in.readSerializable();
        unselectedStudents = (ArrayList<Integer>) in.readSerializable();
        attachments = (ArrayList<Attachment>) in.readSerializable();
        notifyAfterDeadline = in.readInt();
        lateSubmission = in.readInt();
        sendSms = in.readInt();
    }

    /**
     * Order: id, topic, notes, submission time, start time, total, allSelected, selected,
     * unselected, attachments, then the three switches; the constructor reads them the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(topic);
        dest.writeString(notes);
        dest.writeLong(submissionDate);
        dest.writeLong(startDate);
        dest.writeInt(totalStudentsInBatch);
        dest.writeInt(allSelected);
        dest.writeSerializable(selectedStudents);
        dest.writeSerializable(unselectedStudents);
        dest.writeSerializable(attachments);
        dest.writeInt(notifyAfterDeadline);
        dest.writeInt(lateSubmission);
        dest.writeInt(sendSms);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AssignmentDetail> CREATOR = new Creator<AssignmentDetail>() {
        @Override
        public AssignmentDetail createFromParcel(Parcel in) {
            return new AssignmentDetail(in);
        }

        @Override
        public AssignmentDetail[] newArray(int size) {
            return new AssignmentDetail[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getSubmissionDate() {
        return submissionDate;
    }

    public void setSubmissionDate(long submissionDate) {
        this.submissionDate = submissionDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public int getTotalStudentsInBatch() {
        return totalStudentsInBatch;
    }

    public int getAllSelected() {
        return allSelected;
    }

    public void setAllSelected(int allSelected) {
        this.allSelected = allSelected;
    }

    public ArrayList<Integer> getSelectedStudents() {
        return selectedStudents;
    }

    /**
     * Stores the given list itself, not a copy, so the caller's later changes show here; passing
     * null replaces the empty default.
     */
    public void setSelectedStudents(ArrayList<Integer> selectedStudents) {
        this.selectedStudents = selectedStudents;
    }

    public ArrayList<Integer> getUnselectedStudents() {
        return unselectedStudents;
    }

    public void setUnselectedStudents(ArrayList<Integer> unselectedStudents) {
        this.unselectedStudents = unselectedStudents;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Like the other list setters, this keeps the caller's list object, and null replaces the
     * empty default.
     */
    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public int getNotifyAfterDeadline() {
        return notifyAfterDeadline;
    }

    public void setNotifyAfterDeadline(int notifyAfterDeadline) {
        this.notifyAfterDeadline = notifyAfterDeadline;
    }

    public int getLateSubmission() {
        return lateSubmission;
    }

    public void setLateSubmission(int lateSubmission) {
        this.lateSubmission = lateSubmission;
    }

    public int getSendSms() {
        return sendSms;
    }

    public void setSendSms(int sendSms) {
        this.sendSms = sendSms;
    }
}
