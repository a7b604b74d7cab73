/*
 * Carries a test through the screens that create, edit and show it, and between those screens as a
 * parcel. The field defaults give a new test zero attempts, SMS off, and everyone selected with
 * both id lists empty. The parcel constructor reads the twenty-nine fields in exactly the order
 * writeToParcel writes them, and clone gives an editing screen a copy whose id lists are separate.
 * The last four fields, isAttempted through attemptDeeplink, have getters only.
 */
package co.valmera.app.data.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A test as the screens build and pass it: type and source, batch, subject and chapter, times (DateUtils2's default
 * pattern), attempts, result and SMS settings, and the students it is assigned to (all, less unselectedIds, when
 * isAllSelected is 1; else selectedIds).
 */
public class TestBaseModel implements Parcelable, Cloneable {

    private String testName;
    private String tutorName;
    private int testType;
    private int onlineTestType;
    private String startTime;
    private String endTime;
    private String resultTime;
    private int batchTestId;
    /**
     * Boxed, so setNumberOfAttempts may store null; the parcel keeps that null through writeValue
     * and readValue.
     */
    private Long numberOfAttempts = 0L;
    private int batchId;
    private String batchCode;
    private String batchName;
    private String subjectName;
    private int subjectId;
    private int chapterId;
    private String chapterName;
    private int userId;
    private String cmsTestId;
    /**
     * Boxed like numberOfAttempts; it starts false, but setSendSMS(null) is possible and unboxing
     * that would throw.
     */
    private Boolean sendSMS = false;
    private int resultSMS;
    private int resultCheck;
    /**
     * With 1, the assigned students are the whole batch minus unselectedIds; for example students
     * 5, 6 and 7 with unselectedIds [6] gives 5 and 7. With any other value selectedIds alone
     * names them.
     */
    private int isAllSelected = 1;
    /**
     * Both lists start empty, not null, so a new test can be added to at once; setSelectedIds and
     * setUnselectedIds may still install null.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    private ArrayList<Integer> unselectedIds = new ArrayList<>();
    private String firstSelectedStudentName;
    // batchtests: how the tests tab shows it to a student (attempted 1/0; testDateType 2 once the test has ended)
    private Integer isAttempted;
    private Integer testDateType;
    private Integer peerEnabledForOrg;
    /**
     * Must be Parcelable, since writeToParcel hands it to writeParcelable; a null deeplink
     * round-trips as null.
     */
    private co.valmera.app.data.model.common.deeplink.DeeplinkModel attemptDeeplink;

    public TestBaseModel() {
    }

