package co.valmera.app.data.model.student.dashboard;

import java.util.ArrayList;

/** One of a student's tests in a batch with the marks scored (null: absent or not uploaded yet). */
public class StudentBatchTest {

    private int batchTestId;
    private String testName;
    private int testType;
    private String testTime;
    private Double scoredMarks;
    private Double maxMarks;

    public int getBatchTestId() {
        return batchTestId;
    }

    public String getTestName() {
        return testName;
    }

    public int getTestType() {
        return testType;
    }

    public String getTestTime() {
        return testTime;
    }

    public Double getScoredMarks() {
        return scoredMarks;
    }

    public Double getMaxMarks() {
        return maxMarks;
    }

    /** A batch's tests as the backend answers them. */
    public static class Response {
        private ArrayList<StudentBatchTest> data;

        public ArrayList<StudentBatchTest> getData() {
            return data;
        }
    }
}
