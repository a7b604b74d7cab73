/*
 * Holds a test's batch-level results as parsed from JSON, with Response holding them under its
 * "data" key. TestDetails and Marks nest inside it, while TestGrades and StudentMarks come from
 * the same package. To pass between Android components it is parcelled not field by field but as
 * one Gson JSON string, so every nested type travels with it.
 */
package co.valmera.app.data.model.tests.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

import co.valmera.app.data.model.notices.history.Attachment;

/**
 * A test's results in its batch: how many of the assigned students appeared, the averages and grade counts, a page of
 * the students' marks, who the test is assigned to, and the practice-test details. Parcelled as its JSON.
 */
public class BatchStats implements Parcelable {

    private int isEditable;
    private int appearedStudents;
    private int totalStudents;
    private int isAllSelected;
    /**
     * These lists start empty, so an instance built with the no-argument constructor, which Gson
     * uses when one exists, reads as empty rather than null when the JSON leaves the key out; an
     * explicit null in the JSON still replaces them.
     */
    private ArrayList<Integer> selectedStudentsIds = new ArrayList<>();
    private ArrayList<Integer> unselectedStudentsIds = new ArrayList<>();
    private TestDetails testDetails;
    private double avgTimeTaken;
    private double maxMarks;
    private double avgMarks;
    private String avgGrade;
    private TestGrades grades;
    private ArrayList<StudentMarks> students = new ArrayList<>();
    private int isSectionsEnabled;

    public int getIsEditable() {
        return isEditable;
    }

    public int getAppearedStudents() {
        return appearedStudents;
    }

    public int getTotalStudents() {
        return totalStudents;
    }

    public int getIsAllSelected() {
        return isAllSelected;
    }

    public ArrayList<Integer> getSelectedStudentsIds() {
        return selectedStudentsIds;
    }

    public ArrayList<Integer> getUnselectedStudentsIds() {
        return unselectedStudentsIds;
    }

    public TestDetails getTestDetails() {
        return testDetails;
    }

    public double getAvgTimeTaken() {
        return avgTimeTaken;
    }

    public double getMaxMarks() {
        return maxMarks;
    }

    public double getAvgMarks() {
        return avgMarks;
    }

    public String getAvgGrade() {
        return avgGrade;
    }

    public TestGrades getGrades() {
        return grades;
    }

    public ArrayList<StudentMarks> getStudents() {
        return students;
    }

    public int getIsSectionsEnabled() {
        return isSectionsEnabled;
    }

    /** A practice test's question count, marking, ids and question-paper files. */
    public static class TestDetails {
        private int numberOfQuestions;
        private Marks marks;
        private int batchId;
        private int testId;
        private ArrayList<Attachment> practiceTestUrls;

        public int getNumberOfQuestions() {
            return numberOfQuestions;
        }

        public Marks getMarks() {
            return marks;
        }

        public int getBatchId() {
            return batchId;
        }

        public int getTestId() {
            return testId;
        }

        public ArrayList<Attachment> getPracticeTestUrls() {
            return practiceTestUrls;
        }
    }

    /** Marks for a right (positive) and a wrong (negative) answer. */
    public static class Marks {
        /**
         * Kept as float, so fractional marking such as 0.25 per answer is held as sent.
         */
        private float positive;
        private float negative;

        public float getPositive() {
            return positive;
        }

        public float getNegative() {
            return negative;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object, nested lists included, becomes one JSON string; createFromParcel must
        // read exactly that one string back, and any field Gson skips or cannot serialize is lost
        // across the parcel.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, only a string.
        return 0;
    }

    public static final Creator<BatchStats> CREATOR = new Creator<BatchStats>() {
        @Override
        public BatchStats createFromParcel(Parcel in) {
            // A fresh Gson parses the string into a new BatchStats, so the result is a separate
            // copy, not the instance that was written.
            return new Gson().fromJson(in.readString(), BatchStats.class);
        }

        @Override
        public BatchStats[] newArray(int size) {
            return new BatchStats[size];
        }
    };

    /** The stats as the backend answers them. */
    public static class Response {
        private BatchStats data;

        public BatchStats getData() {
            return data;
        }
    }
}
