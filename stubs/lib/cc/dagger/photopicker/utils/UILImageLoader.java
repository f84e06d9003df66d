// Stand-in for PhotoPicker's UILImageLoader (cc.dagger.photopicker, not served by the registry):
// loads the picker's pictures through Universal Image Loader, starting it with its default
// settings when the app has not.
package cc.dagger.photopicker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class UILImageLoader {

    private final DisplayImageOptions options;

    public UILImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /** path: a file path, or a URI that Universal Image Loader reads (file://, content://, http://). */
    public void displayImage(String path, ImageView imageView) {
        String uri = path.startsWith("/") ? ImageDownloader.Scheme.FILE.wrap(path) : path;
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }
}
