/*
 * Holds one attempt's figures as received, with no logic of its own.
 */
package co.valmera.app.data.model.tests.student;

import java.util.ArrayList;

import co.valmera.app.data.model.tests.TestSections;

/** One attempt of a test by a student: score, grade, rank, time taken, the batch's best and averages, sections. */
public class StudentTestStats {

    /**
     * Numbers here are boxed, so any of them may be null; callers that unbox, for example to
     * compare a score with maxScoredMarks, must check first.
     */
    private Double scoredMarks;
    private Double maxMarks;
    private String studentObtainedGrade;
    /**
     * Both times and avgTimeTaken are kept as the text the server sends, not as durations to
     * compute with.
     */
    private String studentTimeTaken;
    private String solutionUrl;
    private ArrayList<TestSections> sectionsList;
    private Integer rank;
    private Double maxScoredMarks;
    private String avgTimeTaken;
    private String avgGrade;

    public Double getScoredMarks() {
        return scoredMarks;
    }

    public Double getMaxMarks() {
        return maxMarks;
    }

    public String getStudentObtainedGrade() {
        return studentObtainedGrade;
    }

    public String getStudentTimeTaken() {
        return studentTimeTaken;
    }

    public String getSolutionUrl() {
        return solutionUrl;
    }

    public ArrayList<TestSections> getSectionsList() {
        return sectionsList;
    }

    public Integer getRank() {
        return rank;
    }

    public Double getMaxScoredMarks() {
        return maxScoredMarks;
    }

    public String getAvgTimeTaken() {
        return avgTimeTaken;
    }

    public String getAvgGrade() {
        return avgGrade;
    }
}
