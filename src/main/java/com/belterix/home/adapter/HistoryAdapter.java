/*
 * Binds a list of HistoryData records to list rows, inflating one histroy_item view per row and
 * reusing it through a ViewHolder kept as the view's tag. The hosting list calls getCount and
 * getView. getView copies start time, duration and pregnancy day straight from the record's
 * strings, then maps the diagnostic state to a status label, a text colour and an icon.
 * setNewDatas swaps the backing list reference, and getItem and getItemId return null and 0, so
 * rows are addressed by position alone.
 */
package com.belterix.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.data.HistoryData;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Backing list read by getCount and getView; it is held by reference, so changes the caller
     * makes to it are seen on the next call to either method.
     */
    private List<HistoryData> historyDatas;

    public HistoryAdapter(Context mContext, List<HistoryData> historyDatas) {
        this.mContext = mContext;
        this.historyDatas = historyDatas;
    }

    /**
     * Replaces the list reference only; rows show the new list once the hosting list calls
     * getCount and getView again.
     */
    public void setNewDatas(List<HistoryData> historyDatas){
        this.historyDatas = historyDatas;
    }


    @Override
    public int getCount() {
        // An empty list gives zero rows.
        return historyDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means there is no recycled row: inflate one and cache its child views
        // in a ViewHolder stored as the tag, so later binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.histroy_item, null);

            viewHolder = new ViewHolder();
            viewHolder.startTimeView = (TextView) convertView.findViewById(R.id.heart_time);
            viewHolder.durationView = (TextView) convertView.findViewById(R.id.heart_long);
            viewHolder.pregnantDayView = (TextView) convertView.findViewById(R.id.heart_day);
            viewHolder.resultView = (TextView) convertView.findViewById(R.id.result);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(viewHolder);

        } else {
            // Recycled row: every field bound below must be set on each call, or the row keeps the
            // previous item's values.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // For a position at or past the list size, the recycled row's old contents are left as
        // they are and returned unchanged.
        if (position<historyDatas.size()){
            HistoryData historyData = historyDatas.get(position);
            viewHolder.startTimeView.setText(historyData.getStart_time());
            viewHolder.durationView.setText(historyData.getMonitor_duration());
            viewHolder.pregnantDayView.setText(historyData.getPregnant_day());
            //-1, 未上传, 1, 等待判读, 2, 已判读, 其他, 已上传
            if (historyData.getDiagnostic_state()!=-1){
                // State 2 gives the "read" label in green with the read icon. State 1 gives
                // "awaiting interpretation". Any other value except -1, such as 0 or 3, gives
                // "uploaded". Those last two use orange and the unread icon.
                if(historyData.getDiagnostic_state()==2){
                    viewHolder.resultView.setText("已判读");
                    viewHolder.resultView.setTextColor(Color.parseColor("#7eb93f"));
                    viewHolder.imageView.setBackgroundResource(R.drawable.read);
                }else if (historyData.getDiagnostic_state()==1){
                    viewHolder.resultView.setText("等待判读");
                    viewHolder.resultView.setTextColor(Color.parseColor("#ff6e47"));
                    viewHolder.imageView.setBackgroundResource(R.drawable.unread);
                }else {
                    viewHolder.resultView.setText("已上传");
                    viewHolder.resultView.setTextColor(Color.parseColor("#ff6e47"));
                    viewHolder.imageView.setBackgroundResource(R.drawable.unread);
                }
            }else {
                // State -1 gives "not uploaded". Each branch sets the text, colour and icon
                // together, so a recycled row never mixes two states.
                viewHolder.resultView.setText("未上传");
                viewHolder.resultView.setTextColor(Color.parseColor("#ff6e47"));
                viewHolder.imageView.setBackgroundResource(R.drawable.unread);
            }
        }
        return convertView;
    }


    /**
     * Holds the five child views that are looked up once for each inflated row.
     */
    public class ViewHolder {
        TextView startTimeView;
        TextView durationView;
        TextView pregnantDayView;
        TextView resultView;
        ImageView imageView;
    }
}
