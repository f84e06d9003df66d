/*
 * Backs a single-choice list of place results: each row shows a title and an address with the
 * current search text highlighted, plus a radio button mirroring the item's selected flag. A row
 * tap only reports the position and item through IAddressChoose; the adapter changes nothing
 * itself, so the listener is expected to call select(position) to move the checkmark. Rows are
 * recycled through a ViewHolder stored as the view's tag.
 */
package com.brivoro.cattle.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.CustomPoiItem;
import com.brivoro.cattle.utils.ViewUtils;

import java.util.ArrayList;

public class AdapterAddressAdd extends BaseAdapter {

    private Context context;
    /**
     * The caller's list is used directly, so selection flags set here are written onto the
     * caller's items.
     */
    private ArrayList<CustomPoiItem> pois;
    private IAddressChoose iAddressChoose;
    /**
     * Starts empty and is read on every bind, so a new value shows only after the next redraw.
     */
    private String targetText = "";

    public AdapterAddressAdd(Context context, ArrayList<CustomPoiItem> pois, IAddressChoose iAddressChoose) {
        this.context = context;
        this.pois = pois;
        this.iAddressChoose = iAddressChoose;
    }

    /**
     * Keeps at most one item selected, provided the list already had at most one: the others are
     * cleared only when the tapped item was not yet selected. The refresh always runs, so rows
     * redraw even when nothing changed.
     */
    public void select(int position) {
        CustomPoiItem poi = pois.get(position);
        if (!poi.isSelected()) {
            poi.setSelected(true);
            for (int i = 0; i < pois.size(); i++) {
                if (i != position) {
                    pois.get(i).setSelected(false);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setTargetText(String targetText) {
        this.targetText = targetText;
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // 加载布局资源
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_address_add, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CustomPoiItem poi = pois.get(position);
        // String concatenation makes a null title or address display as the text "null" instead of
        // failing.
        holder.tv_title.setText(ViewUtils.highLightGreen(poi.title + "", targetText, context));
        holder.tv_address.setText(ViewUtils.highLightGreen(poi.address + "", targetText, context));
        holder.rb_choose.setChecked(poi.isSelected());
        // The listener is replaced on every bind, so a recycled row always reports the position
        // and item it currently shows.
        holder.ll_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iAddressChoose != null) {
                    iAddressChoose.addressChoose(position, poi);
                }
            }
        });

        return convertView;
    }

    public class ViewHolder {
        private final LinearLayout ll_parent;
        public final RadioButton rb_choose;
        public final TextView tv_title, tv_address;

        public ViewHolder(View view) {
            this.ll_parent = (LinearLayout) view.findViewById(R.id.ll_parent);
            this.rb_choose = (RadioButton) view.findViewById(R.id.rb_choose);
            this.tv_title = (TextView) view.findViewById(R.id.tv_title);
            this.tv_address = (TextView) view.findViewById(R.id.tv_address);
            view.setTag(this);
        }
    }

    /**
     * Callback for row taps; the adapter only reports the tap and leaves any selection change to
     * the implementer.
     */
    public interface IAddressChoose {

        void addressChoose(int position, CustomPoiItem poi);

    }

}
