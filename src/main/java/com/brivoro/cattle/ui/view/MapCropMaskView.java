/*
 * Draws the dim mask around a selected rectangle. setRecMask stores four corner points and
 * invalidates. onDraw takes their bounding box, paints the four bands between it and the view's
 * edges in the mask colour, then fills and outlines the box itself. The corners can arrive in any
 * arrangement, since only their minimum and maximum x and y are used. Colours and the border width
 * are set once in the constructor.
 */
package com.brivoro.cattle.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.brivoro.cattle.R;

/**
 * Shows a confirmed rectangle: everything outside it dimmed, the rectangle itself lightly filled and
 * bordered. Draws nothing until setRecMask has four corners.
 */
public class MapCropMaskView extends View {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Point upLeft, upRight, bottomLeft, bottomRight;

    public MapCropMaskView(Context context) {
        this(context, null);
    }

    public MapCropMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(getResources().getColor(R.color.map_crop_mask));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.fence_fill_line));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(FenceViewStyle.getRectangleWidthMask() / 2f);
        borderPaint.setColor(getResources().getColor(R.color.fence_border_line));
    }

    /**
     * The rectangle's corners in this view's pixels; center is not needed for drawing. Any null
     * corner clears the mask.
     */
    public void setRecMask(Point center, Point upLeft, Point upRight, Point bottomLeft, Point bottomRight) {
        this.upLeft = upLeft;
        this.upRight = upRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (upLeft == null || upRight == null || bottomLeft == null || bottomRight == null) {
            return;
        }
        // Bounding box of the four corners, so a swapped or tilted set still gives a proper
        // rectangle. Example: x values 10, 40, 12 and 38 give left 10 and right 40.
        float left = Math.min(Math.min(upLeft.x, bottomLeft.x), Math.min(upRight.x, bottomRight.x));
        float right = Math.max(Math.max(upLeft.x, bottomLeft.x), Math.max(upRight.x, bottomRight.x));
        float top = Math.min(Math.min(upLeft.y, upRight.y), Math.min(bottomLeft.y, bottomRight.y));
        float bottom = Math.max(Math.max(upLeft.y, upRight.y), Math.max(bottomLeft.y, bottomRight.y));
        int width = getWidth();
        int height = getHeight();
        // The four bands around the rectangle.
        canvas.drawRect(0, 0, width, top, maskPaint);
        canvas.drawRect(0, bottom, width, height, maskPaint);
        // The side bands span only from top to bottom, so they don't overlap the top and bottom
        // bands and no pixel gets the mask colour twice.
        canvas.drawRect(0, top, left, bottom, maskPaint);
        canvas.drawRect(right, top, width, bottom, maskPaint);
        // The fill is drawn before the border so the stroke sits on top of it.
        canvas.drawRect(left, top, right, bottom, fillPaint);
        canvas.drawRect(left, top, right, bottom, borderPaint);
    }
}
