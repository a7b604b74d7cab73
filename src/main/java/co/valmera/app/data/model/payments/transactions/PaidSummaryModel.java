package co.valmera.app.data.model.payments.transactions;

/** {"paidSummary": {"totalAmount", "cashAmount", "cardAmount"}}: what was paid in the chosen range and batches. */
public class PaidSummaryModel {

    private PaidSummary paidSummary;

    public PaidSummary getPaidSummary() {
        return paidSummary;
    }

    public static class PaidSummary {
        private double totalAmount;
        private double cashAmount;
        private double cardAmount;

        public double getTotalAmount() {
            return totalAmount;
        }

        public double getCashAmount() {
            return cashAmount;
        }

        public double getCardAmount() {
            return cardAmount;
        }
    }
}
