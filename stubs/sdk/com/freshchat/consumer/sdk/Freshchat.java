// Stand-in for the Freshchat SDK's Freshchat, which no registry serves. Called members only. No network and no chat
// screen: it keeps the config, user, user properties, notification config and push token set, and resetUser clears
// the user and properties; showConversations opens nothing.
package com.freshchat.consumer.sdk;

import android.content.Context;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import java.util.HashMap;
import java.util.Map;

public class Freshchat {
    private static final Freshchat INSTANCE = new Freshchat();

    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<>();
    private FreshchatNotificationConfig notificationConfig;
    private String pushToken;

    public static Freshchat getInstance(Context context) {
        return INSTANCE;
    }

    public static void resetUser(Context context) {
        INSTANCE.user = new FreshchatUser();
        INSTANCE.userProperties.clear();
    }

    public static void showConversations(Context context, ConversationOptions options) {
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void setUser(FreshchatUser user) throws MethodNotAllowedException {
        this.user = user;
    }

    public void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
        userProperties.putAll(properties);
    }

    public void setNotificationConfig(FreshchatNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public void setPushRegistrationToken(String token) {
        pushToken = token;
    }
}
