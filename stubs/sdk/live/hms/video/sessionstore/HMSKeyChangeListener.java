// Stand-in for the 100ms live video SDK's HMSKeyChangeListener, which no registry serves. Called members only: a
// session-store key's new value. The stand-in SDK never calls it.
package live.hms.video.sessionstore;

import com.google.gson.JsonElement;

public interface HMSKeyChangeListener {
    void onKeyChanged(String key, JsonElement value);
}
