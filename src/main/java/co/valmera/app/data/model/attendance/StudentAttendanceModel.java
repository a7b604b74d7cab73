package co.valmera.app.data.model.attendance;

import java.util.ArrayList;

/** A student's attendance in a batch for one month: all-time and month totals, and a page of the month's classes. */
public class StudentAttendanceModel {

    private AttendanceData data;

    public AttendanceData getData() {
        return data;
    }

    public static class AttendanceData {
        private int totalPresentCount;
        private int totalAttendance;
        private int monthPresentCount;
        private int monthTotalCount;
        private ArrayList<StudentAttendance> studentAttendances = new ArrayList<>();

        public int getTotalPresentCount() {
            return totalPresentCount;
        }

        public int getTotalAttendance() {
            return totalAttendance;
        }

        public int getMonthPresentCount() {
            return monthPresentCount;
        }

        public int getMonthTotalCount() {
            return monthTotalCount;
        }

        public ArrayList<StudentAttendance> getStudentAttendances() {
            return studentAttendances;
        }
    }
}
