package co.valmera.app.data.model.timetable;

import co.valmera.app.data.model.base.TestBaseModel;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;

/** One timetable entry of a day: its name, start time (hh:mm a), batches, kind (1 class, 2 test, 3 event) and its test. */
public class TimetableEvent {

    private int id;
    private String name;
    private String startTime;
    private String batchName;
    private int type;
    private DeeplinkModel deeplinkModel;
    private TestBaseModel test;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getBatchName() {
        return batchName;
    }

    public int getType() {
        return type;
    }

    public DeeplinkModel getDeeplinkModel() {
        return deeplinkModel;
    }

    public TestBaseModel getTest() {
        return test;
    }
}
