// Stand-in for the 100ms live video SDK's HMSActionResultListener, which no registry serves. Called members only. The
// stand-in SDK joins nothing and never calls it back.
package live.hms.video.sdk;

import live.hms.video.error.HMSException;

public interface HMSActionResultListener {
    void onSuccess();

    void onError(HMSException error);
}
