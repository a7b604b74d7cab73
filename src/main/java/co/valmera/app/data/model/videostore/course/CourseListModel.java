package co.valmera.app.data.model.videostore.course;

import java.util.ArrayList;

/** One page of store courses, the count of all that match and the header of the tab category. */
public class CourseListModel {

    private CourseList courseList;

    public CourseList getCourseList() {
        return courseList;
    }

    public static class CourseList {
        private ArrayList<CourseBaseModel> courses;
        private int totalCount;
        private String categoryIdHeader;

        public ArrayList<CourseBaseModel> getCourses() {
            return courses == null ? new ArrayList<>() : courses;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public String getCategoryIdHeader() {
            return categoryIdHeader;
        }
    }
}