    /**
     * The unchecked warning comes from readArrayList, which returns a raw ArrayList that is
     * assigned here to ArrayList<Integer>.
     */
    @SuppressWarnings("unchecked")
    protected TestBaseModel(Parcel in) {
        testName = in.readString();
        tutorName = in.readString();
        testType = in.readInt();
        onlineTestType = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        resultTime = in.readString();
        batchTestId = in.readInt();
        // readValue gives back the tagged Long or null, matching the writeValue call in
        // writeToParcel, so a null count survives.
        numberOfAttempts = (Long) in.readValue(Long.class.getClassLoader());
        batchId = in.readInt();
        batchCode = in.readString();
        batchName = in.readString();
        subjectName = in.readString();
        subjectId = in.readInt();
        chapterId = in.readInt();
        chapterName = in.readString();
        userId = in.readInt();
        cmsTestId = in.readString();
        sendSMS = (Boolean) in.readValue(Boolean.class.getClassLoader());
        resultSMS = in.readInt();
        resultCheck = in.readInt();
        isAllSelected = in.readInt();
        // A null list written by writeList comes back null, so a parcelled test may carry null
        // lists even though new tests start with empty ones.
        selectedIds = in.readArrayList(Integer.class.getClassLoader());
        unselectedIds = in.readArrayList(Integer.class.getClassLoader());
        firstSelectedStudentName = in.readString();
        isAttempted = (Integer) in.readValue(Integer.class.getClassLoader());
        testDateType = (Integer) in.readValue(Integer.class.getClassLoader());
        peerEnabledForOrg = (Integer) in.readValue(Integer.class.getClassLoader());
        // The DeeplinkModel class loader lets readParcelable find that type's CREATOR; a null
        // written on the other side comes back null.
        attemptDeeplink = in.readParcelable(co.valmera.app.data.model.common.deeplink.DeeplinkModel.class.getClassLoader());
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTutorName() {
        return tutorName;
    }

    public void setTutorName(String tutorName) {
        this.tutorName = tutorName;
    }

    public int getTestType() {
        return testType;
    }

    public void setTestType(int testType) {
        this.testType = testType;
    }

    public int getOnlineTestType() {
        return onlineTestType;
    }

    public void setOnlineTestType(int onlineTestType) {
        this.onlineTestType = onlineTestType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getResultTime() {
        return resultTime;
    }

    public void setResultTime(String resultTime) {
        this.resultTime = resultTime;
    }

    public int getBatchTestId() {
        return batchTestId;
    }

    public void setBatchTestId(int batchTestId) {
        this.batchTestId = batchTestId;
    }

    public Long getNumberOfAttempts() {
        return numberOfAttempts;
    }

    public void setNumberOfAttempts(Long numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getCmsTestId() {
        return cmsTestId;
    }

    public void setCmsTestId(String cmsTestId) {
        this.cmsTestId = cmsTestId;
    }

    public Boolean getSendSMS() {
        return sendSMS;
    }

    public void setSendSMS(Boolean sendSMS) {
        this.sendSMS = sendSMS;
    }

    public int getResultSMS() {
        return resultSMS;
    }

    public void setResultSMS(int resultSMS) {
        this.resultSMS = resultSMS;
    }

    public int getResultCheck() {
        return resultCheck;
    }

    public void setResultCheck(int resultCheck) {
        this.resultCheck = resultCheck;
    }

    public int getIsAllSelected() {
        return isAllSelected;
    }

    /**
     * Any int is accepted; the field starts at 1, so a test built with the no-arg constructor
     * assigns everyone until this is changed.
     */
    public void setIsAllSelected(int isAllSelected) {
        this.isAllSelected = isAllSelected;
    }

    public ArrayList<Integer> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes show here too; clone is
     * what separates copies.
     */
    public void setSelectedIds(ArrayList<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public ArrayList<Integer> getUnselectedIds() {
        return unselectedIds;
    }

    public void setUnselectedIds(ArrayList<Integer> unselectedIds) {
        this.unselectedIds = unselectedIds;
    }

    public String getFirstSelectedStudentName() {
        return firstSelectedStudentName;
    }

    public void setFirstSelectedStudentName(String firstSelectedStudentName) {
        this.firstSelectedStudentName = firstSelectedStudentName;
    }

    /** A copy whose id lists are copies too, so a screen can edit it without touching the caller's test. */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference, which is harmless for strings and boxed
        // values but would leave the two id lists shared; attemptDeeplink does stay shared. Since
        // the class implements Cloneable, this call does not throw.
        TestBaseModel copy = (TestBaseModel) super.clone();
        // The null checks let a test with null lists, for example one read back from a parcel,
        // still be cloned.
        if (selectedIds != null) copy.selectedIds = (ArrayList<Integer>) selectedIds.clone();
        if (unselectedIds != null) copy.unselectedIds = (ArrayList<Integer>) unselectedIds.clone();
        return copy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep every write in the same position as its read in the parcel constructor; inserting a
        // field on one side only shifts all later values.
        dest.writeString(testName);
        dest.writeString(tutorName);
        dest.writeInt(testType);
        dest.writeInt(onlineTestType);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(resultTime);
        dest.writeInt(batchTestId);
        // writeValue, unlike writeInt, accepts null, which is why the boxed fields here use it.
        dest.writeValue(numberOfAttempts);
        dest.writeInt(batchId);
        dest.writeString(batchCode);
        dest.writeString(batchName);
        dest.writeString(subjectName);
        dest.writeInt(subjectId);
        dest.writeInt(chapterId);
        dest.writeString(chapterName);
        dest.writeInt(userId);
        dest.writeString(cmsTestId);
        dest.writeValue(sendSMS);
        dest.writeInt(resultSMS);
        dest.writeInt(resultCheck);
        dest.writeInt(isAllSelected);
        dest.writeList(selectedIds);
        dest.writeList(unselectedIds);
        dest.writeString(firstSelectedStudentName);
        dest.writeValue(isAttempted);
        dest.writeValue(testDateType);
        dest.writeValue(peerEnabledForOrg);
        // The flags are passed on unchanged to DeeplinkModel's own writeToParcel.
        dest.writeParcelable(attemptDeeplink, flags);
    }

    /**
     * Boxed and possibly null, so check for null or use Integer.valueOf(1).equals rather than
     * unboxing.
     */
    public Integer getIsAttempted() {
        return isAttempted;
    }

    public Integer getTestDateType() {
        return testDateType;
    }

    public Integer getPeerEnabledForOrg() {
        return peerEnabledForOrg;
    }

    public co.valmera.app.data.model.common.deeplink.DeeplinkModel getAttemptDeeplink() {
        return attemptDeeplink;
    }

    /**
     * Android looks up this static field by name to rebuild a test from a parcel; it delegates to
     * the parcel constructor.
     */
    public static final Creator<TestBaseModel> CREATOR = new Creator<TestBaseModel>() {
        public TestBaseModel createFromParcel(Parcel in) {
            return new TestBaseModel(in);
        }

        public TestBaseModel[] newArray(int size) {
            return new TestBaseModel[size];
        }
    };
}
