/*
 * Shows a drop-down of species choices under an anchor view and reports the pick as a numeric code
 * plus a label through ISpeciesDown. initView connects seven rows, ll_0 and ll_100 to ll_105, to
 * onClick. onClick maps each row to a fixed code and label, calls the listener and closes the
 * window. The constructor builds the popup and the caller displays it with show. Releasing a touch
 * above the ll_popup container also closes it.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.brivoro.cattle.R;

/**
 * 文件描述：物种菜单渲染
 */
public class PopupSpeciesDown extends PopupWindow implements View.OnClickListener {


    private Context context;
    private View parent;

    private ISpeciesDown iSpeciesDown;

    public PopupSpeciesDown(Context context, View parent, ISpeciesDown iSpeciesDown) {
        this.context = context;
        this.parent = parent;

        this.iSpeciesDown = iSpeciesDown;

        final View view = View.inflate(context, R.layout.view_species_down, null);
        // Width and height are raw pixels, not density-independent units.
        setWidth(360);
        setHeight(500);
        // A non-null background, together with the focusable and outside-touchable flags, lets the
        // popup close on outside touches and on the back key.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(view);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An ACTION_UP above the top of ll_popup closes the popup. Touches inside or below
                // it are consumed with no effect because the listener returns true.
                int height = view.findViewById(R.id.ll_popup).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        initView(view);
    }

    private void initView(View view) {

        // Each of these ids must exist in view_species_down. Otherwise findViewById returns null
        // and setOnClickListener throws.
        view.findViewById(R.id.ll_0).setOnClickListener(this);
        view.findViewById(R.id.ll_100).setOnClickListener(this);
        view.findViewById(R.id.ll_101).setOnClickListener(this);

        view.findViewById(R.id.ll_102).setOnClickListener(this);
        view.findViewById(R.id.ll_103).setOnClickListener(this);
        view.findViewById(R.id.ll_104).setOnClickListener(this);
        view.findViewById(R.id.ll_105).setOnClickListener(this);
    }

    private void initData() {

    }

    public void show() {
        // Anchors below parent, then update() pushes the configured size and flags to the shown
        // window.
        showAsDropDown(parent);
        update();
    }

    public void hide() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // The code follows the row id: ll_0 sends 0 with "其他", and ll_100 to ll_105 send the
        // matching number. For example, tapping ll_103 calls click(103, "马") and then hides the
        // popup. If there is no listener, nothing is sent and the popup stays open.
        switch (v.getId()) {
            case R.id.ll_0://其他
                if (iSpeciesDown != null) {
                    iSpeciesDown.click(0, "其他");
                    hide();
                }
                break;
            case R.id.ll_100://牛
                if (iSpeciesDown != null) {
                    iSpeciesDown.click(100, "牛");
                    hide();
                }
                break;
            case R.id.ll_101://羊
                if (iSpeciesDown != null) {
                    iSpeciesDown.click(101, "羊");
                    hide();
                }
                break;
            case R.id.ll_102://猪
                if (iSpeciesDown != null) {
                    iSpeciesDown.click(102, "猪");
                    hide();
                }
                break;
            case R.id.ll_103://马
                if (iSpeciesDown != null) {
                    iSpeciesDown.click(103, "马");
                    hide();
                }
                break;
            case R.id.ll_104://骆驼
                if (iSpeciesDown != null) {
                    iSpeciesDown.click(104, "骆驼");
                    hide();
                }
                break;
            case R.id.ll_105://驴
                if (iSpeciesDown != null) {
                    iSpeciesDown.click(105, "驴");
                    hide();
                }
                break;
        }
    }

    /**
     * species is the numeric code (0 or 100 to 105), and name is the label shown for that row.
     */
    public interface ISpeciesDown {
        void click(int species, String name);
    }
}
