// Stand-in for the WebEngage SDK's WebEngage, which no registry serves. Called members only: get(), user() and analytics().
// It sends nothing; the user object only keeps what is set.
package com.webengage.sdk.android;

public class WebEngage {
    private static final WebEngage INSTANCE = new WebEngage();

    private final User user = new User();
    private final Analytics analytics = new Analytics();

    public static WebEngage get() {
        return INSTANCE;
    }

    public User user() {
        return user;
    }

    public Analytics analytics() {
        return analytics;
    }
}
