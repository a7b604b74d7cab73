// Stand-in for the droidninja Android-FilePicker builder, which no registry serves. Called members only, under the
// names the callers use. pickPhoto(s)/pickDocuments start FilePickerActivity for request 233 (photos) or 234
// (documents); its result carries the picked Uris as "SELECTED_PHOTOS" or "SELECTED_DOCS". Theme, camera and sort
// order are accepted and unused.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.List;

public class FilePicker {
    private int maxCount = 1;

    public static FilePicker getInstance() {
        return new FilePicker();
    }

    public static FilePicker newInstance() {
        return new FilePicker();
    }

    public FilePicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePicker setSelectedFiles(List<Uri> selectedFiles) {
        return this;
    }

    public FilePicker setActivityTheme(int theme) {
        return this;
    }

    public FilePicker enableCameraSupport(boolean enabled) {
        return this;
    }

    public FilePicker sortDocumentsBy(SortOrder order) {
        return this;
    }

    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(intent(activity, true), FilePickerActivity.REQUEST_PHOTOS);
    }

    public void pickPhoto(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.requireContext(), true), FilePickerActivity.REQUEST_PHOTOS);
    }

    public void pickPhotos(Activity activity) {
        pickPhoto(activity);
    }

    public void pickDocuments(Activity activity) {
        activity.startActivityForResult(intent(activity, false), FilePickerActivity.REQUEST_DOCS);
    }

    public void pickDocuments(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.requireContext(), false), FilePickerActivity.REQUEST_DOCS);
    }

    private Intent intent(Context context, boolean photos) {
        return new Intent(context, FilePickerActivity.class)
                .putExtra(FilePickerActivity.EXTRA_PHOTOS, photos)
                .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
    }
}
