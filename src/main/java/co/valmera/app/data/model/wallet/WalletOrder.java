package co.valmera.app.data.model.wallet;

/** An order made to pay for something (a wallet top-up), with its amount in paise and, once asked for, its status. */
public class WalletOrder {

    private String orderId;
    private long amount;
    private String status;

    public String getOrderId() {
        return orderId;
    }

    public long getAmount() {
        return amount;
    }

    /** "pending", "success" or "failure" (AppConstants.ResultStatus values). */
    public String getStatus() {
        return status;
    }
}
