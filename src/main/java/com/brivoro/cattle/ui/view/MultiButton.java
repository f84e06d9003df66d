/*
 * Turns a RelativeLayout into a multi-click trigger. setMultiClickListener installs an internal
 * click listener that records uptime stamps in a sliding array sized by a styleable integer. It
 * invokes the ClickListener once the oldest and newest stamps are within 500 ms. Calling
 * setOnClickListener afterwards replaces that internal listener and stops multi-click detection.
 */
package com.brivoro.cattle.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivoro.cattle.R;

/**
 * multi click listener
 */
public class MultiButton extends RelativeLayout {

  private Context context;
  private int time;
  private long[] hits;
  private ClickListener clickListener;

  public MultiButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    setAttributes(attrs);
  }

  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      clickMethod(v);
    }
  };

  public MultiButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setAttributes(attrs);
  }

  public MultiButton(Context context) {
    super(context);
    this.context = context;
    setAttributes(null);
  }

  @Override public void setOnClickListener(OnClickListener l) {
    super.setOnClickListener(l);
  }

  /**
   * set attribute
   * 
   * @param attrs attrs
   */
  private void setAttributes(AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiButton);
    // Reads the first MultiButton styleable attribute as the click count, defaulting to 2 when it
    // is unset or attrs is null.
    time = a.getInteger(0, 2);
    hits = new long[time];
    a.recycle();
  }

  public void setMultiClickListener(ClickListener iClickListener) {
    setOnClickListener(onClickListener);
    this.clickListener = iClickListener;
  }

  // Fires once the last `time` clicks all fall within 500 ms.
  private void clickMethod(View v) {
    // Shifts stamps left so the oldest drops out; with time 2, clicks at 1000 and 1300 give [1000,
    // 1300], and 1000 >= 800 fires.
    System.arraycopy(hits, 1, hits, 0, hits.length - 1);
    hits[hits.length - 1] = SystemClock.uptimeMillis();
    if (hits[0] >= (hits[hits.length - 1] - 500) && clickListener != null) {
      clickListener.clicked(v);
    }
  }

  public interface ClickListener {

    void clicked(View v);
  }
}
