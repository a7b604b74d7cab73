// Stand-in for the OTPless SDK's result callback, which no registry serves. The login screen passes it as a lambda;
// the stand-in SDK never calls it.
package com.otpless.views;

public interface OtplessResultCallback {
    void onResult(OtplessResult result);
}
