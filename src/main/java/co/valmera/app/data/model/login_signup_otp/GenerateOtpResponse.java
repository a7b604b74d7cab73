package co.valmera.app.data.model.login_signup_otp;

/** The session an OTP is bound to; the caller returns it with the OTP. */
public class GenerateOtpResponse {

    private long sessionId;
    private Integer isManualOtp;

    public long getSessionId() {
        return sessionId;
    }

    public Integer getIsManualOtp() {
        return isManualOtp;
    }
}
