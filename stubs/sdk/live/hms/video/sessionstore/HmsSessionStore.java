// Stand-in for the 100ms live video SDK's session store (values shared by a room's peers), which no registry serves.
// Called members only: setting a value and listening to keys. The stand-in SDK joins no room, so it shares nothing and
// calls no listener back.
package live.hms.video.sessionstore;

import java.util.List;

import live.hms.video.sdk.HMSActionResultListener;

public class HmsSessionStore {

    public void set(Object data, String key, HMSActionResultListener listener) {
    }

    public void addKeyChangeListener(List<String> keys, HMSKeyChangeListener listener) {
    }
}
