package com.brivoro.cattle.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.brivoro.cattle.R;

/**
 * On/off switch: a tap flips the checked state and calls the OnCheckedChangeListener; setChecked
 * sets it from code. The track drawable shows the state (green on, grey off).
 */
public class SwitchButton extends CompoundButton {

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.selector_switch_button);
        setClickable(true);
        setFocusable(true);
    }
}
