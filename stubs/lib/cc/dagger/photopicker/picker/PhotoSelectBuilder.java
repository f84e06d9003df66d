// Stand-in for PhotoPicker's PhotoSelectBuilder (cc.dagger.photopicker, not served by the
// registry): how many photos may be chosen and which are chosen already; start opens
// PhotoPickerActivity for result with request code 201.
package cc.dagger.photopicker.picker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import cc.dagger.photopicker.PhotoPicker;
import cc.dagger.photopicker.PhotoPickerActivity;

public class PhotoSelectBuilder {

    private final Load load;
    private final boolean multi;
    private int maxPickSize = 9;
    private ArrayList<String> selectedPaths;

    PhotoSelectBuilder(Load load, boolean multi) {
        this.load = load;
        this.multi = multi;
    }

    public PhotoSelectBuilder maxPickSize(int size) {
        maxPickSize = size;
        return this;
    }

    public PhotoSelectBuilder selectedPaths(ArrayList<String> paths) {
        selectedPaths = paths;
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.EXTRA_SHOW_CAMERA, load.showCamera);
        intent.putExtra(PhotoPickerActivity.EXTRA_SHOW_GIF, load.filter.showGif);
        intent.putExtra(PhotoPickerActivity.EXTRA_MIN_SIZE, load.filter.minSize);
        intent.putExtra(PhotoPickerActivity.EXTRA_GRID_COLUMNS, load.gridColumns);
        intent.putExtra(PhotoPickerActivity.EXTRA_MULTI, multi);
        intent.putExtra(PhotoPickerActivity.EXTRA_MAX_PICK, multi ? maxPickSize : 1);
        if (selectedPaths != null) {
            intent.putStringArrayListExtra(PhotoPickerActivity.EXTRA_SELECTED, selectedPaths);
        }
        activity.startActivityForResult(intent, PhotoPicker.REQUEST_SELECTED);
    }
}
