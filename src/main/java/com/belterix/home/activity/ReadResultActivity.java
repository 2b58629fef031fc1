/*
 * Loads one past monitoring record, chosen by the "fetal_id" intent extra, and fills a read-only
 * detail screen with the patient details and the diagnostic result. A progress dialog covers the
 * single request, and every way the request can fail ends in the same onFailure, which closes the
 * dialog and shows a load-failed toast. On success the fields are labelled first and then set on
 * the text views in one UI-thread pass.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.OkHttpHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadResultActivity extends Activity {

    TextView nameText, ageText, pregText, askText, timeText, longText, doctorText,
            ResultText, ResultTimeText;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_new);
        TextView back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        nameText = (TextView) findViewById(R.id.name);
        ageText = (TextView) findViewById(R.id.age);
        pregText = (TextView) findViewById(R.id.preg_day);
        askText = (TextView) findViewById(R.id.askinfo);
        timeText = (TextView) findViewById(R.id.record_time);
        longText = (TextView) findViewById(R.id.record_long);
        doctorText = (TextView) findViewById(R.id.doctor_name);
        ResultText = (TextView) findViewById(R.id.result);
        ResultTimeText = (TextView) findViewById(R.id.result_time);
        // The caller must supply "fetal_id" as a String extra; this value is posted as the record
        // key without any check.
        String fetalId = getIntent().getStringExtra("fetal_id");
        requestResult(fetalId);
    }

    /**
     * Unlike the other list screens there is no timeout; the progress dialog is closed only by the
     * success path or by onFailure.
     */
    private void requestResult(final String fetalId) {
        dialog = ProgressDialog.show(this, null, "数据加载中...");
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("fetal_id", fetalId);
        OkHttpHelper.getInstance().post("https://api.example/index.php/v2/fetal/getHisFetalInfo", maps, new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {
                dialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ReadResultActivity.this, "数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    String str = response.body().string();
                    JSONObject jsonObject = new JSONObject(str);
                    System.out.println("HistoryDetail ==>" + jsonObject);
                    // getInt and getString throw JSONException on a missing key, so a reply
                    // missing any one of the nine fields below fills no view and instead goes to
                    // onFailure through the catch.
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        dialog.dismiss();
                        JSONObject serviceJson = jsonObject.getJSONObject("msg");
                        final String name = serviceJson.getString("patient_name");
                        // Most values get a Chinese label prefix, such as age, gestational week or
                        // monitoring time; name, doctor and result time are shown bare.
                        final String age = "年龄: " + serviceJson.getString("age");
                        final String pregday = "孕周: " + serviceJson.getString("pregnant_day");
                        final String askinfo = "咨询信息: " + serviceJson.getString("require_content");
                        final String time = "监护时间: " + serviceJson.getString("start_time");
                        final String timelong = "监护时长: " + serviceJson.getString("monitor_duration");
                        final String doctor = serviceJson.getString("doctor_name");
                        final String result = "判读结果：" + serviceJson.getString("diagnostic_result");
                        final String resultTime = serviceJson.getString("diagnostic_time");
                        // The strings are all built before this runs, so the UI thread only sets
                        // text and the views are updated together.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nameText.setText(name);
                                ageText.setText(age);
                                pregText.setText(pregday);
                                askText.setText(askinfo);
                                timeText.setText(time);
                                longText.setText(timelong);
                                doctorText.setText(doctor);
                                ResultText.setText(result);
                                ResultTimeText.setText(resultTime);
                            }
                        });
                    } else {
                        // A non-200 status reuses onFailure with null arguments; onFailure never
                        // reads its arguments, so the nulls are harmless.
                        onFailure(null, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors go to the same failure path, so the user always sees the dialog
                    // close and a toast rather than a dialog that stays open.
                    onFailure(null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(null, e);
                }
            }
        });
    }
}
