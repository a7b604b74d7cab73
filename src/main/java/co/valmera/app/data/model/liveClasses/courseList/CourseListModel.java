package co.valmera.app.data.model.liveClasses.courseList;

import java.util.ArrayList;

/** One page of the courses a multi-course live class can be for. */
public class CourseListModel {

    private ArrayList<LiveCourseModel> liveCourseListModel;
    private Integer totalCount;

    public ArrayList<LiveCourseModel> getLiveCourseListModel() {
        return liveCourseListModel;
    }

    public Integer getTotalCount() {
        return totalCount;
    }
}
