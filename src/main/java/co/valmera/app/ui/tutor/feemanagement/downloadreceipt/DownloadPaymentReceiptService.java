/*
 * Starts a system download of a receipt URL passed in its start intent, then stops itself; the
 * service does no download work of its own.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

/** Downloads the payment receipt at param_bundle's param_download_url into Downloads, shown in the notification bar. */
public class DownloadPaymentReceiptService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or bundle, or a missing URL, skips the download but still stops the
        // service.
        Bundle bundle = intent == null ? null : intent.getBundleExtra("param_bundle");
        String url = bundle == null ? null : bundle.getString("param_download_url");
        if (url != null) {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        }
        // stopSelf with startId stops the service only if no newer start has arrived.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
