// Stand-in for the OTPless SDK's OtplessManager, which no registry serves. Called members only, under the short names
// the login screen calls. It never yields a result: no callback is called and nothing is started, so the app falls
// back to OTP sign-in.
package com.otpless.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class OtplessManager {

    /** Set-up with the result callback (LoginLandingActivity.onCreate). */
    public static void g(Activity activity, OtplessResultCallback callback) {
    }

    /** The redirect URL the SDK would answer to. */
    public static void h(String redirectUrl) {
    }

    /** Reads a result from an incoming intent; there is never one. */
    public static void i(Activity activity, Intent intent, OtplessResultCallback callback) {
    }

    /** Back press: the SDK shows nothing, so it never consumes one. */
    public static boolean e(Activity activity) {
        return false;
    }

    /** Starts the WhatsApp sign-in at the given URL; it starts nothing. */
    public static void f(Activity activity, Uri url) {
    }
}
