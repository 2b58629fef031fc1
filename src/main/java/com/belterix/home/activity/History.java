/*
 * Lists locally stored test records and refreshes their diagnosis state from the server. onResume
 * rebuilds the adapter from the database rows returned by TableDataUtil, then calls requestResult.
 * The refresh button and the pull-to-refresh gesture also call requestResult. requestResult posts
 * the device IMEI from a worker thread, writes each returned record's state into the database, and
 * signals the handler. Message 0 reloads the rows into the adapter, message 1 shows a failure
 * toast, and both stop the refresh spinner. Tapping a row that has a server id opens
 * HistoryDetail.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.adapter.HistoryNewAdapter;
import com.belterix.home.data.HistoryData;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.MD5Util;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.URLUtils;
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

/***
 * 历史记录页面
 */
public class History extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView back;
    private TextView fresh;
    private ListView listView;
    private HistoryNewAdapter historyAdapter;
    /**
     * Reassigned on every reload. The item click listener therefore always indexes the same list
     * the adapter currently shows.
     */
    private List<TableData> lists;
    private TableData tableData;
    private List<HistoryData> mHistoryDatas;
    //	SwipeRefreshLayout提供下拉手势并实现刷新的监听器，在实现该监听器的方法里实现加载网络数据动作。
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        mHistoryDatas = new ArrayList<HistoryData>();

        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fresh = (TextView) findViewById(R.id.fresh);
        fresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestResult();
            }
        });
        listView = (ListView) findViewById(R.id.list);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        // 设置下拉刷新的监听
        mSwipeLayout.setOnRefreshListener(this);
        // 设置进度条的颜色
        mSwipeLayout.setColorScheme(R.color.reflesh_color_1, R.color.reflesh_color_2,
                R.color.reflesh_color_1, R.color.reflesh_color_2);

    }

    /**
     * Runs on every onResume, so returning from HistoryDetail creates a fresh adapter and listener
     * over the current database contents.
     */
    private void initAdapter() {
        lists = TableDataUtil.getTableData(History.this);
        historyAdapter = new HistoryNewAdapter(History.this, lists);
        listView.setAdapter(historyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Rows with a server id of -1 have no id to pass to HistoryDetail, so the tap does
                // nothing.
                if (lists.get(position).getServerid() == -1) {
                    return;
                }
                Intent intent = new Intent(History.this, HistoryDetail.class);
                intent.putExtra("data", lists.get(position).getServerid());
                startActivity(intent);
            }
        });
    }

    private void requestResult() {
        // The request is started from a new thread. All UI work goes back through handler messages
        // instead of touching views here.
        new Thread(new Runnable() {

            @Override
            public void run() {
                long timeStamp = System.currentTimeMillis();
                MD5Util.MD5(URLUtils.userid + timeStamp + "YOUR_API_SECRET");
                String url = "https://fhr.service.example/index.php/v2/Fetal/getRecordStatus";
                Map<String, String> maps = new HashMap<String, String>();
                // The device is identified by its IMEI, sent as udid, rather than by the patient
                // id used by the other requests.
                maps.put("udid", Utils.getIMEI(History.this));
                OkHttpHelper.getInstance().post(url, maps, new Delegate() {

                    @Override
                    public void onSuccess(Response response) {
                        //解析json，刷新数据库里的数据
                        try {
                            String res = response.body().string();
                            JSONObject json = new JSONObject(res);
                            System.out.println("History ==> " + json);
                            // getInt throws when status is missing or not a number. That lands in
                            // the JSONException branch, which sends message 1.
                            int status = json.getInt("status");
                            if (status == 200) {
                                JSONArray array = json.getJSONArray("result");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.optJSONObject(i);
                                    int id = object.optInt("id");
                                    int state = object.optInt("diagnostic_state");
                                    // hasResult keeps 1 for a read record (diagnostic_state 2), as the list shows it
                                    TableDataUtil.modifyResult(History.this, id, state == 2 ? 1 : 0);
                                }
                                handler.sendEmptyMessage(0);
                            } else if (status == 201) {
                                // Status 201 writes nothing, yet still reloads the list from the
                                // database and stops the spinner like a successful refresh.
                                handler.sendEmptyMessage(0);
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        handler.sendEmptyMessage(1);
                    }
                });
            }
        }).start();
    }

    private void requestList() {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("patient_id", Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
        OkHttpHelper.getInstance().post("https://fhr.service.example/index.php/v2/fetal/getHisFetalList", maps, new Delegate() {

            @Override
            public void onSuccess(Response response) {
            }

            @Override
            public void onFailure(Request request, IOException e) {

            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper.
     * handleMessage can therefore update the adapter and the swipe layout directly.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Rows are re-read from the database rather than built from the response,
                    // because requestResult only writes states into the database.
                    lists = TableDataUtil.getTableData(History.this);
                    historyAdapter.setNewDatas(lists);
                    historyAdapter.notifyDataSetChanged();
                    mSwipeLayout.setRefreshing(false);
                    break;
                case 1:
                    Toast.makeText(History.this, "列表刷新失败", Toast.LENGTH_SHORT).show();
                    // Both outcomes clear the spinner, whichever of the button, the gesture or
                    // onResume started the refresh.
                    mSwipeLayout.setRefreshing(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The cached rows are loaded first so the list appears at once, and the server is then
        // asked for updated states.
        initAdapter();
        requestResult();
    }

    @Override
    public void onRefresh() {
        // Called by SwipeRefreshLayout on a pull-down. The spinner stays on until the handler
        // receives message 0 or 1.
        requestResult();

    }
}
