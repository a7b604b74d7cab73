// Stand-in (stubs/sdk) for the online payment gateway, a billing service that can't be had here. It takes no
// money: every checkout answers unpaid. Tests alone put a paying service in its place.
package co.valmera.sdk.payment;

import android.app.Activity;

public final class PaymentGateway {

    /** The stand-in's own service: every checkout answers unpaid. */
    public static final Service UNPAID = (activity, amountPaise, orderId, description, callback) ->
            callback.onPaymentError(0, "Payments are not available");

    /** The service that takes checkouts; UNPAID outside tests. */
    public static Service service = UNPAID;

    private PaymentGateway() {
    }

    public interface Callback {
        void onPaymentSuccess(String paymentId);

        void onPaymentError(int code, String description);
    }

    /** Takes the checkout of amountPaise for the order orderId and answers the callback on the caller's thread. */
    public interface Service {
        void checkout(Activity activity, long amountPaise, String orderId, String description, Callback callback);
    }

    public static void checkout(Activity activity, long amountPaise, String orderId, String description, Callback callback) {
        service.checkout(activity, amountPaise, orderId, description, callback);
    }
}
