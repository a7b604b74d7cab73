// Stand-in for the WebEngage SDK's user object, which no registry serves. Called members only. It sends nothing: it
// keeps the logged-in id, the profile and the attributes set, and logout clears them.
package com.webengage.sdk.android;

import java.util.HashMap;
import java.util.Map;

public class User {
    private String userId;
    private UserProfile profile;
    private final Map<String, Object> attributes = new HashMap<>();

    public void login(String userId) {
        this.userId = userId;
    }

    public void setUserProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    public void logout() {
        userId = null;
        profile = null;
        attributes.clear();
    }
}
