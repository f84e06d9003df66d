/*
 * Keeps the popup and its adapter in static fields. Each showPopupWindow first dismisses the
 * previous popup, then builds a white ListView with a fresh adapter. updatePopupWindow,
 * isPopupWindowShowing and popupWindowDismiss then act on whichever popup was opened last, so
 * callers on different screens share the same slot.
 */
package com.brivoro.cattle.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.utils.app.ScreenUtils;

import java.util.ArrayList;

/**
 * One drop-down list popup at a time (the track screen's date list). showPopupWindow opens it
 * under the anchor, width and height in dp; updatePopupWindow marks the chosen row.
 */
public class ShowUtils {
    /**
     * Holds the last popup opened, even after it is dismissed; it is replaced only by the next
     * showPopupWindow.
     */
    private static PopupWindow popupWindow;
    /**
     * Kept so updatePopupWindow can recolour the rows of the list shown last.
     */
    private static PopupListAdapter popupAdapter;

    public static boolean isPopupWindowShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public static void showPopupWindow(Activity activity, View anchor, int width, int height,
                                       ArrayList<String> items, AdapterView.OnItemClickListener listener) {
        // Closes the earlier popup first; otherwise it would stay on screen with no field left
        // pointing at it to dismiss it.
        popupWindowDismiss();
        ListView listView = new ListView(activity);
        popupAdapter = new PopupListAdapter(activity, items);
        listView.setAdapter(popupAdapter);
        listView.setOnItemClickListener(listener);
        listView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));

        // Example: width 120 dp at density 2.0 becomes 240 px, and height 200 dp becomes 400 px.
        popupWindow = new PopupWindow(listView, ScreenUtils.dp2px(activity, width),
                ScreenUtils.dp2px(activity, height));
        // A background drawable is set so that, with setOutsideTouchable, a touch outside the list
        // closes the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.white)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    public static void updatePopupWindow(int position) {
        if (popupAdapter != null) {
            // There is no range check: a position outside the list, or -1, simply leaves no row
            // highlighted.
            popupAdapter.selectIndex = position;
            popupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when no popup was ever shown or the last one is already closed.
     */
    public static void popupWindowDismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private static class PopupListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> items;
        /**
         * -1 means no row is highlighted until updatePopupWindow sets an index.
         */
        int selectIndex = -1;

        PopupListAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv;
            // Only TextViews built below are ever returned, so a recycled row can be reused as is;
            // its padding, gravity and size are already set.
            if (convertView instanceof TextView) {
                tv = (TextView) convertView;
            } else {
                tv = new TextView(context);
                int padding = ScreenUtils.dp2px(context, 10);
                tv.setPadding(padding, padding, padding, padding);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            tv.setText(items.get(position));
            // The colour is set on every bind, because a recycled row may still carry the
            // highlight colour of another position.
            tv.setTextColor(ContextCompat.getColor(context,
                    position == selectIndex ? R.color.theme_blue : R.color.text_black_3c));
            return tv;
        }
    }
}
