/*
 * Builds the English weekday list and reads hours and minutes from time strings; a Day itself only
 * holds a name, two time strings and a selection flag.
 */
package co.valmera.app.data.model.days;

/** Reads the parts of a time "HH:mm[:ss]"; a missing or bad time gives 0. */
public class Day implements java.io.Serializable {

    public static int getHour(String time) {
        return part(time, 0);
    }

    public static int getMinute(String time) {
        return part(time, 1);
    }

    /**
     * Splits on ':' and parses the part at index after trimming spaces: "09:30" gives hour 9 and
     * minute 30, while "9" gives hour 9 and minute 0. Catching RuntimeException covers a null
     * time, a missing part and text that is not a number.
     */
    private static int part(String time, int index) {
        try {
            return Integer.parseInt(time.split(":")[index].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private String dayName;
    private String startTime;
    private String endTime;
    private boolean selected;

    public Day(String dayName) {
        this.dayName = dayName;
    }

    /** The seven days from Sunday, by full name or by their first three letters. */
    public static java.util.ArrayList<Day> getDaysList(boolean fullNames) {
        java.util.ArrayList<Day> days = new java.util.ArrayList<>();
        // Lists the days by hand because DayOfWeek orders from Monday; Locale.ENGLISH keeps names
        // like "Sun" the same whatever the device language.
        for (java.time.DayOfWeek d : new java.time.DayOfWeek[]{java.time.DayOfWeek.SUNDAY, java.time.DayOfWeek.MONDAY,
                java.time.DayOfWeek.TUESDAY, java.time.DayOfWeek.WEDNESDAY, java.time.DayOfWeek.THURSDAY,
                java.time.DayOfWeek.FRIDAY, java.time.DayOfWeek.SATURDAY}) {
            days.add(new Day(d.getDisplayName(fullNames ? java.time.format.TextStyle.FULL : java.time.format.TextStyle.SHORT,
                    java.util.Locale.ENGLISH)));
        }
        return days;
    }

    public String getDayName() {
        return dayName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public boolean isSelected() {
        return selected;
    }
}
