/*
 * Binds GroupBean items to TextView rows of a drop-down list and tracks one chosen row. A row is
 * drawn as chosen when its room_name equals selectorText, so the choice is matched by text, not by
 * index. A tap on a row recolours it, rewrites checkList, stores the tapped text as selectorText,
 * redraws the list and passes the position to the listener. Both backgrounds come from
 * setSelectorResId, so it should be called before rows are drawn; until then both resource ids are
 * zero.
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
import com.elbelix.library.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;

public class PopViewGroupAdapter extends BaseAdapter {

    private List<GroupBean> list = new ArrayList<>();

    private LayoutInflater layoutInflater;
    private OnItemClickListener mOnItemClickListener;
    private Context context;
    private int selectorResId;
    private int normalResId;
    private String selectorText;
    /**
     * Text size in sp; -1 means keep the size set by the row layout.
     */
    private float textSize = -1;

    // 判断是否被选过的list
    public ArrayList<Boolean> checkList = new ArrayList<Boolean>();

    public PopViewGroupAdapter(Context CONTEXT) {
        layoutInflater = LayoutInflater.from(CONTEXT);
        context = CONTEXT;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Keeps the list by reference and resets checkList to one false entry per item, so the two
     * lists stay the same length for checkPosition. A null list throws in the loop.
     */
    public void setList(List<GroupBean> list) {
        this.list = list;
        checkList.clear();
        for (GroupBean bean : list) {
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
     * Only emptiness is checked, so position must be within 0..size-1 or list.get throws.
     */
    public void setSelectedPositionNotify(int position) {
        if (list != null && list.size() > 0) {
            selectorText = list.get(position).room_name;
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

        GroupBean groupBean = (GroupBean) getItem(position);

        // With rows named A, B, A and selectorText A, rows 0 and 2 both get the selected look. A
        // null room_name throws here.
        if (groupBean.room_name.equals(selectorText)) {
            view.setBackgroundResource(selectorResId);

            // Blue text is set only with this selected drawable; with any other one, a reused row
            // keeps the text colour it last had.
            if (selectorResId == R.drawable.icon_analysis_choose) {
                view.setTextColor(context.getResources().getColor(R.color.text_blue_5c));
            }

        } else {
            view.setBackgroundResource(normalResId);
            view.setTextColor(context.getResources().getColor(R.color.text_gray_66));
        }

        int pading = context.getResources().getDimensionPixelSize(R.dimen.expand_tab_popview_padingtop);

        view.setText(groupBean.room_name);
        // The click handler reads the position back from this tag.
        view.setTag(position);

        if (textSize != -1) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        // Left, top and bottom share one dimension; the right gets no padding.
        view.setPadding(pading, pading, 0, pading);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener a tap changes no selection state at all.
                if (mOnItemClickListener != null) {

                    TextView txtView = (TextView) view;
                    int position = (int) txtView.getTag();

                    boolean setCheck = checkPosition(position, txtView);

                    if (setCheck) {
                        setSelectorText(txtView.getText().toString());
                        // Redraws every row so the row chosen before returns to the normal look.
                        setSelectedPositionNotify(position);
                    } else {
                        setSelectorText("");
                    }

                    mOnItemClickListener.onItemClick(PopViewGroupAdapter.this, position, setCheck);
                }
            }
        });

        return view;
    }

    /**
     * Applies the selected background and blue text to the tapped view at once, unless its text is
     * already blue. checkList is then rewritten so the entry at position holds the returned flag
     * and every other entry is false.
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
        void onItemClick(PopViewGroupAdapter adapter, int position, boolean isChecked);
    }

}
