/*
 * Sign-in answer for the tutor role. It adds the tutor id, premium status and expiry, a caretaker
 * flag with that caretaker's permissions, and an upgrade model. parseUserDetailsV2 picks this
 * class when the user's type equals the TUTOR role value.
 */
package co.valmera.app.data.model.login_signup_otp;

import com.google.gson.JsonElement;

public class TutorLoginDetails extends UserLoginDetails {

    private Integer tutorId;
    private String premiumExpiry;
    private Integer premiumStatus;
    private String premiumType;
    private Integer isCaretaker;
    private CaretakerPermissions caretakerPermissions;
    /**
     * Kept as a raw JsonElement, so its shape is not checked when the answer is parsed. The reader
     * decides how to parse it.
     */
    private JsonElement upgradeToProModel;

    public Integer getTutorId() {
        return tutorId;
    }

    /** Epoch milliseconds, as text. */
    public String getPremiumExpiry() {
        return premiumExpiry;
    }

    public Integer getPremiumStatus() {
        return premiumStatus;
    }

    public String getPremiumType() {
        return premiumType;
    }

    public Integer getIsCaretaker() {
        return isCaretaker;
    }

    public CaretakerPermissions getCaretakerPermissions() {
        return caretakerPermissions;
    }

    public JsonElement getUpgradeToProModel() {
        return upgradeToProModel;
    }

    /**
     * What a caretaker account may do; chats is a boxed Integer and is null when absent.
     */
    public static class CaretakerPermissions {
        private Integer chats;

        public Integer getChats() {
            return chats;
        }
    }
}
