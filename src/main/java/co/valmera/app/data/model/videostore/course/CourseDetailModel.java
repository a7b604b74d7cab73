package co.valmera.app.data.model.videostore.course;

import java.util.ArrayList;

/**
 * A store course's page: description, validity (lifetime, or expiryDateValue units of the expiryDateType'th expiry
 * type), its batches, price and discount (rupees), what the buyer pays (paise), and the buyer's receipt.
 */
public class CourseDetailModel {

    private int id;
    private String name;
    private String thumbnail;
    private String description;
    private int lifetime;
    private int expiryDateValue;
    private int expiryDateType;
    private ArrayList<CourseDetailBatchModel> batches;
    private int isPurchased;
    private float price;
    private float discount;
    private String receiptDate;
    private String receiptUrl;
    private long totalPayableAmount;
    private String tncUrl;
    private String shareUrl;
    /** When the buyer's access ends (ms since the epoch; 0 never): the server's reading of the purchase and validity. */
    private long expiryDate;

    public long getExpiryDate() {
        return expiryDate;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public int getLifetime() {
        return lifetime;
    }

    public int getExpiryDateValue() {
        return expiryDateValue;
    }

    public int getExpiryDateType() {
        return expiryDateType;
    }

    public ArrayList<CourseDetailBatchModel> getBatches() {
        return batches;
    }

    public int getIsPurchased() {
        return isPurchased;
    }

    public float getPrice() {
        return price;
    }

    public float getDiscount() {
        return discount;
    }

    public String getReceiptDate() {
        return receiptDate;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    public long getTotalPayableAmount() {
        return totalPayableAmount;
    }

    public String getTncUrl() {
        return tncUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public static class CourseDetailBatchModel {
        private String batchCode;
        private String name;

        public String getBatchCode() {
            return batchCode;
        }

        public String getName() {
            return name;
        }
    }

    public static class Response {
        private CourseDetailModel data;

        public CourseDetailModel getData() {
            return data;
        }
    }
}
