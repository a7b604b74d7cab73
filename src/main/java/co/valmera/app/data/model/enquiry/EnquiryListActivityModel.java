package co.valmera.app.data.model.enquiry;

import java.util.ArrayList;

/** An enquiry's follow-ups, with the names of the batches its enquirer has joined as a student (batchData). */
public class EnquiryListActivityModel {

    private EnquiryActivityModel enquiryActivityModel;

    public EnquiryActivityModel getEnquiryActivityModel() {
        return enquiryActivityModel;
    }

    public static class EnquiryActivityModel {
        private String batchData;
        private ArrayList<EnquiryActivity> enquiryActivities;

        public String getBatchData() {
            return batchData;
        }

        public ArrayList<EnquiryActivity> getEnquiryActivities() {
            return enquiryActivities;
        }
    }
}
