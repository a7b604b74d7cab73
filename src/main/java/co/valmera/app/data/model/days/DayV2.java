/*
 * Holds one weekday of a recurring schedule, whether it is chosen, and a list of start and end
 * times for it. Both DayV2 and its timings are Serializable, so a whole day with its list can
 * travel as one object.
 */
package co.valmera.app.data.model.days;

import java.io.Serializable;
import java.util.ArrayList;

/** A weekday (0 = Sunday .. 6) of a recurring class with its timings ("HH:mm:ss"); a new day gets 09:00-10:00. */
public class DayV2 implements Serializable {

    private String dayName;
    private int dayNumber;
    private boolean selected;
    private ArrayList<DayTiming> timingList = new ArrayList<>();

    public DayV2(String dayName, int dayNumber, boolean selected) {
        this.dayName = dayName;
        this.dayNumber = dayNumber;
        this.selected = selected;
        timingList.add(new DayTiming("09:00:00", "10:00:00"));
    }

    public String getDayName() {
        return dayName;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns the live list, so adding or removing timings through it changes this day.
     */
    public ArrayList<DayTiming> getTimingList() {
        return timingList;
    }

    /**
     * Must stay Serializable: the outer class stores a list of these, and serializing a DayV2
     * would fail if one timing could not be written.
     */
    public static class DayTiming implements Serializable {

        private String dayStartTime;
        private String dayEndTime;

        public DayTiming(String dayStartTime, String dayEndTime) {
            this.dayStartTime = dayStartTime;
            this.dayEndTime = dayEndTime;
        }

        public String getDayStartTime() {
            return dayStartTime;
        }

        public void setDayStartTime(String dayStartTime) {
            this.dayStartTime = dayStartTime;
        }

        public String getDayEndTime() {
            return dayEndTime;
        }

        public void setDayEndTime(String dayEndTime) {
            this.dayEndTime = dayEndTime;
        }
    }
}
