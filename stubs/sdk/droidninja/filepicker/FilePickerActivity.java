// Stand-in for the droidninja Android-FilePicker picker screen, which no registry serves. It opens the system content
// picker (images, or any file for documents) and returns the picked Uris as an ArrayList<Uri> under "SELECTED_PHOTOS"
// or "SELECTED_DOCS", as the callers read them; nothing picked gives RESULT_CANCELED.
package droidninja.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class FilePickerActivity extends Activity {
    static final int REQUEST_PHOTOS = 233;
    static final int REQUEST_DOCS = 234;
    static final String EXTRA_PHOTOS = "PICK_PHOTOS";
    static final String EXTRA_MAX_COUNT = "MAX_COUNT";

    private boolean photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photos = getIntent().getBooleanExtra(EXTRA_PHOTOS, true);
        if (savedInstanceState != null) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(photos ? "image/*" : "*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(EXTRA_MAX_COUNT, 1) > 1);
        startActivityForResult(pick, photos ? REQUEST_PHOTOS : REQUEST_DOCS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String key = photos ? "SELECTED_PHOTOS" : "SELECTED_DOCS";
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(key, uris));
        }
        finish();
    }
}
