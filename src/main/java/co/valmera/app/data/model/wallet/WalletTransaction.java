package co.valmera.app.data.model.wallet;

import java.util.ArrayList;

/** One movement of wallet money: a top-up (credit) or a payment from the wallet (debit), with its receipt path. */
public class WalletTransaction {

    private int id;
    private String type;
    private double amount;
    private String description;
    private String date;
    private String receiptUrl;

    public String getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getReceiptUrl() {
        return receiptUrl;
    }

    /** One page of the wallet's transactions and the count of all that match. */
    public static class ListModel {
        private ArrayList<WalletTransaction> transactions;
        private int totalCount;

        public ArrayList<WalletTransaction> getTransactions() {
            return transactions;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}
