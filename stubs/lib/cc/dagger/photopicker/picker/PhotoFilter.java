// Stand-in for PhotoPicker's PhotoFilter (cc.dagger.photopicker, not served by the registry):
// which image files the picker lists: GIFs or not, and a smallest file size in bytes.
package cc.dagger.photopicker.picker;

public class PhotoFilter {

    boolean showGif = true;
    int minSize;

    public static PhotoFilter build() {
        return new PhotoFilter();
    }

    public PhotoFilter showGif(boolean show) {
        showGif = show;
        return this;
    }

    /** Files smaller than this many bytes are left out. */
    public PhotoFilter minSize(int bytes) {
        minSize = bytes;
        return this;
    }
}
