package co.valmera.app.data.model.tests.stats;

import java.util.ArrayList;

import co.valmera.app.data.model.tests.TestSections;

/** One student's result in a test: marks (null: absent or not uploaded), grade, per-section marks and report link. */
public class StudentMarks {

    private int studentId;
    private String name;
    private String imageUrl;
    private Double marks;
    private String grade;
    private int isAbsent;
    private String solutionUrl;
    private ArrayList<TestSections> sectionsList;

    public int getStudentId() {
        return studentId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Double getMarks() {
        return marks;
    }

    public void setMarks(Double marks) {
        this.marks = marks;
    }

    public String getGrade() {
        return grade;
    }

    public int getIsAbsent() {
        return isAbsent;
    }

    public void setIsAbsent(int isAbsent) {
        this.isAbsent = isAbsent;
    }

    public String getSolutionUrl() {
        return solutionUrl;
    }

    public ArrayList<TestSections> getSectionsList() {
        return sectionsList;
    }

    /** The answer to a marks upload: isPartial is 1 when some assigned students still have no marks. */
    public static class UploadResponse {
        private int isPartial;

        public int getIsPartial() {
            return isPartial;
        }
    }
}
