/*
 * Shows payment orders as list rows and forwards each row's pay and cancel taps, with the order
 * behind that row, to a ButtonClick listener. getView reuses rows through a ViewHolder tag and
 * maps is_paid to a status label and colour. It shows the bottom_line section only for unpaid
 * orders. The listener may be set before or after rows are bound, because the click handlers read
 * the field only when tapped. setNewData swaps the list reference, and getItem and getItemId
 * return null and 0.
 */
package com.belterix.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.data.PayData;

import java.util.List;

public class PayHistoryAdapter extends BaseAdapter {

    /**
     * Backing list, read when a row is bound and read again when a button is tapped.
     */
    private List<PayData> mPayDatas;
    private Context mContext;

    public PayHistoryAdapter(Context context, List<PayData> payDatas){
        this.mContext = context;
        this.mPayDatas = payDatas;
    }

    /**
     * Replaces the list reference; later binds and later clicks both use the new list.
     */
    public void setNewData(List<PayData> payDatas){
        this.mPayDatas = payDatas;
    }

    @Override
    public int getCount() {
        return mPayDatas.size();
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
        // First use of a row: inflate it and cache its views. Recycled rows reuse the holder from
        // the tag.
        if (convertView==null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_history_item,null);
            viewHolder = new ViewHolder();
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.money = (TextView) convertView.findViewById(R.id.money);
            viewHolder.price = (TextView) convertView.findViewById(R.id.price);
            viewHolder.bottom_line = (LinearLayout) convertView.findViewById(R.id.bottom_line);
            viewHolder.cancle_btn = (RelativeLayout) convertView.findViewById(R.id.cancle_btn);
            viewHolder.pay_btn = (RelativeLayout) convertView.findViewById(R.id.pay_btn);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        PayData payData = mPayDatas.get(position);
        // is_paid 0 means awaiting payment, with bottom_line visible; 1 means completed; any other
        // value means cancelled. Visibility is set in every branch because a recycled row may come
        // from an order in another state.
        if (payData.getIs_paid()==0){
            viewHolder.bottom_line.setVisibility(View.VISIBLE);
            viewHolder.status.setText("等待支付");
            viewHolder.status.setTextColor(Color.parseColor("#ff7c8f"));
        }else{
            viewHolder.bottom_line.setVisibility(View.GONE);
            if (payData.getIs_paid()==1){
                viewHolder.status.setText("订单已完成");
                viewHolder.status.setTextColor(Color.parseColor("#333333"));
            }else {
                viewHolder.status.setText("订单已取消");
                viewHolder.status.setTextColor(Color.parseColor("#a0a0a0"));
            }
        }
        viewHolder.time.setText(payData.getTime());
        // Unit price and count are shown side by side and not multiplied here, while money comes
        // from the record. For example, unit 20 and count 3 → "¥ 20/次 × 3".
        viewHolder.price.setText("¥ "+payData.getUnitPrice()+"/次 × "+payData.getPay_count());
        viewHolder.money.setText("¥ "+payData.getMoney());

        // Handlers are attached again on every bind, so a recycled row reports its current
        // position. The order is looked up in mPayDatas when tapped, so it comes from whatever
        // list is held at that moment. Cancel passes isPay false.
        viewHolder.cancle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClick!=null){
                    buttonClick.click(false,mPayDatas.get(position));
                }
            }
        });

        // Pay passes isPay true, with the same lookup of the order at tap time.
        viewHolder.pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClick!=null){
                    buttonClick.click(true,mPayDatas.get(position));
                }
            }
        });

        return convertView;
    }


    public class ViewHolder{
        TextView time;
        TextView status;

        TextView money;
        TextView price;

        LinearLayout bottom_line;
        RelativeLayout cancle_btn;
        RelativeLayout pay_btn;
    }

    /**
     * Optional callback; while it is null, taps on either button do nothing.
     */
    private ButtonClick buttonClick;
    public void setButtonClick(ButtonClick buttonClick){
        this.buttonClick = buttonClick;
    }

    /**
     * isPay is true for the pay button and false for the cancel button; payData is that row's
     * order.
     */
    public interface ButtonClick{
        void click(boolean isPay,PayData payData);
    }

}
