package co.valmera.app.data.model.liveClasses;

/** A class of a batch or course in its live tab: SCHEDULED for a time, or LIVE now. */
public class LiveSessionItem {

    private int id;
    private String title;
    private long scheduleTime;
    private String status;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public String getStatus() {
        return status;
    }
}
