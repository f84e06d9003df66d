package com.brivoro.cattle.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.brivoro.cattle.R;

/**
 * On/off switch drawn as a rounded track with a round knob: green with the knob right when opened,
 * grey with the knob left when closed, paler while disabled. A tap asks the listener (toggleToOn or
 * toggleToOff) and leaves the state alone; the listener applies it with toggleSwitch. setOpened sets
 * the state from code without the listener. A disabled switch ignores taps.
 */
public class SwitchView extends View {

    private boolean opened = false;
    private OnStateChangedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final int colorOn;
    private final int colorOff;
    private final int colorKnob;
    private final int defaultWidth;
    private final int defaultHeight;

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorOn = getResources().getColor(R.color.switch_on);
        colorOff = getResources().getColor(R.color.switch_off);
        colorKnob = getResources().getColor(R.color.white);
        defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
        defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isEnabled() || listener == null) {
                    return;
                }
                if (opened) {
                    listener.toggleToOff(SwitchView.this);
                } else {
                    listener.toggleToOn(SwitchView.this);
                }
            }
        });
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Sets the state from code; the listener is not called.
     */
    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    /**
     * Applies the state a listener decided on.
     */
    public void toggleSwitch(boolean open) {
        setOpened(open);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec), resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(opened ? colorOn : colorOff);
        if (!isEnabled()) {
            paint.setAlpha(128);
        }
        track.set(0, 0, width, height);
        canvas.drawRoundRect(track, radius, radius, paint);
        float inset = height / 10f;
        float knobRadius = radius - inset;
        float cx = opened ? width - radius : radius;
        paint.setColor(colorKnob);
        if (!isEnabled()) {
            paint.setAlpha(200);
        }
        canvas.drawCircle(cx, radius, knobRadius, paint);
    }

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }
}
