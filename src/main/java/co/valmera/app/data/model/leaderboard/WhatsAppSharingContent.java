package co.valmera.app.data.model.leaderboard;

import android.graphics.Bitmap;

/** What a screen shares: a picture of it and a line of text. */
public class WhatsAppSharingContent {

    private final Bitmap bitmap;
    private final String shareText;

    public WhatsAppSharingContent(Bitmap bitmap, String shareText) {
        this.bitmap = bitmap;
        this.shareText = shareText;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getShareText() {
        return shareText;
    }
}
