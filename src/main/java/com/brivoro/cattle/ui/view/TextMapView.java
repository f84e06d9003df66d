package com.brivoro.cattle.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.brivoro.cattle.R;

/**
 * Draws a fence's name label for its map marker.
 */
public class TextMapView {

    /**
     * A rounded label with the title in white: yellow for a leaving alert fence (msgType 2), blue
     * for any other.
     *
     * @param context context
     * @param title   fence name; null shows as empty
     * @param msgType the fence's alert type
     * @return the label bitmap
     */
    public static Bitmap TextMapView(Context context, String title, int msgType) {
        String text = title == null ? "" : title;
        float density = context.getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(context.getResources().getColor(R.color.white));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                context.getResources().getDisplayMetrics()));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int padH = (int) (8 * density);
        int padV = (int) (4 * density);
        int width = (int) Math.ceil(textPaint.measureText(text)) + padH * 2;
        int height = (int) Math.ceil(fm.descent - fm.ascent) + padV * 2;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(context.getResources().getColor(msgType == 2 ? R.color.fence_yellow : R.color.fence_blue_tips));
        float radius = 4 * density;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, bgPaint);
        canvas.drawText(text, padH, padV - fm.ascent, textPaint);
        return bitmap;
    }
}
