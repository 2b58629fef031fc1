/*
 * Adapter over a list of device names that belongs to the caller. Rows are rebuilt from that list
 * on each getView, and one stored index, set through set_link_device, decides which row shows its
 * state label.
 */
package com.belterix.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belterix.home.R;

import java.util.ArrayList;

/**
 * Lists the names of found Bluetooth devices, one per row, and marks the linked row with "已连接".
 * The caller calls notifyDataSetChanged after set_link_device or after changing the list.
 */
public class DeviceAdapter extends BaseAdapter {

    /**
     * The same list object the caller passed in, not a copy, so the caller's changes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<String> mDevices;
    private Context mContext;
    /** Row of the linked device, -1 when none is linked. */
    private int mLinkPosition = -1;

    public DeviceAdapter(Context context, ArrayList<String> devices) {
        this.mContext = context;
        this.mDevices = devices;
    }

    /**
     * Marks the row at position as linked; -1 clears the mark.
     */
    public void set_link_device(int position) {
        // Only stores the index. It is not adjusted when the list is reordered or shortened, and
        // an index past the end simply matches no row.
        this.mLinkPosition = position;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.device_name);
            viewHolder.state = (TextView) convertView.findViewById(R.id.device_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(mDevices.get(position));
        // Set on every call because a recycled row keeps the visibility of the row it last showed.
        viewHolder.state.setVisibility(position == mLinkPosition ? View.VISIBLE : View.GONE);
        return convertView;
    }

    public class ViewHolder {
        TextView name;
        TextView state;
    }
}
