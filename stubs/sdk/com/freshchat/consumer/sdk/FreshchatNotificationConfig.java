// Stand-in for the Freshchat SDK's FreshchatNotificationConfig, which no registry serves. Called members only: the
// chained setters the home screen calls. It only keeps the values; no notification is shown.
package com.freshchat.consumer.sdk;

public class FreshchatNotificationConfig {
    private boolean notificationSoundEnabled;
    private int smallIcon;
    private int largeIcon;
    private int priority;

    public FreshchatNotificationConfig setNotificationSoundEnabled(boolean enabled) {
        notificationSoundEnabled = enabled;
        return this;
    }

    public FreshchatNotificationConfig setSmallIcon(int drawable) {
        smallIcon = drawable;
        return this;
    }

    public FreshchatNotificationConfig setLargeIcon(int drawable) {
        largeIcon = drawable;
        return this;
    }

    public FreshchatNotificationConfig setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
