package co.valmera.app.data.model.payments.transactions;

/** {"upcomingSummary": {"amount": ..}}: the total still to be paid in the chosen range and batches. */
public class UpcomingSummaryModel {

    private UpcomingSummary upcomingSummary;

    public UpcomingSummary getUpcomingSummary() {
        return upcomingSummary;
    }

    public static class UpcomingSummary {
        private double amount;

        public double getAmount() {
            return amount;
        }
    }
}
