/*
 * Holds the parsed student payment rows; the nested PaymentStudent has only getters and is filled
 * from the JSON.
 */
package co.valmera.app.data.model.payments.transactions;

import java.util.ArrayList;

/** {"students": [{"name", "totalAmount", "paidAmount"}]}: the students with fee records and what they paid. */
public class PaymentStudentsModel {

    /**
     * No initialiser, so the list is null, not empty, when the students key is absent.
     */
    private ArrayList<PaymentStudent> students;

    public ArrayList<PaymentStudent> getStudents() {
        return students;
    }

    public static class PaymentStudent {
        private String name;
        private double totalAmount;
        private double paidAmount;

        public String getName() {
            return name;
        }

        public double getTotalAmount() {
            return totalAmount;
        }

        public double getPaidAmount() {
            return paidAmount;
        }
    }
}
