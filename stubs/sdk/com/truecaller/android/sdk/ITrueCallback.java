// Stand-in for the Truecaller SDK's ITrueCallback, which no registry serves. Called members only. The stand-in SDK
// reports itself unusable and never calls these back, so the app falls back to OTP sign-in.
package com.truecaller.android.sdk;

public interface ITrueCallback {
    void onSuccessProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError error);

    void onVerificationRequired(TrueError trueError);
}
