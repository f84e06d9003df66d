/*
 * Shows a small fixed-size drop-down under an anchor view with two marker display styles, and
 * reports the chosen style through IMarkDown. The constructor builds and configures the window,
 * initView connects both rows to onClick, and the caller must call show to display it. Picking a
 * row sends a fixed label to clickStyle and then closes the popup. Releasing a touch above the
 * ll_popup container also closes it.
 */
package com.brivoro.cattle.ui.widgets.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.brivoro.cattle.R;

/**
 * 文件描述：地图模式标记下拉
 */
public class PopupMapMarkerDown extends PopupWindow implements View.OnClickListener {

    private Context context;
    private View parent;


    private IMarkDown iMarkDown;

    public PopupMapMarkerDown(Context context, View parent, IMarkDown iMarkDown) {
        this.context = context;
        this.parent = parent;

        this.iMarkDown = iMarkDown;

        final View view = View.inflate(context, R.layout.view_marker_down, null);
        // Width and height are raw pixels, so the popup does not scale with screen density.
        setWidth(280);
        setHeight(200);
        // The window is focusable and outside-touchable, and a non-null background lets it close
        // on outside touches and on the back key.
        setBackgroundDrawable(new BitmapDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(view);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This is the top edge of ll_popup inside the inflated root. An ACTION_UP above
                // that edge counts as a tap on the empty area and closes the popup. Returning true
                // consumes every touch on the root.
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

        view.findViewById(R.id.ll_marker_cluster).setOnClickListener(this);
        view.findViewById(R.id.ll_marker_mark).setOnClickListener(this);

    }

    private void initData() {

    }

    public void show() {
        // Anchors the popup below parent, then update() applies the current size and flags to the
        // window that is now showing.
        showAsDropDown(parent);
        update();
    }

    public void hide() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_marker_cluster://集群
                // If there is no listener, the choice is ignored and the popup stays open.
                if (iMarkDown != null) {
                    iMarkDown.clickStyle("集群");
                    hide();
                }
                break;
            case R.id.ll_marker_mark://标记
                if (iMarkDown != null) {
                    iMarkDown.clickStyle("标记");
                    hide();
                }
                break;
        }
    }

    public interface IMarkDown {
        void clickStyle(String style);
    }
}
