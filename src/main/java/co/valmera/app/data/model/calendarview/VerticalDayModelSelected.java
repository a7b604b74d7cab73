package co.valmera.app.data.model.calendarview;

/** One day of the timetable's day strip, as yyyy-MM-dd. */
public class VerticalDayModelSelected {

    private final String date;

    public VerticalDayModelSelected(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
