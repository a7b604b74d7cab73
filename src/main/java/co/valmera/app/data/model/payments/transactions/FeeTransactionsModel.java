package co.valmera.app.data.model.payments.transactions;

import java.util.ArrayList;

/** {"transactions": [FeeTransaction], "hasMore": bool}: one page of an unpaid, upcoming or paid list. */
public class FeeTransactionsModel {

    private ArrayList<FeeTransaction> transactions;
    private boolean hasMore;

    public ArrayList<FeeTransaction> getTransactions() {
        return transactions;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
