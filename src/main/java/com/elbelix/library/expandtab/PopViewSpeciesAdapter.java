/*
 * Binds plain strings to TextView rows of a drop-down list and tracks one chosen row by its text.
 * getView draws a row as chosen when its string equals selectorText. A tap recolours the row,
 * updates checkList, stores the text as selectorText, redraws the list and reports the position to
 * the listener. The selected and normal backgrounds both come from setSelectorResId, which should
 * run before rows are drawn.
 */
package com.elbelix.library.expandtab;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbelix.library.R;

import java.util.ArrayList;
import java.util.List;

public class PopViewSpeciesAdapter extends BaseAdapter {

    private List<String> list = new ArrayList<>();

    private LayoutInflater layoutInflater;
    private OnItemClickListener mOnItemClickListener;
    private Context context;
    private int selectorResId;
    private int normalResId;
    private String selectorText;
    /**
     * Size in sp for row text; -1 leaves the layout's own size.
     */
    private float textSize = -1;

    // 判断是否被选过的list
    public ArrayList<Boolean> checkList = new ArrayList<Boolean>();

    public PopViewSpeciesAdapter(Context CONTEXT) {
        layoutInflater = LayoutInflater.from(CONTEXT);
        context = CONTEXT;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * The list is kept by reference, not copied; checkList gets one false entry per string so
     * indexes line up.
     */
    public void setList(List<String> list) {
        this.list = list;
        checkList.clear();
        for (String key : list) {
            checkList.add(false);
        }
        notifyDataSetChanged();
    }

    public void setTextSize(float tSize) {
        this.textSize = tSize;
    }

    public void setSelectorText(String text) {
        this.selectorText = text;
    }

    public void setSelectorResId(int resId, int nresId) {
        this.selectorResId = resId;
        this.normalResId = nresId;
    }

    /**
     * Copies the string at position into selectorText and redraws; position outside 0..size-1
     * makes list.get throw.
     */
    public void setSelectedPositionNotify(int position) {
        if (list != null && list.size() > 0) {
            selectorText = list.get(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = (TextView) layoutInflater.inflate(R.layout.expand_tab_popview_item1_layout, null);
        } else {
            view = (TextView) convertView;
        }

        String keyValueBean = (String) getItem(position);

        // Equal strings match together: with items X, Y, X and selectorText X, rows 0 and 2 are
        // both highlighted. A null item throws here.
        if (keyValueBean.equals(selectorText)) {
            view.setBackgroundResource(selectorResId);

            // Any other selected drawable leaves a reused row's text colour as it was.
            if (selectorResId == R.drawable.icon_analysis_choose) {
                view.setTextColor(context.getResources().getColor(R.color.text_blue_5c));
            }

        } else {
            view.setBackgroundResource(normalResId);
            view.setTextColor(context.getResources().getColor(R.color.text_gray_66));
        }

        int pading = context.getResources().getDimensionPixelSize(R.dimen.expand_tab_popview_padingtop);

        view.setText(keyValueBean);
        // Stored so the click handler can read the row's position back from the view.
        view.setTag(position);
        if (textSize != -1) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        // The right side gets no padding; the other three share one dimension.
        view.setPadding(pading, pading, 0, pading);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, taps leave all selection state unchanged.
                if (mOnItemClickListener != null) {
                    TextView textView = (TextView) view;
                    int position = (int) textView.getTag();

                    boolean setCheck = checkPosition(position, textView);

                    if (setCheck) {
                        setSelectorText(textView.getText().toString());
                        // The redraw restores the normal look on the row chosen before.
                        setSelectedPositionNotify(position);
                    } else {
                        setSelectorText("");
                    }

                    mOnItemClickListener.onItemClick(PopViewSpeciesAdapter.this, position, setCheck);
                }
            }
        });

        return view;
    }

    /**
     * Turns the tapped view blue with the selected background unless its text is already blue. The
     * returned flag is then written at position in checkList, and false everywhere else.
     */
    public boolean checkPosition(int position, TextView textView) {

        boolean setIsCheck;

        int color = textView.getCurrentTextColor();
        if (color == context.getResources().getColor(R.color.text_blue_5c)) {
            setIsCheck = true;
        } else {
            textView.setBackgroundResource(selectorResId);
            textView.setTextColor(context.getResources().getColor(R.color.text_blue_5c));
            setIsCheck = true;
        }

        for (int i = 0; i < checkList.size(); i++) {
            if (position == i) {
                checkList.set(i, setIsCheck);
            } else {
                checkList.set(i, false);
            }
        }
        return setIsCheck;
    }

    public interface OnItemClickListener {
        void onItemClick(PopViewSpeciesAdapter adapter, int position, boolean isChecked);
    }

}
