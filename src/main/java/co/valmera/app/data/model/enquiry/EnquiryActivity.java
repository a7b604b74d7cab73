package co.valmera.app.data.model.enquiry;

/** A follow-up of an enquiry (type call, demo or counselling) due at endTime ("yyyy-MM-dd HH:mm:ss"); status pending, done or missed. */
public class EnquiryActivity {

    private int id;
    private String type;
    private String endTime;
    private String status;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }
}
