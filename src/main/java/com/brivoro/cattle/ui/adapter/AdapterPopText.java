/*
 * Base adapter for the single-line drop-down lists. getView inflates item_pop_text once per
 * recycled row, caches its TextView directly as the view's tag, and sets it to what the subclass's
 * textOf returns for the item at that position. Subclasses supply only textOf; count, items and
 * ids all come from the list passed to the constructor.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoro.cattle.R;

import java.util.List;

/**
 * The drop-down lists' rows: one line of text per item (item_pop_text); a subclass says what the
 * line of an item reads.
 */
public abstract class AdapterPopText<T> extends BaseAdapter {

    /**
     * Protected so subclasses can read resources inside textOf.
     */
    protected Context context;
    private List<T> arrays;

    protected AdapterPopText(Context context, List<T> arrays) {
        this.context = context;
        this.arrays = arrays;
    }

    protected abstract String textOf(T item);

    @Override
    public int getCount() {
        return arrays.size();
    }

    @Override
    public Object getItem(int position) {
        return arrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_text;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_pop_text, parent, false);
            tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            convertView.setTag(tv_text);
        } else {
            tv_text = (TextView) convertView.getTag();
        }
        tv_text.setText(textOf(arrays.get(position)));
        return convertView;
    }
}
