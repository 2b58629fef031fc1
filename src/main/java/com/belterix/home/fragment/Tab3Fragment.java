/*
 * Shows the signed-in patient's profile and usage counts on the mine tab, and sends each row tap
 * to another screen. Each time the fragment resumes, requestData posts the stored patient id to
 * two endpoints. One saves profile fields to shared preferences and then shows the name and
 * pregnancy text. The other fills the used, remaining and duration counters. Results reach the
 * views through the host activity's UI thread, and DATAFINISH is posted on the default EventBus so
 * other listeners learn that a load ended. The exit row asks for confirmation before it returns
 * the user to the login screen.
 */
package com.belterix.home.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.activity.AccountInfoActivity;
import com.belterix.home.activity.ConfirmActivity;
import com.belterix.home.activity.FragmentMainActivity;
import com.belterix.home.activity.HealthActivity;
import com.belterix.home.activity.InformationActivity;
import com.belterix.home.activity.Login2Activity;
import com.belterix.home.activity.MainSettingActivity;
import com.belterix.home.activity.PayHistoryActivity;
import com.belterix.home.activity.ServiceInfoActivity;
import com.belterix.home.activity.TipDialog;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.UmengEvent;
import com.belterix.home.util.Utils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tab3Fragment extends Fragment implements View.OnClickListener {
    /**
     * Clickable rows bound in onCreateView; each one uses this fragment as its click listener, and
     * onClick tells them apart by view id.
     */
    private RelativeLayout base_info, account_info, setting, service,health_info,info,pay_btn,pay_history;
    /**
     * Text targets filled by requestData: the name and pregnancy text come from the profile call,
     * the three counters from the count call.
     */
    private TextView mUserName, mPreg,useday,usecount,lesscount;
    private TextView exit;
    private TipDialog tipDialog;

    /**
     * Inflates the mine layout and binds every view before returning it, so the fields are set by
     * the time onResume calls requestData.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mine, container, false);
        mUserName = (TextView) view.findViewById(R.id.userName);
        mPreg = (TextView) view.findViewById(R.id.userPreg);
        useday= (TextView) view.findViewById(R.id.useday);
        usecount= (TextView) view.findViewById(R.id.usecount);
        lesscount= (TextView) view.findViewById(R.id.lesscount);
        base_info = (RelativeLayout) view.findViewById(R.id.base_info);
        base_info.setOnClickListener(this);
        account_info = (RelativeLayout) view.findViewById(R.id.account_info);
        account_info.setOnClickListener(this);
        setting = (RelativeLayout) view.findViewById(R.id.setting);
        setting.setOnClickListener(this);
        service = (RelativeLayout) view.findViewById(R.id.service);
        service.setOnClickListener(this);
        health_info=(RelativeLayout)view.findViewById(R.id.health_info);
        health_info.setOnClickListener(this);
        info= (RelativeLayout) view.findViewById(R.id.info);
        info.setOnClickListener(this);
        exit = (TextView) view.findViewById(R.id.exit);
        exit.setOnClickListener(this);
        tipDialog = new TipDialog(getActivity(), R.style.Style_Center_Dialog);
        pay_btn=(RelativeLayout)view.findViewById(R.id.pay_btn);
        pay_btn.setOnClickListener(this);
        pay_history=(RelativeLayout)view.findViewById(R.id.pay_history);
        pay_history.setOnClickListener(this);
        return view;
    }

    /**
     * Reloads on every resume, so coming back from an edit screen shows fresh values.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestData();
        MobclickAgent.onPageStart("Tab3");
    }

    /**
     * Ends the analytics page that onResume started; both calls must use the same page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Tab3");
    }

    /**
     * Sends two independent POSTs with the same parameter map and returns at once, so their
     * callbacks can finish in either order. The profile call posts DATAFINISH on every outcome,
     * while the count call posts it only on success, so a listener gets one or two DATAFINISH
     * events per refresh.
     */
    public void requestData() {
        // The callbacks keep this activity: getActivity() is null once the fragment is detached.
        final Activity activity = getActivity();
        // With no attached activity nothing is sent and no DATAFINISH is posted.
        if (activity != null) {
            Map<String, String> maps = new HashMap<>();
            // The stored patient id is the only parameter, and the count request below reuses the
            // same map.
            maps.put("patient_id", Utils.getSharedString(getActivity(), Utils.STRING_PATIENT_ID));
            OkHttpHelper.getInstance().post("https://api.example/index.php/v2/patient/getPatientInfo", maps, new Delegate() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // UI work is moved onto the main thread through the captured activity,
                    // whichever thread delivers the callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                            EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
                        }
                    });
                }

                @Override
                public void onSuccess(Response response) {
                    try {
                        // Reads the whole body as text; a read failure lands in the IOException
                        // branch below.
                        String content = response.body().string();
                        JSONObject jsonObject = new JSONObject(content);
                        // A missing or non-numeric status gives optInt's default of 0, so such
                        // replies take the failure branch just as an explicit error code does.
                        if (jsonObject.optInt("status") == 200) {
                            // getJSONObject throws when msg is absent, which ends in the
                            // JSONException branch with the failure toast.
                            JSONObject jsonObject1 = jsonObject.getJSONObject("msg");
                            // Profile fields are saved first, including the patient id the server
                            // returns, so later requests use the refreshed values; optString
                            // stores its default for any missing key.
                            Utils.setSharedString(activity, Utils.STRING_PATIENT_ID, jsonObject1.optString("patient_id"));
                            Utils.setSharedString(activity, Utils.STRING_NAME, jsonObject1.optString("name"));
                            Utils.setSharedString(activity, Utils.STRING_DAY, jsonObject1.optString("birthday"));
                            Utils.setSharedString(activity, Utils.STRING_PREGDAY, jsonObject1.optString("expected_birth_date"));
                            Utils.setSharedString(activity, Utils.STRING_PHONE, jsonObject1.optString("phone"));
                            Utils.setSharedString(activity, Utils.STRING_HOSPITAL_ID, jsonObject1.optString("hospital_id"));
                            Utils.setSharedString(activity, Utils.STRING_HOSPITAL_NAME, jsonObject1.optString("hospital_name"));
                            // The pregnant_day value is stored under STRING_WEEK, and mPreg shows
                            // it.
                            Utils.setSharedString(activity, Utils.STRING_WEEK, jsonObject1.optString("pregnant_day"));
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The views are filled from the preferences just written, not
                                    // from the JSON, so they always show what was saved.
                                    mUserName.setText(Utils.getSharedString(activity, Utils.STRING_NAME));
                                    mPreg.setText(Utils.getSharedString(activity, Utils.STRING_WEEK));
                                    EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
                                }
                            });
                        } else {
                            // A non-200 status shows the same toast as a transport failure and
                            // still posts DATAFINISH.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                                    EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                                EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
                            }
                        });
                    }
                }
            });
            // Count request: on status 200 it fills the three counters from msg.
            OkHttpHelper.getInstance().post("https://api.example/index.php/v2/New_Monitor/getCount", maps, new Delegate() {
                // A transport failure here shows nothing and posts no DATAFINISH, and the counters
                // keep their previous text.
                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onSuccess(Response response) {
                    try {
                        String content = response.body().string();
                        // Declared final so the UI runnable can read it after this callback
                        // returns.
                        final JSONObject jsonObject = new JSONObject(content);
                        if (jsonObject.optInt("status") == 200) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The counters are filled straight from msg and never saved to
                                    // preferences, so they live only in the views until the next
                                    // refresh.
                                    usecount.setText(jsonObject.optJSONObject("msg").optString("used_consult_count"));
                                    useday.setText(jsonObject.optJSONObject("msg").optString("duration_day"));
                                    lesscount.setText(jsonObject.optJSONObject("msg").optString("unused_consult_count"));
                                    EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.DATAFINISH));
                                }
                            });
                        } else {
                            // Unlike the profile call, the error branches here only show a toast
                            // and post no DATAFINISH.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Dispatches on the tapped view's id; most rows reuse the shared Intent i by setting its
     * target class, while a few build their own.
     */
    @Override
    public void onClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            // Nothing changes until the user confirms; the cancel button only closes the dialog.
            case R.id.exit://退出账号
                Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确定要退出登录吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirm the saved token is overwritten, the login screen is started,
                        // and then the main activity is closed.
                        Utils.setSharedString(getActivity(), Utils.STRING_TOKEN, "");
                        Intent intent = new Intent(getActivity(), Login2Activity.class);
                        startActivity(intent);
                        // Walks the application's activity list and finishes only the first
                        // FragmentMainActivity it finds; break stops the search there and other
                        // tracked activities stay open.
                        for (int i = 0; i < ApplicationEx.getInstance().getActivity().size(); i++) {
                            if (ApplicationEx.getInstance().getActivity().get(i) instanceof FragmentMainActivity) {
                                ApplicationEx.getInstance().getActivity().get(i).finish();
                                break;
                            }
                        }
                    }
                }).setNegativeButton("取消", null).create();
                dialog.show();
                break;
            // Both the info row and the base_info row open InformationActivity.
            case R.id.info:
                i.setClass(getActivity(), InformationActivity.class);
                startActivity(i);
                break;
            case R.id.pay_btn:
                // Records the analytics event before opening ConfirmActivity.
                UmengEvent.sendUmeng(getActivity(),UmengEvent.ADD_SERVICE);
                Intent intent =new Intent(getActivity(), ConfirmActivity.class);
                startActivity(intent);
                break;
            case R.id.base_info:
                i.setClass(getActivity(), InformationActivity.class);
                startActivity(i);
                break;
            case R.id.health_info:
                Intent healthIntent=new Intent(getActivity(), HealthActivity.class);
                startActivity(healthIntent);
                break;
            case R.id.account_info:
                i.setClass(getActivity(), AccountInfoActivity.class);
                startActivity(i);
                break;
            case R.id.setting:
                i.setClass(getActivity(), MainSettingActivity.class);
                startActivity(i);
                break;
            case R.id.pay_history:
                Intent intent1 =new Intent(getActivity(),PayHistoryActivity.class);
                startActivity(intent1);
                break;
            case R.id.service:
                i.setClass(getActivity(), ServiceInfoActivity.class);
                startActivity(i);
                break;
            // Unknown ids do nothing, and the prepared Intent is dropped.
            default:
                break;
        }
    }


}
