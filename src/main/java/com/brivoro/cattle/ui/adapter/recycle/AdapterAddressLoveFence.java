/*
 * Shows saved fence addresses as rows of name and address, with an edit mode in which rows get an
 * action icon. The host passes in the list and an IAdapterAddressLoveFence callback for the icons.
 * setEditor switches modes and rebinds every row, and row taps go to an OnItemClickListener that
 * is set separately. The adapter keeps the caller's list itself, so Add, Remove and Change edit
 * that same list and then send the matching notify call.
 */
package com.brivoro.cattle.ui.adapter.recycle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoro.cattle.R;
import com.brivoro.cattle.entity.AddressLoveFenceBean;

import java.util.ArrayList;

public class AdapterAddressLoveFence extends RecyclerView.Adapter<AdapterAddressLoveFence.ViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied. Changes made to it outside Add, Remove and Change need their
     * own notify call before the next layout.
     */
    private ArrayList<AddressLoveFenceBean> dates;

    /**
     * Called without a null check when an edit-mode icon is tapped, so the constructor must be
     * given a non-null callback.
     */
    private IAdapterAddressLoveFence iAdapterAddressLoveFence;

    public AdapterAddressLoveFence(Context context, ArrayList<AddressLoveFenceBean> dates, IAdapterAddressLoveFence iAdapterAddressLoveFence) {
        this.context = context;
        this.dates = dates;
        this.iAdapterAddressLoveFence = iAdapterAddressLoveFence;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_love_fence, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        AddressLoveFenceBean item = dates.get(position);
        holder.tv_name.setText(item.name);
        holder.tv_address.setText(item.address);

        // Visibility and image are set on every bind because recycled holders keep whatever the
        // previous row left in them.
        if (isEditor) {
            holder.img_opera.setVisibility(View.VISIBLE);
            // Row 0 gets the edit image but is hidden, and every other row shows the delete image.
            if (position == 0) {
                holder.img_opera.setImageResource(R.drawable.icon_address_editor);
                holder.img_opera.setVisibility(View.INVISIBLE);
            } else {
                holder.img_opera.setImageResource(R.drawable.icon_address_delete);
            }

            // The callback receives the position read at click time, so inserts and removes of
            // rows above it since the last bind are reflected.
            holder.img_opera.setOnClickListener(new View.OnClickListener() {
                // The mode is checked again at click time because this listener stays on the view
                // after setEditor(false); the non-edit branch below only hides the icon.
                @Override
                public void onClick(View view) {
                    //编辑
                    if (isEditor) {
                        int position = holder.getLayoutPosition();
                        if (position == 0) {
                            iAdapterAddressLoveFence.editorLoveAddress(position);
                        } else {
                            iAdapterAddressLoveFence.deleteLoveAddress(position);
                        }
                    }

                }
            });
        } else {
            holder.img_opera.setVisibility(View.INVISIBLE);
        }


        //点击
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // Taps are ignored while editing. Clicks reach mOnItemClickListener only if it was
                // set before this row was bound.
                @Override
                public void onClick(View v) {
                    //编辑状态下 点击item不触发
                    if (!isEditor) {
                        int position = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, position);
                    }

                }
            });

            // Long presses fire in both modes. Returning false leaves the event unconsumed, so on
            // release the normal click handler also runs.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemLongClick(holder.itemView, position);
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }


    /**
     * 事件回调监听
     */
    private OnItemClickListener mOnItemClickListener;


    /**
     * Takes effect only for rows bound after the call; rows already on screen have no listeners
     * until they are bound again.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_name;
        public TextView tv_address;
        public ImageView img_opera;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_address = (TextView) itemView.findViewById(R.id.tv_address);
            img_opera = (ImageView) itemView.findViewById(R.id.img_opera);
        }

    }


    /**
     * position may be 0..size here, while Remove and Change need 0..size-1; otherwise the list
     * throws IndexOutOfBoundsException.
     */
    public void Add(int position, AddressLoveFenceBean data) {
        dates.add(position, data);
        notifyItemInserted(position);
    }

    public void Remove(int position) {
        dates.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Replaces the element by removing and reinserting it at the same index, and reports that as
     * one change rather than a removal plus an insertion.
     */
    public void Change(int position, AddressLoveFenceBean data) {
        dates.remove(position);
        dates.add(position, data);
        notifyItemChanged(position);
    }

    //编辑标识
    private boolean isEditor = false;

    /**
     * notifyDataSetChanged rebinds every row, since each row's icon and click behaviour depend on
     * the mode.
     */
    public void setEditor(boolean isEditor) {
        this.isEditor = isEditor;
        notifyDataSetChanged();
    }

    /**
     * The edit callback serves row 0 and the delete callback every other row, both given the
     * layout position at tap time.
     */
    public interface IAdapterAddressLoveFence {

        //编辑相关的监听接口
        void editorLoveAddress(int position);

        //删除相关的监听接口
        void deleteLoveAddress(int position);

    }
}
