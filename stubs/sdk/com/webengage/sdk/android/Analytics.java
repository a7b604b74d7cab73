// Stand-in for the WebEngage SDK's Analytics, which no registry serves. Called members only: track(name, attributes).
// It sends nothing.
package com.webengage.sdk.android;

import java.util.Map;

public class Analytics {
    public void track(String eventName, Map<String, ?> attributes) {
    }
}
