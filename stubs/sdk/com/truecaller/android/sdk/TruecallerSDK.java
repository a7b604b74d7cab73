// Stand-in for the Truecaller SDK's TruecallerSDK, which no registry serves. Called members only. It reports itself
// unusable (isUsable false), starts no profile request and calls no callback, so the app falls back to OTP sign-in.
package com.truecaller.android.sdk;

import android.app.Activity;
import android.content.Intent;

public class TruecallerSDK {
    private static final TruecallerSDK INSTANCE = new TruecallerSDK();

    public static void init(TruecallerSdkScope scope) {
    }

    public static TruecallerSDK getInstance() {
        return INSTANCE;
    }

    public static void clear() {
    }

    public boolean isUsable() {
        return false;
    }

    public void getUserProfile(Activity activity) {
    }

    public void onActivityResultObtained(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
