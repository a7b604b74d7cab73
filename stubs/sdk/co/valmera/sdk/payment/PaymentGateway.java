// Stand-in (stubs/sdk) for the online payment gateway, a billing service that can't be had here. It takes no
// money: every checkout answers unpaid. Tests alone may switch it to paid.
package co.valmera.sdk.payment;

import android.app.Activity;

import java.util.UUID;

public final class PaymentGateway {

    /** Whether checkouts succeed; false outside tests. */
    public static boolean paid;

    private PaymentGateway() {
    }

    public interface Callback {
        void onPaymentSuccess(String paymentId);

        void onPaymentError(int code, String description);
    }

    /** Answers the checkout of amountPaise for description on the caller's thread. */
    public static void checkout(Activity activity, long amountPaise, String description, Callback callback) {
        if (paid) callback.onPaymentSuccess("pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14));
        else callback.onPaymentError(0, "Payments are not available");
    }
}
