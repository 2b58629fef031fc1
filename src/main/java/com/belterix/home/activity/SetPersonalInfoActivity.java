/*
 * Collects a patient's name, birthday and expected birth date, shows the stored hospital and
 * doctor names, and posts the edits to the server. onCreate binds the views and wires both date
 * fields to showPickerDialog, which writes the chosen day back into whichever TextView was tapped.
 * The next button calls sendData only when all three fields hold text, and sendData reads those
 * same fields plus the stored patient id. A reply with status 200 opens HealthActivity and closes
 * this screen; any other outcome leaves the user here.
 */
package com.belterix.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPersonalInfoActivity extends FragmentActivity {

    /**
     * These three views are shared between the click listeners set up in onCreate and sendData,
     * which sends their current text as the request values.
     */
    EditText name;
    TextView birthday;
    TextView preg_day;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_personal_info);

        TextView hospital = (TextView) findViewById(R.id.hospital);
        hospital.setText(Utils.getSharedString(this, Utils.STRING_HOSPITAL_NAME));

        TextView doctor = (TextView) findViewById(R.id.doctor);
        doctor.setText(Utils.getSharedString(this, Utils.STRING_DOCTOR_NAME));

        name = (EditText) findViewById(R.id.name);

        birthday = (TextView) findViewById(R.id.birthday);
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is taken off the name field before the date dialog opens over it.
                name.clearFocus();
                showPickerDialog(birthday);
            }
        });

        preg_day = (TextView) findViewById(R.id.preg_day);
        preg_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name.clearFocus();
                showPickerDialog(preg_day);
            }
        });

        RelativeLayout next_btn = (RelativeLayout) findViewById(R.id.next_btn);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in the order name, birthday, expected birth date, and the request
                // goes out only when none is empty; the name is not trimmed here, so a name made
                // only of spaces passes.
                if (TextUtils.isEmpty(name.getText().toString())) {

                } else if (TextUtils.isEmpty(birthday.getText().toString())) {

                } else if (TextUtils.isEmpty(preg_day.getText().toString())) {

                } else {
                    sendData();
                }

            }
        });
    }

    private void sendData() {
        Map<String, String> maps = new HashMap<>();
        // The patient id is read from shared storage rather than from this screen, so it has to be
        // stored before this activity runs.
        maps.put("patient_id", Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
        maps.put("name", name.getText().toString());
        maps.put("birthday", birthday.getText().toString());
        // The two dates are sent exactly as showPickerDialog formatted them, in yyyy-MM-dd form.
        maps.put("expected_birth_date", preg_day.getText().toString());
        OkHttpHelper.getInstance().post("https://fhr.vendor-service.example/index.php/v2/patient/editPatientInfo", maps, new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onSuccess(Response response) {
                try {
                    String receive = response.body().string();
                    JSONObject jsonObject = new JSONObject(receive);
                    // optInt yields 0 when the key is missing or not numeric, so such a reply is
                    // handled like any status other than 200 and the screen stays open.
                    int state = jsonObject.optInt("status");
                    if (state == 200) {
                        Intent intent = new Intent(SetPersonalInfoActivity.this, HealthActivity.class);
                        intent.putExtra("type",1);
                        startActivity(intent);
                        SetPersonalInfoActivity.this.finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showPickerDialog(final TextView textView) {
        // The dialog starts on today's date; Calendar.MONTH is zero-based and is handed to the
        // picker in that same form.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH); // Note: zero based!
        int day = now.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                // clear resets every field, time of day included, so the Date holds only the
                // picked day at midnight in the default time zone.
                calendar.clear();
                calendar.set(year, month, day);
                Date da = calendar.getTime();
                // MM turns the zero-based month back into a two-digit number, so month index 0 is
                // written as 01 and month index 11 as 12, and days below 10 get a leading zero.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                textView.setText(sdf.format(da));
            }
        }, year, month, day, false).show(getSupportFragmentManager(), "datepicker");
    }
}
