/*
 * The page's students are read as studentsList.students, while the count getters give figures for
 * the whole batch, so students.size() can be smaller than their sum.
 */
package co.valmera.app.data.model.studentlist;

import java.util.ArrayList;

import co.valmera.app.data.model.base.StudentBaseModel;

/** One page of a batch's (or course's) students with the batch's active and inactive totals. */
public class StudentListModel {

    private StudentList studentsList;

    public StudentList getStudentsList() {
        return studentsList;
    }

    public static class StudentList {

        /**
         * Starts as an empty list, so a new StudentList returns a non-null list here unless
         * something replaces it.
         */
        private ArrayList<StudentBaseModel> students = new ArrayList<>();
        private int activeStudentsCount;
        private int inactiveStudentsCount;

        public ArrayList<StudentBaseModel> getStudents() {
            return students;
        }

        public int getActiveStudentsCount() {
            return activeStudentsCount;
        }

        public int getInactiveStudentsCount() {
            return inactiveStudentsCount;
        }
    }
}
