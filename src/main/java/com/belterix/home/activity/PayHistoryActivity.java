/*
 * Shows the signed-in patient's order list and lets the user either cancel an unpaid order or go
 * on to pay it. onCreate wires the list to the adapter and then calls requestData, which posts the
 * patient id and refills the shared payDatas list from the JSON reply. The adapter's ButtonClick
 * callback routes each row's button either to a confirm dialog that calls cancleOrder or to
 * PayActivity. A successful cancel and every pull-to-refresh call requestData again, so the list
 * is always rebuilt from the server rather than edited in place.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.adapter.PayHistoryAdapter;
import com.belterix.home.data.PayData;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayHistoryActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    /**
     * The adapter is given this same list at construction, and requestData clears and refills it
     * in place, so the adapter already holds the new rows when notifyDataSetChanged runs.
     */
    private List<PayData> payDatas;
    private PayHistoryAdapter payHistoryAdapter;
    private TipDialog tipDialog;
    /**
     * Holds the progress dialog from the latest requestData call; both the 3-second timeout and
     * the success path check or dismiss whichever dialog this field points to at that moment.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_history);

        payDatas = new ArrayList<>();
        mListView = (ListView) findViewById(R.id.list);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.reflesh_color_1,
                R.color.reflesh_color_2, R.color.reflesh_color_1,
                R.color.reflesh_color_2);
        payHistoryAdapter = new PayHistoryAdapter(this, payDatas);
        tipDialog = new TipDialog(this, R.style.Style_Center_Dialog);
        mListView.setAdapter(payHistoryAdapter);
        // The adapter reports which button was pressed on a row: pay false means cancel, pay true
        // means pay.
        payHistoryAdapter.setButtonClick(new PayHistoryAdapter.ButtonClick() {
            @Override
            public void click(boolean pay, final PayData payData) {
                if (!pay) {
                    tipDialog.show();
                    // The dialog is shown before its text and listeners are set, so the content is
                    // filled in on an instance that is already visible.
                    tipDialog.setContent("确定要取消订单吗?", "");
                    tipDialog.setCancleView("暂不取消");
                    tipDialog.setSureView("取消订单");
                    tipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            tipDialog.dismiss();
                        }
                    });
                    // Confirming only sends the cancel request; the list changes later, when
                    // cancleOrder succeeds and reloads it.
                    tipDialog.setConfireListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancleOrder(payData.getOrder_id());
                        }
                    });
                } else {
                    Intent intent = new Intent(PayHistoryActivity.this, PayActivity.class);
                    // The order id is sent as a String extra under "service_id", while count, unit
                    // price and money keep the String values parsed from the order list.
                    intent.putExtra("service_id", payData.getOrder_id() + "");
                    intent.putExtra("count", payData.getPay_count());
                    intent.putExtra("unitprice",payData.getUnitPrice());
                    intent.putExtra("money",payData.getMoney());
                    startActivity(intent);
                    // Closing this screen means a return from PayActivity lands on the previous
                    // screen, not on this now-stale list.
                    finish();
                }
            }
        });
        // The first load runs after the adapter and its click handler are in place, so rows that
        // arrive are clickable at once.
        requestData();
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Adds two sample unpaid orders, ids 10 and 101, with all their text fields set to "0" or "1".
     */
    private void test() {
        PayData payData = new PayData();
        payData.setOrder_id(10);
        payData.setMoney("0");
        payData.setPay_count("0");
        payData.setUnitPrice("0");
        payData.setIs_paid(0);
        payData.setTime("0");
        PayData payData1 = new PayData();
        payData1.setOrder_id(101);
        payData1.setMoney("1");
        payData1.setPay_count("1");
        payData1.setUnitPrice("1");
        payData1.setIs_paid(0);
        payData1.setTime("1");
        payDatas.add(payData);
        payDatas.add(payData1);
    }

    /**
     * Posts the order id and reports the outcome with a toast; on success it calls requestData so
     * the cancelled order's new state comes from the server.
     */
    private void cancleOrder(int id) {
        Map<String, String> maps = new HashMap<>();
        maps.put("order_id", id + "");
        OkHttpHelper.getInstance().post("https://api.example/index.php/v2/new_Monitor/cancelOrder", maps, new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onSuccess(Response response) {
                try {
                    String str = response.body().string();
                    JSONObject jsonObject = new JSONObject(str);
                    // optInt yields 0 when "status" is missing, so a reply such as {"msg":"x"}
                    // goes to the failure toast, the same as any other status that isn't 200.
                    int status = jsonObject.optInt("status");
                    if (status == 200) {
                        // The request callback hands every UI change to runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PayHistoryActivity.this, "订单取消成功", Toast.LENGTH_SHORT).show();
                                requestData();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PayHistoryActivity.this, "订单取消失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a blocking progress dialog and arms a 3-second fallback: if nothing has dismissed the
     * dialog by then, the fallback closes it, stops the refresh spinner and shows a load-failed
     * toast.
     */
    private void dialogSetting() {
        dialog = ProgressDialog.show(this, null, "数据加载中...");
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The success path in requestData dismisses the dialog first, so this check is
                // what keeps a load that finished in time from also showing the failure toast.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    mSwipeLayout.setRefreshing(false);
                    Toast.makeText(PayHistoryActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
                }
            }

        }, 3000);
    }

    /**
     * Every load, including the first one, a pull-to-refresh and a reload after a cancel, goes
     * through here and starts with a fresh progress dialog and timeout.
     */
    private void requestData() {
        dialogSetting();
        Map<String, String> maps = new HashMap<>();
        // The patient id is read from shared preferences under Utils.STRING_PATIENT_ID, so this
        // request depends on a value saved there earlier.
        maps.put("patient_id", Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
        OkHttpHelper.getInstance().post("https://api.example/index.php/v2/new_Monitor/getOrderList", maps, new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    String str = response.body().string();
                    JSONObject jsonObject = new JSONObject(str);
                    int status = jsonObject.optInt("status");
                    // A status other than 200, or an IOException or JSONException, leaves the list
                    // unchanged and the dialog open, so the user sees the timeout's failure toast
                    // after 3 seconds.
                    if (status == 200) {
                        JSONArray jsonArray = jsonObject.getJSONArray("msg");
                        // The list is cleared only after "msg" has been read as an array, so a
                        // reply without that array keeps the old rows.
                        payDatas.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject msg = jsonArray.getJSONObject(i);
                            // The opt getters fill in defaults for missing keys, 0 for the ints
                            // and an empty string for the strings, so one incomplete order still
                            // gets a row.
                            int order_id = msg.optInt("order_id");
                            String create_time = msg.optString("create_time");
                            int is_paid = msg.optInt("is_paid");
                            String unitprice = msg.optString("unitPrice");
                            String paycount = msg.optString("pay_count");
                            String money = msg.optString("money");
                            PayData payData = new PayData();
                            payData.setOrder_id(order_id);
                            payData.setTime(create_time);
                            payData.setIs_paid(is_paid);
                            payData.setUnitPrice(unitprice);
                            payData.setPay_count(paycount);
                            payData.setMoney(money);
                            payDatas.add(payData);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is passed back to the adapter and then the adapter is
                                // notified; dismissing the dialog here is what disarms the
                                // 3-second fallback.
                                payHistoryAdapter.setNewData(payDatas);
                                payHistoryAdapter.notifyDataSetChanged();
                                mSwipeLayout.setRefreshing(false);
                                dialog.dismiss();
                            }
                        });
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The swipe gesture starts the spinner, and both requestData's success path and its timeout
     * turn it off again.
     */
    @Override
    public void onRefresh() {
        requestData();
    }
}
