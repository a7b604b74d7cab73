package co.valmera.app.data.model.attendance;

import java.util.ArrayList;

/** The attendance entries sent in one mark or update call. */
public class AttendanceSet extends ArrayList<AttendanceItem> {
}
