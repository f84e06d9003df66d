package com.brivoro.cattle.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brivoro.cattle.R;

/**
 * Transparent layer over the map on which the user drags a rectangle: from where the finger goes
 * down to where it is now, drawn as a filled box with a border and corner marks. When the finger
 * lifts, the listener gets the start and end corners in this view's pixels. While shown, it takes
 * every touch, so the map below does not pan.
 */
public class MapCropView extends View {

    private onLocationListener locationListener;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hasRect = false;
    private int startX, startY, endX, endY;

    public MapCropView(Context context) {
        this(context, null);
    }

    public MapCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.fence_fill_line));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(FenceViewStyle.getRectangleWidthMask() / 2f);
        borderPaint.setColor(getResources().getColor(R.color.fence_border_line));
        cornerPaint.setStyle(Paint.Style.FILL);
        cornerPaint.setColor(getResources().getColor(R.color.fence_border_line));
    }

    public void setLocationListener(onLocationListener locationListener) {
        this.locationListener = locationListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                endX = x;
                endY = y;
                hasRect = true;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                endX = x;
                endY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endX = x;
                endY = y;
                invalidate();
                if (locationListener != null) {
                    locationListener.locationRect(startX, startY, endX, endY);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasRect) {
            return;
        }
        float left = Math.min(startX, endX);
        float right = Math.max(startX, endX);
        float top = Math.min(startY, endY);
        float bottom = Math.max(startY, endY);
        canvas.drawRect(left, top, right, bottom, fillPaint);
        canvas.drawRect(left, top, right, bottom, borderPaint);
        float half = FenceViewStyle.getRectangleWidth() / 2f;
        canvas.drawRect(left - half, top - half, left + half, top + half, cornerPaint);
        canvas.drawRect(right - half, top - half, right + half, top + half, cornerPaint);
        canvas.drawRect(left - half, bottom - half, left + half, bottom + half, cornerPaint);
        canvas.drawRect(right - half, bottom - half, right + half, bottom + half, cornerPaint);
    }

    public interface onLocationListener {
        /**
         * The drag's start (finger down) and end (finger up) points, in this view's pixels.
         */
        void locationRect(int startX, int startY, int endX, int endY);
    }
}
