package co.valmera.app.data.model.wallet;

/** The money in the tutor's wallet, in rupees. */
public class WalletBalanceModel {

    private double availableCredits;

    public double getAvailableCredits() {
        return availableCredits;
    }
}
