package co.valmera.app.data.model.login_signup_otp;

/** {"data": {...}}: the answer of an OTP generate or resend. */
public class GenerateOtp {

    private GenerateOtpResponse data;

    public GenerateOtpResponse getData() {
        return data;
    }
}
