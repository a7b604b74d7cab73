// Stand-in for the OTPless SDK's sign-in result, which no registry serves (the app imports it as
// otpless.OtplessResult). Called members only: the token the login screen checks. The stand-in SDK never makes one.
package com.otpless.views;

public class OtplessResult {
    private String token;

    public String getToken() {
        return token;
    }
}
