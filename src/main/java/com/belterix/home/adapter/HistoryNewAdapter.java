/*
 * Binds TableData records to list rows, deriving every shown value from the record's numbers
 * rather than from stored text. getView formats the start timestamp twice through Utils.getTime,
 * once as a clock time and once as a date. It also turns the end-minus-start span into minutes and
 * seconds, splits the day count into weeks and days, and picks a status from the server id and the
 * read flag. Rows are inflated once and reused through a ViewHolder tag, and setNewDatas only
 * swaps the list reference. Progress is printed to standard output at construction, in getCount
 * and in getView.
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
import com.belterix.home.db.TableData;
import com.belterix.home.util.Utils;

import java.util.List;

public class HistoryNewAdapter extends BaseAdapter {

    private Context mContext;
    private List<TableData> tableDatas;

    public HistoryNewAdapter(Context mContext, List<TableData> tableDatas) {
        this.mContext = mContext;
        this.tableDatas = tableDatas;
        System.out.println("HistoryNewAdapter init=》");
    }

    /**
     * Swaps the backing list; the new list takes effect on the next getCount and getView calls.
     */
    public void setNewDatas(List<TableData> tableDatas) {
        this.tableDatas = tableDatas;
    }


    @Override
    public int getCount() {
        System.out.println("HistoryNewAdapter size=》"+tableDatas.size());
        // Row count is the list size, so an empty list gives no rows.
        return tableDatas.size();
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
        System.out.println("HistoryNewAdapter getView=》");
        // Inflate a new row and cache its seven child views once; recycled rows reuse the holder
        // taken from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.history_item, null);

            viewHolder = new ViewHolder();
            viewHolder.startTimeView = (TextView) convertView.findViewById(R.id.record_time);
            viewHolder.durationView = (TextView) convertView.findViewById(R.id.record_long);
            viewHolder.pregnantDayView = (TextView) convertView.findViewById(R.id.preg_day);
            viewHolder.resultView = (TextView) convertView.findViewById(R.id.result);
            viewHolder.year_month_day = (TextView) convertView.findViewById(R.id.year_month_day);
            viewHolder.from = (TextView) convertView.findViewById(R.id.from);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // position must be below tableDatas.size(); get throws otherwise.
        TableData tableData = tableDatas.get(position);
        // The same start instant is formatted with two patterns, so the row shows both its clock
        // time and its date.
        viewHolder.startTimeView.setText(Utils.getTime(tableData.getStart_time(), "HH:mm"));
        viewHolder.year_month_day.setText(Utils.getTime(tableData.getStart_time(), "yyyy-MM-dd"));
        // Fixed source label, the same on every row.
        viewHolder.from.setText("来自灵孕儿胎心仪");
        // The /1000 treats the times as milliseconds: span/1000/60 gives whole minutes and
        // span/1000%60 the seconds left over. For example, 125000 ms → 125 s → "2分5秒".
        viewHolder.durationView.setText((tableData.getEnd_time() - tableData.getStart_time()) / 1000 / 60+"分" +  (tableData.getEnd_time() - tableData.getStart_time()) / 1000%60+"秒");
        System.out.println("HistoryNewAdapter position=》"+position);
        // The day count is split into weeks and days: 200 → 200/7 = 28 weeks and 200%7 = 4 days →
        // "28周4天".
        viewHolder.pregnantDayView.setText((tableData.getDay())/7+"周"+(tableData.getDay())%7+"天");
        // A serverid of -1 means not uploaded; any other id counts as uploaded. Then hasRead == 1
        // picks the green "read" style and any other value the orange "not read" style. Both the
        // result and the start time change colour, and the icon is the same drawable in all three
        // branches.
        if (tableData.getServerid() != -1) {
            if (tableData.getHasRead() == 1) {
                viewHolder.resultView.setText("已判读");
                viewHolder.resultView.setTextColor(Color.parseColor("#7eb93f"));
                viewHolder.startTimeView.setTextColor(Color.parseColor("#7eb93f"));
                viewHolder.imageView.setBackgroundResource(R.drawable.blue);
            } else {
                viewHolder.resultView.setText("未判读");
                viewHolder.resultView.setTextColor(Color.parseColor("#ff6e47"));
                viewHolder.startTimeView.setTextColor(Color.parseColor("#ff6e47"));
                viewHolder.imageView.setBackgroundResource(R.drawable.blue);

            }
        } else {
            // Not uploaded: the status and the start time are shown in orange.
            viewHolder.resultView.setText("未上传");
            viewHolder.resultView.setTextColor(Color.parseColor("#ff6e47"));
            viewHolder.startTimeView.setTextColor(Color.parseColor("#ff6e47"));
            viewHolder.imageView.setBackgroundResource(R.drawable.blue);
        }
        return convertView;
    }


    /**
     * Caches the seven child views of one inflated row.
     */
    public class ViewHolder {
        TextView startTimeView;
        TextView durationView;
        TextView pregnantDayView;
        TextView resultView;
        TextView year_month_day;
        TextView from;
        ImageView imageView;
    }
}
