package com.elbelix.library.expandtab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbelix.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent list of the filter pop: one TextView row per KeyValueBean, the row whose value equals
 * selectorText drawn with the selected background. A tap selects the row and reports it.
 */
public class PopViewAdapter extends BaseAdapter {

    private List<KeyValueBean> list = new ArrayList<KeyValueBean>();

    private LayoutInflater layoutInflater;
    private OnItemClickListener mOnItemClickListener;
    private Context context;
    private int selectorResId;
    private int normalResId;
    private String selectorText;

    public PopViewAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setList(List<KeyValueBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setSelectorText(String text) {
        this.selectorText = text;
        notifyDataSetChanged();
    }

    /**
     * @param resId  selected row background
     * @param nresId normal row background
     */
    public void setSelectorResId(int resId, int nresId) {
        this.selectorResId = resId;
        this.normalResId = nresId;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView == null) {
            view = (TextView) layoutInflater.inflate(R.layout.expand_tab_popview_item1_layout, parent, false);
        } else {
            view = (TextView) convertView;
        }
        KeyValueBean bean = list.get(position);
        view.setText(bean.getValue());
        // Both branches set background and colour, because recycled rows keep the old ones.
        if (bean.getValue() != null && bean.getValue().equals(selectorText)) {
            view.setBackgroundResource(selectorResId);
            view.setTextColor(context.getResources().getColor(R.color.text_blue_5c));
        } else {
            view.setBackgroundResource(normalResId);
            view.setTextColor(context.getResources().getColor(R.color.text_gray_66));
        }
        int pading = context.getResources().getDimensionPixelSize(R.dimen.expand_tab_popview_padingtop);
        view.setPadding(pading, pading, 0, pading);
        // The tag carries the position, because a recycled row is bound to another one later.
        view.setTag(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                setSelectorText(list.get(position).getValue());
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(PopViewAdapter.this, position);
                }
            }
        });
        return view;
    }

    public interface OnItemClickListener {
        void onItemClick(PopViewAdapter adapter, int position);
    }
}
