package co.valmera.app.data.model.timetable;

import java.util.ArrayList;

/** One page of a day's timetable. */
public class TimetableResponseModel {

    private ArrayList<TimetableEvent> data;

    public ArrayList<TimetableEvent> getData() {
        return data;
    }
}
