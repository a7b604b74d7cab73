package co.valmera.app.data.model.credit;

import java.util.ArrayList;

/** One page of the user's coin history with the coins held and the redeem rule (minimum coins, SMS per 100 coins). */
public class CreditsHistoryModel {

    private String totalCoins;
    private int minCoinsToRedeem;
    private String redeemPercent;
    private ArrayList<CreditsHistory> creditsHistory;
    private boolean hasMore;

    public String getTotalCoins() {
        return totalCoins;
    }

    public int getMinCoinsToRedeem() {
        return minCoinsToRedeem;
    }

    public String getRedeemPercent() {
        return redeemPercent;
    }

    public ArrayList<CreditsHistory> getCreditsHistory() {
        return creditsHistory;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
