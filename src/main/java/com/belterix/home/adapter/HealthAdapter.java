/*
 * Adapter over HealthData items whose checked field it edits in place. Taps go to setClick, which
 * flips one item and refreshes, and getChecked later gathers the ids of the ticked items into one
 * comma-separated string.
 */
package com.belterix.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.data.HealthData;

import java.util.List;

/**
 * Lists the health-status items with a tick mark on the checked ones. setClick and setNewData
 * refresh the list themselves.
 */
public class HealthAdapter extends BaseAdapter {

    /**
     * The same list as given, so setClick changes the caller's HealthData objects as well.
     */
    private List<HealthData> mHealthDatas;
    private Context mContext;

    public HealthAdapter(Context context, List<HealthData> healthDatas) {
        this.mContext = context;
        this.mHealthDatas = healthDatas;
    }

    public void setNewData(List<HealthData> healthDatas) {
        this.mHealthDatas = healthDatas;
        notifyDataSetChanged();
    }

    /**
     * Toggles the item at position between checked (1) and unchecked (0).
     */
    public void setClick(int position) {
        HealthData data = mHealthDatas.get(position);
        // Any value other than 1 counts as unchecked and becomes 1: 1 becomes 0, while 0 or 2
        // become 1.
        data.setChecked(data.getChecked() == 1 ? 0 : 1);
        notifyDataSetChanged();
    }

    /**
     * The ids of the checked items in list order, joined by commas, e.g. "1,3,4"; "" when none is
     * checked.
     */
    public String getChecked() {
        StringBuilder builder = new StringBuilder();
        for (HealthData data : mHealthDatas) {
            if (data.getChecked() == 1) {
                // A comma goes only before the second and later ids; ids 2, 5, 7 with checked 0,
                // 1, 1 give "5,7".
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(data.getId());
            }
        }
        return builder.toString();
    }

    @Override
    public int getCount() {
        return mHealthDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mHealthDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.health_item, null);
            viewHolder = new ViewHolder();
            viewHolder.content = (TextView) convertView.findViewById(R.id.health_content);
            viewHolder.check = (TextView) convertView.findViewById(R.id.health_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HealthData data = mHealthDatas.get(position);
        viewHolder.content.setText(data.getContent());
        // Both the tick and the empty text are set every time, so a recycled row never keeps an
        // earlier tick.
        viewHolder.check.setText(data.getChecked() == 1 ? "✓" : "");
        return convertView;
    }

    public class ViewHolder {
        TextView content;
        TextView check;
    }
}
