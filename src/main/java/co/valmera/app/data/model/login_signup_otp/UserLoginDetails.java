package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.UserBaseModel;

/** What a sign-in returns for every role; the role's own fields are in the subclasses. */
public class UserLoginDetails {

    private UserBaseModel user;
    private String userCreatedDate;
    private UserSettings userSettings;
    private OrganizationDetails organizationDetails;
    private String token;
    private String refreshToken;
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
}
