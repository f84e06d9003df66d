// Stand-in for PhotoPicker's entry point (cc.dagger.photopicker, not served by the registry): a
// small working replacement. init keeps the image loader the picker screens use; load starts the
// chain that opens PhotoPickerActivity for request code 201, which hands the chosen paths back in
// the extra "select_result".
package cc.dagger.photopicker;

import android.content.Context;

import cc.dagger.photopicker.picker.Load;
import cc.dagger.photopicker.utils.UILImageLoader;

public class PhotoPicker {

    /** Request code the picker is started for. */
    public static final int REQUEST_SELECTED = 201;
    /** Result extra: ArrayList<String> of the chosen file paths. */
    public static final String EXTRA_RESULT = "select_result";

    private static UILImageLoader imageLoader;

    /** options: further picker settings; the app passes null, and none are kept. */
    public static void init(UILImageLoader loader, Object options) {
        imageLoader = loader;
    }

    public static Load load() {
        return new Load();
    }

    /** The loader given to init, or a new one when init was not called. */
    static UILImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new UILImageLoader(context);
        }
        return imageLoader;
    }
}
