// Stand-in for the WebEngage SDK's UserProfile, which no registry serves. Called members only: the builder the drawer
// fills with name, email and phone. It only keeps them; nothing is sent.
package com.webengage.sdk.android;

public class UserProfile {
    private String firstName;
    private String email;
    private String phoneNumber;

    public static class Builder {
        private final UserProfile profile = new UserProfile();

        public Builder setFirstName(String firstName) {
            profile.firstName = firstName;
            return this;
        }

        public Builder setEmail(String email) {
            profile.email = email;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            profile.phoneNumber = phoneNumber;
            return this;
        }

        public UserProfile build() {
            return profile;
        }
    }
}
