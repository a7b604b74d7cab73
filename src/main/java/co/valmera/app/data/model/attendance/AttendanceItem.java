package co.valmera.app.data.model.attendance;

/** One student's attendance for a class or day; isMarked and isPresent are 1 or 0. */
public class AttendanceItem {

    private int studentId;
    private String name;
    private String imageUrl;
    private int isMarked;
    private int isPresent;

    public int getStudentId() {
        return studentId;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getIsMarked() {
        return isMarked;
    }

    public int getIsPresent() {
        return isPresent;
    }

    public void setIsPresent(int isPresent) {
        this.isPresent = isPresent;
    }
}
