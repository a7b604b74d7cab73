// Stand-in for play-services-analytics' CampaignTrackingReceiver, whose classes no registry serves. Called members
// only: the no-argument constructor and onReceive, which UtmReceiver forwards the referrer broadcast to. It does
// nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
