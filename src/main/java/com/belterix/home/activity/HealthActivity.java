/*
 * Shows a patient's health-status checklist fetched from the server and saves the chosen entries
 * back. onCreate picks the title and back-button visibility from the "type" extra, then starts
 * requestData, which shows a progress dialog with a 3-second timeout. It also binds HealthAdapter
 * to the shared mHealthDatas list; the response callback fills that list and hands it to the
 * adapter on the UI thread. Tapping a row toggles it through the adapter, and Save posts the
 * adapter's checked text through sendData. When type is 1, a successful save opens
 * FragmentMainActivity before finishing.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.adapter.HealthAdapter;
import com.belterix.home.data.HealthData;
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

public class HealthActivity extends Activity {

    /**
     * Filled only by the getHealthStatus response. Rows are appended and never cleared, so each
     * requestData call adds to what is already there.
     */
    private List<HealthData> mHealthDatas;
    private HealthAdapter healthAdapter;
    /**
     * Read from the "type" intent extra, and -1 when the extra is absent. Only 1 is treated
     * specially: it hides the back button and routes to the main screen after a successful save.
     */
    private int type;
    /**
     * Created by dialogSetting. Both the 3-second timeout and the request callbacks dismiss it,
     * and the timeout only acts if the dialog is still showing.
     */
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health);

        mHealthDatas = new ArrayList<HealthData>();
        TextView title = (TextView) findViewById(R.id.title);
        TextView back = (TextView) findViewById(R.id.back);
        // A missing extra gives -1, which takes the else branch: the plain title and a visible
        // back button.
        type = getIntent().getIntExtra("type", -1);
        if (type == 1) {
            // In the type 1 flow the title gets a prefix and the back button is hidden.
            title.setText("填写" + getResources().getString(R.string.health_info));
            back.setVisibility(View.INVISIBLE);
        } else {

            title.setText(getResources().getString(R.string.health_info));
            back.setVisibility(View.VISIBLE);
        }
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        requestData();
        ListView listView = (ListView) findViewById(R.id.list);
        healthAdapter = new HealthAdapter(HealthActivity.this, mHealthDatas);
        listView.setAdapter(healthAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The adapter owns the checked state; a tap only passes the position to setClick.
                healthAdapter.setClick(position);
            }
        });

        TextView save = (TextView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whatever string getChecked builds is sent unchanged as the health_status value.
                sendData(healthAdapter.getChecked());
            }
        });

    }

    /**
     * Posts the stored patient id and the given text. Only a JSON status of 200 counts as success;
     * any other status, a body read error, malformed JSON or a network failure shows the
     * saveFailed toast.
     */
    private void sendData(String text) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("patient_id", Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
        maps.put("health_status", text);

        OkHttpHelper.getInstance().post("https://fhr.service.example/index.php/v2/patient/updateHealthStatus", maps, new
                Delegate() {

                    @Override
                    public void onSuccess(Response response) {
                        try {
                            String result = response.body().string();
                            JSONObject json = new JSONObject(result);
                            int status = json.optInt("status");
                            // optInt returns 0 when status is missing, so such a response takes
                            // the failure branch.
                            if (status == 200) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(HealthActivity.this, "保存成功",
                                                Toast.LENGTH_SHORT).show();
                                        // For type 1, the main screen is launched as a new task
                                        // with the home category before this screen finishes.
                                        // Otherwise the activity simply closes.
                                        if (type == 1) {
                                            Intent intent = new Intent(Intent.ACTION_MAIN);
                                            intent.setClass(HealthActivity.this,
                                                    FragmentMainActivity.class);
                                            intent.addCategory(Intent.CATEGORY_HOME);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                        finish();
                                    }
                                });
                            } else {
                                runOnUiThread(saveFailed);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(saveFailed);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(saveFailed);
                        }
                    }

                    @Override
                    public void onFailure(Request request, IOException e) {
                        runOnUiThread(saveFailed);
                    }
                });
    }

    /**
     * Shared by every failure path in sendData. Each path posts it with runOnUiThread, so the
     * toast is always shown on the UI thread.
     */
    private final Runnable saveFailed = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(HealthActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
        }
    };

    private void test() {
        HealthData data1 = new HealthData();
        data1.setId(1);
        data1.setContent("11111");
        data1.setChecked(1);
        mHealthDatas.add(data1);

        HealthData data2 = new HealthData();
        data2.setId(2);
        data2.setContent("22222222222222222222222222222222222222222222222222222222222222222222222222222222222");
        data2.setChecked(0);
        mHealthDatas.add(data2);

        HealthData data3 = new HealthData();
        data3.setId(3);
        data3.setContent("33333");
        data3.setChecked(1);
        mHealthDatas.add(data3);

        HealthData data4 = new HealthData();
        data4.setId(4);
        data4.setContent("44444");
        data4.setChecked(1);
        mHealthDatas.add(data4);

        HealthData data5 = new HealthData();
        data5.setId(1);
        data5.setContent("55555");
        data5.setChecked(0);
        mHealthDatas.add(data5);
    }

    /**
     * Shows a loading dialog. After 3000 ms, if the request has not dismissed it yet, dismisses it
     * and shows a load-failure toast. A response that arrives later still fills the list and calls
     * dismiss again, which has no visible effect.
     */
    private void dialogSetting() {
        dialog = ProgressDialog.show(HealthActivity.this, null, "数据加载中...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Toast.makeText(HealthActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        }, 3000);
    }

    /**
     * Fetches the health items for the stored patient id. On status 200, each element of
     * health_status becomes a HealthData holding its id, content and checked value; optInt gives 0
     * for a missing id or checked. Any other status, an exception or a network failure closes the
     * dialog and shows a fetch-failure toast.
     */
    private void requestData() {
        dialogSetting();
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("patient_id", Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
        OkHttpHelper.getInstance().post("https://fhr.service.example/index.php/v2/patient/getHealthStatus", maps, new Delegate() {

            @Override
            public void onSuccess(Response response) {
                try {
                    String res = response.body().string();
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 200) {
                        // optJSONArray returns null when health_status is missing or is not an
                        // array. The NullPointerException from array.length() is then caught by
                        // the catch-all below and reported as a fetch failure.
                        JSONArray array = json.optJSONArray("health_status");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            HealthData data = new HealthData();
                            data.setId(object.optInt("id"));
                            data.setContent(object.optString("content"));
                            data.setChecked(object.optInt("checked"));
                            mHealthDatas.add(data);
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Rows are appended on the callback's thread, but the adapter only
                                // learns of them here on the UI thread, where the dialog is also
                                // closed.
                                healthAdapter.setNewData(mHealthDatas);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Toast.makeText(HealthActivity.this, "数据获取失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(HealthActivity.this, "数据获取失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(HealthActivity.this, "数据获取失败",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }


}
