package co.valmera.app.data.model.videostore.course;

/** A store course as a listing shows it; amounts: price and discount in rupees, totalPayableAmount in paise. */
public class CourseBaseModel {

    private int id;
    private String name;
    private float price;
    private float discount;
    private long totalPayableAmount;
    private int isPurchased;
    private int isOwn;
    private int isReselling;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public float getDiscount() {
        return discount;
    }

    public long getTotalPayableAmount() {
        return totalPayableAmount;
    }

    public int getIsPurchased() {
        return isPurchased;
    }

    public int getIsOwn() {
        return isOwn;
    }

    public int getIsReselling() {
        return isReselling;
    }
}
