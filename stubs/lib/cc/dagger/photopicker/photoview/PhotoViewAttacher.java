// Stand-in for PhotoPicker's PhotoViewAttacher (cc.dagger.photopicker, not served by the
// registry): attaches to an ImageView and keeps it. The app attaches it only to its own zoomable
// image view, which does the zooming itself, so this adds no touch handling that would fight
// with it.
package cc.dagger.photopicker.photoview;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PhotoViewAttacher {

    private final WeakReference<ImageView> imageView;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = new WeakReference<ImageView>(imageView);
    }

    public ImageView getImageView() {
        return imageView.get();
    }
}
