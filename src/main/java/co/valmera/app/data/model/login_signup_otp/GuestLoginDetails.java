/*
 * Sign-in answer for the guest role, adding only the guest id.
 */
package co.valmera.app.data.model.login_signup_otp;

public class GuestLoginDetails extends UserLoginDetails {

    private Integer guestId;

    public Integer getGuestId() {
        return guestId;
    }
}
