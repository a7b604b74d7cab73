// Stand-in for the doodling library's DoodleActivity (an image annotation screen), which no registry serves. The
// homework screen starts it with "FILE_PATHS_LIST" (SelectedFile list) and reads "EDITED_IMAGE_PATHS" and
// "IS_MORE_IMAGES_REQUEST" back. It edits nothing: it returns the images unchanged, with no request for more.
package com.xprep.library.doodling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.xprep.library.doodling.models.SelectedFile;

import java.util.ArrayList;

public class DoodleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<SelectedFile> files = getIntent().getParcelableArrayListExtra("FILE_PATHS_LIST");
        Intent result = new Intent()
                .putParcelableArrayListExtra("EDITED_IMAGE_PATHS", files != null ? files : new ArrayList<>())
                .putExtra("IS_MORE_IMAGES_REQUEST", false);
        setResult(RESULT_OK, result);
        finish();
    }
}
