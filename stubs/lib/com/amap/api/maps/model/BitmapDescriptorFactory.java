// Stand-in for AMap's BitmapDescriptorFactory (the 3D map SDK's icon loader): plain stand-in. It
// decodes the app's drawable resource (a bitmap, or any other drawable drawn into a bitmap) with the
// application's resources, or wraps a given bitmap.
package com.amap.api.maps.model;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resId) {
        Context context = currentApplication();
        if (context == null) {
            return new BitmapDescriptor(null);
        }
        Resources res = context.getResources();
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(res, resId);
            if (bitmap == null) {
                Drawable drawable = context.getDrawable(resId);
                if (drawable != null) {
                    int w = Math.max(1, drawable.getIntrinsicWidth());
                    int h = Math.max(1, drawable.getIntrinsicHeight());
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, w, h);
                    drawable.draw(canvas);
                }
            }
        } catch (Resources.NotFoundException e) {
            bitmap = null;
        }
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    // The SDK loads icons without being handed a Context; so does this stand-in.
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (Application) app;
        } catch (Exception e) {
            return null;
        }
    }
}
