package co.valmera.app.data.model.student.dashboard;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BatchBaseModel;

/** The reports dashboard of a student (or a parent's child): how many tests they were given, and their batches. */
public class StudentDashboard {

    private int totalTests;
    private ArrayList<BatchBaseModel> batchList;

    public int getTotalTests() {
        return totalTests;
    }

    public ArrayList<BatchBaseModel> getBatchList() {
        return batchList;
    }
}
