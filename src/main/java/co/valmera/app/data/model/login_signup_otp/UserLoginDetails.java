/*
 * Holds the sign-in fields shared by every role: the user, the organisation settings, tokens and
 * notification settings. parseUserDetailsV2 reads the role from data.user.type and then parses the
 * whole data object into the matching subclass. Shared and role-specific fields are therefore
 * filled in one pass. Fields are set only by parsing.
 */
package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.UserBaseModel;
import co.valmera.app.utils.AppConstants;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** What a sign-in returns for every role; the role's own fields are in the subclasses. */
public class UserLoginDetails {

    private UserBaseModel user;
    private String userCreatedDate;
    private UserSettings userSettings;
    private OrganizationDetails organizationDetails;
    private String token;
    private String refreshToken;
    /**
     * Boxed, so an answer without an expiry leaves it null.
     */
    private Long tokenExpiryTime;

    public UserBaseModel getUser() {
        return user;
    }

    public String getUserCreatedDate() {
        return userCreatedDate;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public OrganizationDetails getOrganizationDetails() {
        return organizationDetails;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Long getTokenExpiryTime() {
        return tokenExpiryTime;
    }

    /** The user's notification choices, each 0 or 1. */
    public static class UserSettings {
        private Integer sms;
        private Integer emails;
        private Integer notifications;

        public Integer getSms() {
            return sms;
        }

        public Integer getEmails() {
            return emails;
        }

        public Integer getNotifications() {
            return notifications;
        }
    }

    /**
     * A sign-in or sign-up answer ({"data": {...}}) as the class of the user's role; null when it names no user.
     */
    public static UserLoginDetails parseUserDetailsV2(JsonObject response) {
        // A null response, or one without a data key, leaves data null and leads to the null
        // return below.
        JsonElement data = response == null ? null : response.get("data");
        // Also returns null when data is not an object, has no user key or has a JSON-null user.
        // Callers need only a null check to tell that no user came back.
        if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("user")
                || data.getAsJsonObject().get("user").isJsonNull()) return null;
        JsonElement type = data.getAsJsonObject().getAsJsonObject("user").get("type");
        // A missing or null type becomes -1. Unless a role uses that value, this falls through to
        // the base class.
        int role = type == null || type.isJsonNull() ? -1 : type.getAsInt();
        // Any role other than the four below keeps the base class, which fills only the shared
        // fields. For example, an unknown type drops any role-specific keys in the answer.
        Class<? extends UserLoginDetails> detailsClass = UserLoginDetails.class;
        if (role == AppConstants.UserRole.TUTOR.getValue()) detailsClass = TutorLoginDetails.class;
        else if (role == AppConstants.UserRole.STUDENT.getValue()) detailsClass = StudentLoginDetails.class;
        else if (role == AppConstants.UserRole.PARENT.getValue()) detailsClass = ParentLoginDetails.class;
        else if (role == AppConstants.UserRole.GUEST.getValue()) detailsClass = GuestLoginDetails.class;
        // A fresh Gson with default settings, so field names must match the JSON keys exactly.
        // Shared and subclass fields are read from the same data object.
        return new Gson().fromJson(data, detailsClass);
    }

    private PermissionAcceptance permissionAcceptance;

    /** A declaration the user must accept before using the app, or null when there is none. */
    public PermissionAcceptance getPermissionAcceptance() {
        return permissionAcceptance;
    }

    public static class PermissionAcceptance {
        private String title;
        private String message;
        private String buttonText;
        /**
         * A plain boolean, so an answer without the key leaves it false.
         */
        private boolean isForced;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getButtonText() {
            return buttonText;
        }

        public boolean isForced() {
            return isForced;
        }
    }
}
