/*
 * Loads the patient's recordings from the server and shows them in a list. requestList posts
 * patient_id and parses a status-200 reply into HistoryData objects on the callback thread. It
 * then swaps the list and refreshes the adapter on the main thread. Every ending, success or
 * failure, posts a DATAFINISH event. The list field is written only on the main thread, where row
 * clicks also read it.
 */
package com.belterix.home.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.activity.HistoryDetail;
import com.belterix.home.adapter.HistoryAdapter;
import com.belterix.home.data.HistoryData;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史记录Tab: the server's list of analysed recordings. A row opens HistoryDetail.
 * requestList() may run before the fragment is attached; the loaded list is kept and shown once
 * the view exists.
 */
public class Tab2Fragment extends Fragment {
    private ListView mListView;
    private HistoryAdapter mHistoryAdapter;
    /**
     * Replaced as a whole by each successful load and never modified in place.
     */
    private List<HistoryData> mHistoryDatas = new ArrayList<HistoryData>();
    /**
     * Replies arrive on a worker thread, possibly while getActivity() is still null, so results
     * are handed to the main thread through this handler instead of runOnUiThread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public Tab2Fragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab2, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        // If requestList finished before this view existed, mHistoryDatas already holds its
        // result, so the list appears at once.
        mHistoryAdapter = new HistoryAdapter(getActivity(), mHistoryDatas);
        mListView.setAdapter(mHistoryAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), HistoryDetail.class);
                // Indexes into mHistoryDatas, which matches the adapter's rows because both are
                // set together on the main thread.
                intent.putExtra("data", mHistoryDatas.get(position).getFetal_id());
                startActivity(intent);
            }
        });
        return view;
    }

    public void requestList() {
        // Falls back to the application context when the fragment is detached, because reading
        // preferences needs only a Context.
        Context context = getActivity() != null ? getActivity() : ApplicationEx.getInstance();
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("patient_id", Utils.getSharedString(context, Utils.STRING_PATIENT_ID));
        OkHttpHelper.getInstance().post("https://fhr.service.example/index.php/v2/fetal/getHisFetalList", maps, new Delegate() {

            @Override
            public void onSuccess(Response response) {
                try {
                    String content = response.body().string();
                    JSONObject jsonObject = new JSONObject(content);
                    // Any other status, or a missing "msg" array (getJSONArray throws), ends in
                    // loadFailed. An empty array gives an empty list and still counts as success.
                    if (jsonObject.optInt("status") == 200) {
                        JSONArray jsonArray = jsonObject.getJSONArray("msg");
                        final List<HistoryData> datas = new ArrayList<HistoryData>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject msg = jsonArray.getJSONObject(i);
                            HistoryData historyData = new HistoryData();
                            // The opt getters return 0 or an empty string for missing fields
                            // instead of throwing, so one incomplete record does not fail the
                            // whole load.
                            historyData.setFetal_id(msg.optInt("fetal_id"));
                            historyData.setStart_time(msg.optString("start_time"));
                            historyData.setMonitor_duration(msg.optString("monitor_duration"));
                            historyData.setDiagnostic_state(msg.optInt("diagnostic_state"));
                            historyData.setPregnant_day(msg.optString("pregnant_day"));
                            datas.add(historyData);
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mHistoryDatas = datas;
                                // The adapter is null until onCreateView runs, and the stored list
                                // is picked up there instead.
                                if (mHistoryAdapter != null) {
                                    mHistoryAdapter.setNewDatas(mHistoryDatas);
                                    mHistoryAdapter.notifyDataSetChanged();
                                }
                                // Posted on success too, so whatever waits on DATAFINISH is
                                // released however the load ends.
                                EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
                            }
                        });
                    } else {
                        loadFailed();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    loadFailed();
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed();
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                // Network errors take the same path as bad replies.
                loadFailed();
            }
        });
    }

    /**
     * Called from the worker thread: tells the user (if the fragment is attached) and closes the
     * host's loading dialog.
     */
    private void loadFailed() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A detached fragment skips the toast but still posts the event.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "数据加载失败", Toast.LENGTH_SHORT).show();
                }
                EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
            }
        });
    }
}
