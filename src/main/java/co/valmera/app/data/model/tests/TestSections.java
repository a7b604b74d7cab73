package co.valmera.app.data.model.tests;

/** One section of a class test and its marks. */
public class TestSections {

    private String sectionName;
    private int maxMarks;

    public TestSections(String sectionName, int maxMarks) {
        this.sectionName = sectionName;
        this.maxMarks = maxMarks;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getMaxMarks() {
        return maxMarks;
    }
}
