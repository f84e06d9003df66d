/*
 * RecyclerView adapter for picking a fence. onCreateViewHolder inflates item_fence_all_select.
 * onBindViewHolder writes the fence's name, or default_value when the name is empty, and a device
 * count, then wires click and long click to the listener if one is set. Both callbacks pass the
 * holder's layout position at the moment of the tap, not the position it was bound at. The fence
 * list is the caller's, and getItemCount reads its size each time.
 */
package com.brivoro.cattle.ui.adapter.recycle;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.FenceBean;
import com.brivoro.cattle.utils.StringUtils;

import java.util.ArrayList;

/**
 * Fences to pick from in the drop-down: name and device count per row. A tap reports the row's
 * position to the OnItemClickListener.
 */
public class AdapterFenceAllSelect extends RecyclerView.Adapter<AdapterFenceAllSelect.ViewHolder> {

    /**
     * Used only for resources in onBindViewHolder; inflation uses the parent's context instead.
     */
    private Activity activity;
    private ArrayList<FenceBean> fences;

    /**
     * 事件回调监听
     */
    private OnItemClickListener mOnItemClickListener;

    public AdapterFenceAllSelect(Activity activity, ArrayList<FenceBean> fences) {
        this.activity = activity;
        this.fences = fences;
    }

    /**
     * Rows bound before this is set get no handler until they are bound again.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fence_all_select, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        FenceBean fence = fences.get(position);
        if (StringUtils.isEmpty(fence.area_name)) {
            holder.tv_fence_name.setText(activity.getResources().getString(R.string.default_value));
        } else {
            holder.tv_fence_name.setText(fence.area_name);
        }
        // The size of devices_id wins when it is non-zero; otherwise total_device is used.
        // Example: three ids give 3, while an empty devices_id with total_device 8 gives 8.
        int count = fence.devices_id.size() != 0 ? fence.devices_id.size() : fence.total_device;
        holder.tv_device_count.setText(count + "台设备");
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time so changes since the bind are reflected.
                    mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onItemLongClick(holder.itemView, holder.getLayoutPosition());
                    // Returning false leaves the long press unconsumed, so the framework can still
                    // deliver a normal click when the finger lifts, calling onItemClick after
                    // onItemLongClick.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return fences.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_fence_name;
        public TextView tv_device_count;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_fence_name = (TextView) itemView.findViewById(R.id.tv_fence_name);
            tv_device_count = (TextView) itemView.findViewById(R.id.tv_device_count);
        }
    }
}
