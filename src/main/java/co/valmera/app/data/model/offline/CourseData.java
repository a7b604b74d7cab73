package co.valmera.app.data.model.offline;

/** A course with downloads on the device, as the downloads screen lists it. */
public class CourseData {
    private String courseId;
    private String courseName;
    private int videosCount;

    public CourseData(String courseId, String courseName, int videosCount) {
        this.courseId = courseId;
        this.courseName = courseName;
        this.videosCount = videosCount;
    }

    public String getCourseId() { return courseId; }
    public String getCourseName() { return courseName; }
    public int getVideosCount() { return videosCount; }
}
