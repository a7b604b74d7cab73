package co.valmera.app.data.model.credit;

import java.util.ArrayList;

/** How coins are earned (one item per way) and the terms that apply to them. */
public class CreditInfo {

    private ArrayList<CreditInfoItem> creditInfoItems;
    private String termsText;

    public ArrayList<CreditInfoItem> getCreditInfoItems() {
        return creditInfoItems;
    }

    public String getTermsText() {
        return termsText;
    }

    public static class CreditInfoItem {
        private String title;
        private String description;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    /** The answer of the credit-info call: {"data": {...}}. */
    public static class Response {
        private CreditInfo data;

        public CreditInfo getData() {
            return data;
        }
    }
}
