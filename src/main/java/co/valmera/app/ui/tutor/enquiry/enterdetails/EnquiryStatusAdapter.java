package co.valmera.app.ui.tutor.enquiry.enterdetails;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import co.valmera.app.data.model.enquiry.EnquiryStatus;

/** The enquiry form's status spinner: each status shown by its name. */
public class EnquiryStatusAdapter extends ArrayAdapter<EnquiryStatus> {

    public EnquiryStatusAdapter(Activity activity, ArrayList<EnquiryStatus> statuses) {
        super(activity, android.R.layout.simple_spinner_dropdown_item, statuses);
    }

    /** The position of the status shown as name, or -1. */
    public int getPosition(String name) {
        for (int i = 0; i < getCount(); i++) if (getItem(i).getName().equals(name)) return i;
        return -1;
    }
}
