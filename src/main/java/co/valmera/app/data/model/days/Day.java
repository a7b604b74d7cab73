package co.valmera.app.data.model.days;

/** Reads the parts of a time "HH:mm[:ss]"; a missing or bad time gives 0. */
public class Day {

    public static int getHour(String time) {
        return part(time, 0);
    }

    public static int getMinute(String time) {
        return part(time, 1);
    }

    private static int part(String time, int index) {
        try {
            return Integer.parseInt(time.split(":")[index].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
