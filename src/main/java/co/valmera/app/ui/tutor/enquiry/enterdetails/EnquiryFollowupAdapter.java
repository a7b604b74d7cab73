package co.valmera.app.ui.tutor.enquiry.enterdetails;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import co.valmera.app.data.model.enquiry.EnquiryFollowup;

/** The enquiry form's follow-up type spinner: each kind shown by its name. */
public class EnquiryFollowupAdapter extends ArrayAdapter<EnquiryFollowup> {

    public EnquiryFollowupAdapter(Activity activity, ArrayList<EnquiryFollowup> followups) {
        super(activity, android.R.layout.simple_spinner_dropdown_item, followups);
    }
}
