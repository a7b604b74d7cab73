package co.valmera.app.data.model.credit;

/** One coin entry: what it was for, the coins earned (positive) or redeemed (negative) and when. */
public class CreditsHistory {

    private String title;
    private int coins;
    private String createdAt;

    public String getTitle() {
        return title;
    }

    public int getCoins() {
        return coins;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
