/*
 * Records a fetal monitoring session from Bluetooth readings and uploads it. EventBus delivers
 * heart and toco samples into heart_strs and toco_strs. While a session runs (begin is true), each
 * sample is also appended to the service_* buffers and sent as a throttled realtime post. A
 * one-second Timer raises current_secord and posts MSG_SECORD to the main-thread handler, which
 * copies the newest sample into the local_* buffers, updates the labels and checks the alarm
 * limits; a separate one-second waveRunnable redraws and scrolls the heart, toco and movement
 * charts. Starting a session resets every per-session list, stopping cancels both loops, and
 * sendToServer saves a TableData row locally before posting the whole record, opening History on
 * success or through handler message 2 on failure.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.receiver.MediaButtonReceiver;
import com.belterix.home.service.BluetoothService;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.MD5Util;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.Utils;
import com.belterix.home.view.MyProgressDialog;
import com.belterix.home.view.PlayWaveView;
import com.belterix.home.view.TOCOWaveView;
import com.belterix.home.view.ValueView;
import com.belterix.home.view.WaveData;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordActivity extends Activity implements OnClickListener {
    private TextView heart, toco, move, back, history, record_move, settting, time, start_lable;
    private ComponentName mComponentName;
    private LinearLayout start, upload, check_line;
    private Timer mTimer;
    private MyTimerTask mTimerTask;
    /**
     * Chart scroll counters: len grows by one data step on every redraw, and len1 is the next
     * scroll x once 80 steps are drawn. initView starts both at one step width, and stopRecord
     * resets both to 0.
     */
    private int len, len1;
    private LinearLayout line, line2;
    private PlayWaveView playView;
    private TOCOWaveView tocoWaveView;
    private ValueView lineView;
    private ValueView lineView2;
    private RelativeLayout relativeLayout;
    private HorizontalScrollView horizontal, horizontal2;
    private RelativeLayout relativeLayout2;
    private Dialog alertDialog;
    private MediaPlayer mediaPlayer;
    private TextView sound_set, toco_set, alarm_set, alarm_set_1, tocoReset_set, alarm_up, alarm_down;
    private MyProgressDialog myProgressDialog;
    /**
     * Wall-clock start of the session in ms. It is the base for the elapsed times in service_time,
     * the upload's start_time, and the key that TableDataUtil.modifyService and modifyReadState
     * use to find the stored row.
     */
    private long starttime;
    /**
     * Every heart value received since the activity was created, stored as strings and never
     * cleared. The timer tick and waveRunnable always read its last element, so they need at least
     * one entry.
     */
    private List<String> heart_strs = new ArrayList<>();
    /**
     * The real_* lists and heart_time stay null until the first start creates them;
     * onEventMainThread touches them only while begin is true.
     */
    private List<String> real_heart;
    private List<String> real_heart_local;
    private List<String> toco_strs = new ArrayList<>();
    private List<String> real_toco, real_toco_local;
    private List<String> heart_time;
    /**
     * Movement marks stored as the elapsed second at which each was made. Start clears it, and
     * sendToServer joins it with commas as the move field.
     */
    private List<String> time_str = new ArrayList<>();
    private int current_count = 0;
    /**
     * Seconds since the session started, incremented on the Timer thread and read on the main
     * thread for the label, the auto-stop check and the movement marks.
     */
    private int current_secord = 0;
    /**
     * isSet turns on alarm checking once the settings are sent. isFirst is set back to true only
     * in initSettingViews, so the alarm sounds at most once per activity creation.
     */
    private boolean isSet, isFirst;
    private HeadSetReceiver headSetReceiver;
    private BatteryReceiver batteryReceiver;
    private AudioManager mAudioManager;
    /**
     * Only logs when a broadcast with STATICACTION arrives.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1.getAction().equals(STATICACTION)) {
                System.out.println("RecordActivity11111111=>" + System.currentTimeMillis());
            }
        }
    };
    public static final String STATICACTION = "com.belterix.home.activity.RecordActivity";
    private long exitTime = 0;
    /**
     * begin is true while a session runs. low_battery_tip makes the battery check run only on the
     * first sample received.
     */
    private boolean begin = false, low_battery_tip = true;
    private NewAlarmDialog mAlarmDialog;
    BluetoothDevice mBtDevice;
    /**
     * Phone battery percentage from BatteryReceiver. It defaults to 100, so no phone warning
     * appears before the first battery broadcast.
     */
    private int phone_battery_level = 100;
    /**
     * Runs on the main thread. what 0 hides and 1 shows the upload button, MSG_SECORD is the
     * per-second tick, and 2 is the shared failure path used by sendToServer.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    upload.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    upload.setVisibility(View.VISIBLE);
                    break;
                case MSG_SECORD:
                    // Copies whatever sample is newest at this second; if no new packet arrived
                    // since the last tick, the same value is recorded again. Example: with 30
                    // samples received, index 29 is copied.
                    real_heart_local.add(heart_strs.get(heart_strs.size() - 1));
                    // Builds a comma list without a leading comma: "140" first, then "140,142".
                    if (local_heart.length() == 0) {
                        local_heart.append(heart_strs.get(heart_strs.size() - 1));
                    } else {
                        local_heart.append(",");
                        local_heart.append(heart_strs.get(heart_strs.size() - 1));
                    }
                    real_toco_local.add(toco_strs.get(heart_strs.size() - 1));
                    if (local_toco.length() == 0) {
                        local_toco.append(toco_strs.get(heart_strs.size() - 1));
                    } else {
                        local_toco.append(",");
                        local_toco.append(toco_strs.get(heart_strs.size() - 1));
                    }
                    heart.setText(heart_strs.get(heart_strs.size() - 1));
                    toco.setText(toco_strs.get(heart_strs.size() - 1));
                    // Example: 75 seconds shows as "01:15".
                    time.setText(timeFormat(current_secord));
                    check_heart(Integer.parseInt(heart_strs.get(heart_strs.size() - 1)));

                    // Auto-stop applies when STRING_CHECKED_2 is 0. The session stops once the
                    // seconds exceed (STRING_CHECKED + 2) * 600: a setting of 0 stops after 1200 s
                    // (20 min), and a setting of 1 stops after 1800 s.
                    if (Utils.getSharedInt(RecordActivity.this, Utils.STRING_CHECKED_2) == 0 && current_secord > (Utils.getSharedInt(RecordActivity.this, Utils.STRING_CHECKED) + 2) * 10 * 60) {
                        stopRecord();
                    }
                    break;
                // Shows a toast that there is no network and the upload failed, closes the
                // progress dialog and opens History. Server errors and parse errors also arrive
                // here.
                case 2:
                    Toast.makeText(RecordActivity.this, "当前无网络连接，数据上传失败", Toast.LENGTH_SHORT).show();
                    myProgressDialog.closeDialog();
                    Intent intent = new Intent(RecordActivity.this, History.class);
                    startActivity(intent);
                    break;
            }
        }
    };
    /**
     * 0x10 is 16, which keeps it apart from the plain codes 0, 1 and 2 the handler also uses.
     */
    private final int MSG_SECORD = 0x10;

    /**
     * Each request code 0–6 matches the "index" sent by one settings label in initSettingViews.
     * The chosen "num" is written back to that label, and -1 is shown if the extra is missing. A
     * cancelled pick with null data leaves the label unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && null != data) {
            sound_set.setText("" + data.getIntExtra("num", -1));
        }
        if (requestCode == 1 && null != data) {
            toco_set.setText("" + data.getIntExtra("num", -1));
        }
        if (requestCode == 2 && null != data) {
            alarm_set.setText("" + data.getIntExtra("num", -1));
        }
        if (requestCode == 3 && null != data) {
            alarm_set_1.setText("" + data.getIntExtra("num", -1));
        }
        if (requestCode == 4 && null != data) {
            tocoReset_set.setText("" + data.getIntExtra("num", -1));
        }
        if (requestCode == 5 && null != data) {
            alarm_up.setText("" + data.getIntExtra("num", -1));
        }
        if (requestCode == 6 && null != data) {
            alarm_down.setText("" + data.getIntExtra("num", -1));
        }
    }

    /**
     * Wires seven settings labels to TestSelectNumber, passing the same number as both "index" and
     * request code so onActivityResult can route the answer back to the right label.
     */
    private void initSettingViews() {

        isSet = false;
        isFirst = true;

        sound_set = (TextView) findViewById(R.id.sound_set);
        sound_set.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RecordActivity.this, TestSelectNumber.class);
                intent.putExtra("index", 0);
                startActivityForResult(intent, 0);
            }
        });

        toco_set = (TextView) findViewById(R.id.toco_set);
        toco_set.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RecordActivity.this, TestSelectNumber.class);
                intent.putExtra("index", 1);
                startActivityForResult(intent, 1);
            }
        });


        alarm_set = (TextView) findViewById(R.id.alarm_set);
        alarm_set.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RecordActivity.this, TestSelectNumber.class);
                intent.putExtra("index", 2);
                startActivityForResult(intent, 2);
            }
        });

        alarm_set_1 = (TextView) findViewById(R.id.alarm_set_1);
        alarm_set_1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RecordActivity.this, TestSelectNumber.class);
                intent.putExtra("index", 3);
                startActivityForResult(intent, 3);
            }
        });

        tocoReset_set = (TextView) findViewById(R.id.tocoReset_set);
        tocoReset_set.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RecordActivity.this, TestSelectNumber.class);
                intent.putExtra("index", 4);
                startActivityForResult(intent, 4);
            }
        });

        alarm_up = (TextView) findViewById(R.id.alarm_up);
        alarm_up.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RecordActivity.this, TestSelectNumber.class);
                intent.putExtra("index", 5);
                startActivityForResult(intent, 5);
            }
        });

        alarm_down = (TextView) findViewById(R.id.alarm_down);
        alarm_down.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RecordActivity.this, TestSelectNumber.class);
                intent.putExtra("index", 6);
                startActivityForResult(intent, 6);
            }
        });

        // Sends the first five settings to BluetoothService as extras "1" to "5". alarm_up and
        // alarm_down are not sent; check_heart reads them locally. All labels must hold integers,
        // or parseInt throws.
        textView = (TextView) findViewById(R.id.set);
        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                isSet = true;

                System.out.println("BluetoothService sendBroadcast----");
                Intent intent = new Intent(BluetoothService.ACTION_DEVICE_SETTINGS);
                intent.putExtra("1", Integer.parseInt(sound_set.getText().toString().trim()));
                intent.putExtra("2", Integer.parseInt(toco_set.getText().toString().trim()));
                intent.putExtra("3", Integer.parseInt(alarm_set.getText().toString().trim()));
                intent.putExtra("4", Integer.parseInt(alarm_set_1.getText().toString().trim()));
                intent.putExtra("5", Integer.parseInt(tocoReset_set.getText().toString().trim()));
                sendBroadcast(intent);

            }
        });
    }

    private TextView textView;

    /**
     * initView must run first because it builds the chart views that stopRecord and waveRunnable
     * use. EventBus registration is what makes onEventMainThread receive samples.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fetalheart_record2);
        // Keeps the screen on for the whole monitoring screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        heart = (TextView) findViewById(R.id.fetalheart);
        toco = (TextView) findViewById(R.id.toco);
        move = (TextView) findViewById(R.id.move);
        time = (TextView) findViewById(R.id.time);
        start_lable = (TextView) findViewById(R.id.start_lable);
        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(this);
        history = (TextView) findViewById(R.id.history);
        history.setOnClickListener(this);
        settting = (TextView) findViewById(R.id.settting);
        settting.setOnClickListener(this);
        record_move = (TextView) findViewById(R.id.record_move);
        record_move.setOnClickListener(this);
        start = (LinearLayout) findViewById(R.id.start);
        start.setOnClickListener(this);
        upload = (LinearLayout) findViewById(R.id.upload);
        upload.setOnClickListener(this);
        check_line = (LinearLayout) findViewById(R.id.check_line);
        check_line.setVisibility(View.INVISIBLE);
        mBtDevice = getIntent().getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mComponentName = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        initSettingViews();
        EventBus.getDefault().register(this);
        myProgressDialog = new MyProgressDialog(this);
        headSetReceiver = new HeadSetReceiver();

        // Lets headset button presses reach MediaButtonReceiver. HeadSetReceiver later registers
        // or unregisters this receiver as a headset is plugged in or removed.
        mAudioManager.registerMediaButtonEventReceiver(mComponentName);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headSetReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter(STATICACTION);
        registerReceiver(broadcastReceiver, intentFilter1);

        // Registers the activity with ApplicationEx so ApplicationEx.exit on a double back press
        // can close it.
        ApplicationEx.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the link flag on each resume, so a later successful upload opens History again.
        RecordActivity.this.isBlueToothLink = true;
        //初始化电池信息
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered on every resume and unregistered in onPause to keep the pair balanced.
        // ACTION_BATTERY_CHANGED is sticky, so the current level arrives immediately.
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(batteryReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
        mAudioManager = null;
        mComponentName = null;
        EventBus.getDefault().unregister(this);
        unregisterReceiver(headSetReceiver);
        unregisterReceiver(broadcastReceiver);
        if (begin) {
            mTimer.cancel();
            runnableHandler.removeCallbacks(waveRunnable);
            postMessage(3);
            sendToServer();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println("RecordActivity222222222=>" + System.currentTimeMillis());
        System.out.println("RecordActivity onKeyDown=> " + keyCode + "==>" + event + "=>" + event.getNumber());
        boolean restult = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (event.getScanCode() == 115 || event.getScanCode() == 114) {
                    restult = false;      //不处理
                } else {
                    addCount();    //升音量按键，加1
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getScanCode() == 115 || event.getScanCode() == 114) {
                    restult = false;      //不处理
                } else {
                    addCount();    //降音量按键，加1
                }
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
                System.out.println("RecordActivity onKeyDown=> addCount()" + current_count + "==>" + event);
                addCount();
                break;
            // When idle, two back presses within 2000 ms exit: a press at t shows the toast, and a
            // second at t+1500 exits, while one at t+2500 shows the toast again. During a session
            // the key is consumed and ignored.
            case KeyEvent.KEYCODE_BACK:
                if (!begin) {
                    if ((System.currentTimeMillis() - exitTime) > 2000) {
                        Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        exitTime = System.currentTimeMillis();
                    } else {
                        ApplicationEx.getInstance().exit();
                        ApplicationEx.getInstance().onLowMemory();
                    }
                }
                break;
            default:
                restult = super.onKeyDown(keyCode, event);
                break;
        }
        return restult;
    }

    /**
     * Per-second snapshots built on the timer tick; sendToServer stores them as the local
     * fetalheart and toco fields.
     */
    private StringBuffer local_heart = new StringBuffer();
    private StringBuffer local_toco = new StringBuffer();
    /**
     * When false (after the disconnect dialog is confirmed), a successful upload no longer opens
     * History.
     */
    private boolean isBlueToothLink;

    /**
     * EventBus calls this on the main thread. Every data event is appended to heart_strs and
     * toco_strs; only while a session runs is it also recorded for upload.
     */
    public void onEventMainThread(EventDispatch event) {
        if (event.getType() == EventDispatch.Type.RECEIVE_BLURTOOTHDATA) {
            heart_strs.add(event.getmBluetoothData().getHeart() + "");
            toco_strs.add(event.getmBluetoothData().getToco() + "");
            System.out.println("当前胎心仪电量：" + event.getmBluetoothData().getBattery());
            // Device battery at 1 or below gives a device warning, worded for both devices if the
            // phone is at 20% or lower. Otherwise a phone level under 20 gives a phone warning.
            // The flag is cleared after the first sample either way.
            if(low_battery_tip){
                if( event.getmBluetoothData().getBattery()<= 1){
                    String message =null;
                    if(phone_battery_level >20){
                        message = "胎心仪电量过低，请及时充电！";
                    }else{
                        message = "胎心仪和手机电量都过低，请及时充电！";
                    }
                    Dialog batteryDialog = new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    batteryDialog.show();
                }else if( phone_battery_level <20){
                    Dialog batteryDialog = new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("手机电量过低，请及时充电！")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    batteryDialog.show();
                }
                low_battery_tip = false;
            }

            // When idle the values are shown live but not recorded.
            if (!begin) {
                heart.setText(heart_strs.get(heart_strs.size() - 1));
                toco.setText(toco_strs.get(heart_strs.size() - 1));
            } else {
                // Every raw packet is recorded here, not once per second, with its elapsed ms in
                // service_time. For example, a packet 2.5 s after start appends "2500".
                real_heart.add(event.getmBluetoothData().getHeart() + "");
                if (service_heart.length() == 0) {
                    service_heart.append(event.getmBluetoothData().getHeart() + "");
                } else {
                    service_heart.append(",");
                    service_heart.append(event.getmBluetoothData().getHeart() + "");
                }

                real_toco.add(event.getmBluetoothData().getToco() + "");
                if (service_toco.length() == 0) {
                    service_toco.append(event.getmBluetoothData().getToco() + "");
                } else {
                    service_toco.append(",");
                    service_toco.append(event.getmBluetoothData().getToco() + "");
                }

                heart_time.add(System.currentTimeMillis() - starttime + "");
                if (service_time.length() == 0) {
                    service_time.append((System.currentTimeMillis() - starttime) + "");
                } else {
                    service_time.append(",");
                    service_time.append((System.currentTimeMillis() - starttime) + "");
                }

                // postMessage drops this if the last realtime post was under 1000 ms ago.
                postMessage(1, event.getmBluetoothData().getHeart(), event.getmBluetoothData().getToco());
            }
        }
        // After the user confirms, the activity returns result code 100 and finishes.
        if (event.getType() == EventDispatch.Type.BLUETOOTH_UNLINK) {

            Dialog unlinkDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("蓝牙已断开连接,请重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RecordActivity.this.isBlueToothLink = false;
                            RecordActivity.this.setResult(100);
                            RecordActivity.this.finish();
                        }
                    }).create();
            unlinkDialog.show();
        }
    }

    /**
     * Called from key presses. It does not check begin, so marks made while idle also collect
     * until the next start clears them. It never sets hasMove, so only the on-screen button flags
     * realtime movement.
     */
    public void addCount() {
        current_count++;
        move.setText(String.valueOf(current_count));
        time_str.add(String.valueOf(current_secord));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (!begin)
                    finish();
                break;
            case R.id.history:
                if (!begin) {
                    Intent intent = new Intent(RecordActivity.this, History.class);
                    startActivity(intent);
                }
                break;
            // The on-screen movement button counts a mark and flags hasMove for the next realtime
            // post.
            case R.id.record_move:
                if (begin) {
                    current_count++;
                    time_str.add(String.valueOf(current_secord));
                    move.setText(String.valueOf(current_count));
                    postMessage(2);
                }
                break;
            case R.id.start:
                if (!begin) {

                    // With no sample yet, the timer tick and waveRunnable would read the last
                    // element of an empty list. So this case is treated as a disconnect: it posts
                    // BLUETOOTH_UNLINK, opens MainActivity2 and finishes.
                    if (heart_strs.size() == 0) {
                        Toast.makeText(RecordActivity.this, "蓝牙连接已断开，请重新连接", Toast.LENGTH_SHORT).show();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.BLUETOOTH_UNLINK));
                        Intent intent = new Intent(RecordActivity.this, MainActivity2.class);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    // Fresh per-session containers. The previous session's buffers are replaced,
                    // not cleared, so a sendToServer still reading the old ones is not affected by
                    // the new session.
                    current_count = 0;
                    time_str.clear();
                    real_heart_local = new ArrayList<>();
                    local_heart = new StringBuffer();
                    real_toco_local = new ArrayList<>();
                    local_toco = new StringBuffer();
                    heart_time = new ArrayList<>();

                    service_heart = new StringBuffer();
                    real_heart = new ArrayList<>();
                    service_toco = new StringBuffer();
                    real_toco = new ArrayList<>();
                    service_time = new StringBuffer();

                    begin = true;
                    starttime = System.currentTimeMillis();
                    current_secord = 0;
                    mTimer = new Timer(true);
                    mTimerTask = new MyTimerTask();
                    // The first tick runs immediately, so current_secord becomes 1 at about 0 s
                    // and then rises once per second.
                    mTimer.schedule(mTimerTask, 0, 1000);
                    check_line.setVisibility(View.VISIBLE);
                    start_lable.setText("完成监测");

                    back.setAlpha(0.5F);
                    history.setAlpha(0.5F);
                    settting.setAlpha(0.5F);

                    // Starts the self-repeating chart loop on the main thread.
                    runnableHandler.post(waveRunnable);

                    // Tells the server a session started.
                    postMessage(0);
                    break;
                } else {
                    // Under 1200 s (20 minutes) the user must confirm before stopping. Auto-stop
                    // from the tick calls stopRecord directly without asking.
                    if (current_secord < 1200) {
                        Dialog stopDialog = new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("监护时长不足20分钟，确定要结束吗？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        stopRecord();
                                    }
                                }).setNegativeButton("取消", null).create();
                        stopDialog.show();
                        break;
                    }
                    stopRecord();
                }
                break;
            case R.id.upload:
                sendToServer();
                break;
            case R.id.settting:
                if (!begin) {

                    Intent intentSetting = new Intent(RecordActivity.this, MainSettingActivity.class);
                    startActivity(intentSetting);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Saves and uploads on a worker thread while the main thread clears the charts, resets the
     * counters and scroll, cancels the timer and tells the server the session ended. time_str is
     * kept until the next start, so the upload still sees the marks.
     */
    private void stopRecord() {
        myProgressDialog.initDialog();
        myProgressDialog.setText("数据正在上传");

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendToServer();
            }
        }).start();

        // Removing the pending redraw first stops waveRunnable from adding points to the data
        // cleared just below.
        runnableHandler.removeCallbacks(waveRunnable);
        heartData.clearData();
        tocoData.clearData();
        moveData.clearData();
        current_count = 0;
        move.setText(String.valueOf(current_count));
        // Reset to 0, not to one step as in initView, so the next session scrolls one redraw
        // later.
        len = 0;
        len1 = 0;
        horizontal.smoothScrollTo(0, 0);
        horizontal2.smoothScrollTo(0, 0);


        begin = false;
        if (mTimer != null)
            mTimer.cancel();
        if (mTimerTask != null)
            mTimerTask.cancel();

        // Notifies the server that the session ended.
        postMessage(3);

        start_lable.setText("开始监测");
        begin = false;
        back.setAlpha(1F);
        history.setAlpha(1F);
        settting.setAlpha(1F);
        check_line.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks only after the settings were sent and only until the first alarm. A value outside
     * [alarm_down, alarm_up] plays the bee sound and asks whether to silence it. With limits 110
     * and 160, 105 or 165 triggers the alarm, while 110 does not.
     */
    private void check_heart(int data) {
        if (isSet) {
            if (isFirst) {
                if (data < Integer.parseInt(alarm_down.getText().toString().trim()) || data > Integer.parseInt(alarm_up.getText().toString().trim())) {
                    final MediaPlayer mediaPlayer = MediaPlayer.create(this,
                            R.raw.bee);
                    mediaPlayer.start();
                    isFirst = false;
                    mediaPlayer
                            .setOnCompletionListener(new OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer arg0) {
                                    // When playback ends, the player is released and the dialog is
                                    // dismissed. Confirming earlier stops and releases the player
                                    // instead.
                                    isFirst = false;
                                    arg0.release();
                                    if (alertDialog != null)
                                        alertDialog.cancel();
                                }
                            });
                    alertDialog = new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("是否关闭报警声音?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if (mediaPlayer != null) {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                    }
                                }
                            }).setNegativeButton("取消", null).create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Chart data buffers. moveData is rebuilt from time_str on every redraw, while heartData and
     * tocoData grow by one point per redraw.
     */
    private WaveData heartData = new WaveData();
    private WaveData tocoData = new WaveData();
    private WaveData moveData = new WaveData();
    private Handler runnableHandler = new Handler();
    /**
     * Once per second, appends the newest heart and toco samples to the charts, redraws the
     * movement marks, and hands the data to the wave views. The heart view uses the values 200 and
     * 60, and the toco view uses 100 and 0.
     */
    private Runnable waveRunnable = new Runnable() {
        @Override
        public void run() {
            heartData.addData(Integer.parseInt(heart_strs.get(heart_strs.size() - 1)));
            tocoData.addData(Integer.parseInt(toco_strs.get(toco_strs.size() - 1)));
            moveData.clearData();

            if (time_str.size() > 0) {
                for (int i = 0; i < time_str.size(); i++) {
                    moveData.addData(Integer.parseInt(time_str.get(i)));
                }
            }

            // The wave view is detached if attached, and attached again before receiving new data.
            if (line.getChildCount()
                    != 0) {
                line.removeView(playView);
            }

            line.addView(playView);
            playView.setData(
                    heartData, moveData, 200, 60, new PlayWaveView.CallBack() {

                        @Override
                        public void success() {
                        }
                    });

            if (line2.getChildCount()

                    != 0) {
                line2.removeView(tocoWaveView
                );
            }

            line2.addView(tocoWaveView
            );
            tocoWaveView.setData(
                    tocoData, 100, 0, new TOCOWaveView.CallBack() {

                        @Override
                        public void success() {
                        }
                    });

            // 曲线画满80格后开始跟随滚动
            if (len >= Math.round(playView.getData_len()) * 80) {
                horizontal.smoothScrollTo(len1, 0);
                horizontal2.smoothScrollTo(len1, 0);
                len1 += Math.round(playView.getData_len());
            }
            len += Math.round(playView.getData_len());

            // Reschedules itself; only removeCallbacks in stopRecord or onDestroy ends the loop.
            runnableHandler.postDelayed(waveRunnable, 1000);
        }
    };
    /**
     * Every raw packet of the session. They are uploaded as fetalHeart, fetalUterinecontraction
     * and timeArr, and stored as the service fields of TableData.
     */
    private StringBuffer service_heart = new StringBuffer();
    private StringBuffer service_toco = new StringBuffer();
    private StringBuffer service_time = new StringBuffer();

    /**
     * Runs on the Timer's background thread, so it only raises the counter and leaves all view
     * work to the handler on the main thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            System.out.println("RecordActivity =>  显示蓝牙数据");
            current_secord++;
            Message message = Message.obtain();
            message.what = MSG_SECORD;
            handler.sendMessage(message);
        }
    }

    /**
     * Zero-pads to mm:ss without capping minutes: 3725 s gives "62:05".
     */
    private String timeFormat(int second) {
        String time = "";
        int min = second / 60;
        int sec = second % 60;
        if (min < 10) {
            time += "0" + min + ":";
        } else {
            time += min + ":";
        }
        if (sec < 10) {
            time += "0" + sec;
        } else {
            time += sec;
        }
        return time;
    }

    /**
     * Snapshots the session buffers, stores a TableData row, and then uploads it if a network is
     * present. It is called from a worker thread by stopRecord, and from the main thread by
     * onDestroy and the upload button.
     */
    private void sendToServer() {
        System.out.println("sendToServer 1==>" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
        final String heart = local_heart.toString();
        final String toco = local_toco.toString();
        // Joins the marks with commas: [12, 40] gives "12,40", and an empty list gives "".
        String move = "";
        for (int i = 0; i < time_str.size(); i++) {
            move += time_str.get(i);
            if (i != time_str.size() - 1) {
                move += ",";
            }
        }
        final String serviceheart = service_heart.toString();
        final String servicetoco = service_toco.toString();
        final String servicetime = service_time.toString();
        MD5Util.MD5(URLUtils.userid + starttime + "UPLOAD_SALT_PLACEHOLDER");
        TableData tableData = new TableData();
        tableData.setStart_time(starttime);
        tableData.setEnd_time(System.currentTimeMillis());
        // Pregnancy day is 280 minus the days from today to the stored STRING_PREGDAY date. A date
        // 30 days ahead gives 250, and one 5 days past gives 285.
        tableData.setDay(280 - Days.daysBetween(DateTime.now(), DateTime.parse(Utils.getSharedString(this, Utils.STRING_PREGDAY))).getDays());
        // Both stay -1 until a successful upload sets the server id and read state 0 on the row
        // found by starttime.
        tableData.setHasRead(-1);
        tableData.setFetalheart(heart);
        tableData.setMove(move);
        tableData.setToco(toco);
        tableData.setServiceheart(serviceheart);
        tableData.setServicetoco(servicetoco);
        tableData.setServicemove(move);
        tableData.setServicetime(servicetime);
        tableData.setToken(Utils.getSharedString(this, Utils.STRING_SN));
        tableData.setServerid(-1);

        System.out.println("sendToServer 2==>" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
        // The row is written before the network check, so the session is kept locally even when
        // the upload fails.
        TableDataUtil.addTabelData(this, tableData);
        System.out.println("sendToServer 3==>" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
        if (!Utils.isNetworkConnected(this)) {
            handler.sendEmptyMessage(2);
        } else {
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("device_id", Utils.getSharedString(this, Utils.STRING_SN));
            maps.put("udid", Utils.getIMEI(this));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            maps.put("start_time", format.format(starttime));
            maps.put("fetalHeart", serviceheart);
            maps.put("fetalUterinecontraction", servicetoco);
            maps.put("fetalMove", move);
            maps.put("patient_id", Utils.getSharedString(this, Utils.STRING_PATIENT_ID));
            maps.put("timeArr", servicetime);
            System.out.println("sendToServer 4==>" + new SimpleDateFormat("HH:mm:ss").format(new Date()));
            // The callback runs off the main thread, so UI changes go through the handler. Only
            // status 200 counts as success, with "msg" taken as the server id. Any other status,
            // an IO error or a JSON error goes to message 2.
            OkHttpHelper.getInstance().post("https://fhr.example/index.php/v2/Fetal/uploadOutFetal", maps, new Delegate() {

                @Override
                public void onFailure(Request arg0, IOException arg1) {
                    System.out.println("Record onFailure => " + arg1.toString());
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onSuccess(Response arg0) {
                    try {
                        String str = arg0.body().string();
                        System.out.println("Record onSuccess => " + str);
                        JSONObject jsonObject = new JSONObject(str);
                        if (jsonObject.getInt("status") == 200) {
                            myProgressDialog.closeDialog();
                            handler.sendEmptyMessage(0);
                            int serviceid = jsonObject.getInt("msg");
                            TableDataUtil.modifyService(RecordActivity.this, starttime, serviceid);
                            TableDataUtil.modifyReadState(RecordActivity.this, starttime, 0);
                            if (RecordActivity.this.isBlueToothLink) {
                                Intent intent3 = new Intent(RecordActivity.this, History.class);
                                startActivity(intent3);
                            }

                        } else {
                            myProgressDialog.closeDialog();
                            handler.sendEmptyMessage(2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(2);
                    }
                }
            });
        }
    }

    /**
     * Asks the server for record status. On code 200, "msg" is read as comma-separated server ids,
     * and each matching local row gets result 1. Failures are ignored.
     */
    private void requestResult() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                long starttime = System.currentTimeMillis();
                MD5Util.MD5(URLUtils.userid + String.valueOf(starttime) + "RESULT_SALT_PLACEHOLDER");
                String url = "https://fhr.example/index.php/v2/Fetal/getRecordStatus";
                OkHttpHelper.getInstance().get(url, new Delegate() {

                    @Override
                    public void onFailure(Request arg0, IOException arg1) {
                    }

                    @Override
                    public void onSuccess(Response arg0) {
                        try {
                            String str = arg0.body().string();
                            JSONObject jsonObject = new JSONObject(str);
                            if (jsonObject.getInt("code") == 200) {
                                String[] service_id = jsonObject.getString("msg").split(",");
                                for (int i = 0; i < service_id.length; i++) {
                                    TableDataUtil.modifyResult(RecordActivity.this, Integer.parseInt(service_id[i]), 1);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Builds the heart and toco wave views with their ValueView axes. Both scroll views consume
     * every touch, so only waveRunnable and stopRecord scroll them.
     */
    private void initView() {
        line = (LinearLayout) findViewById(R.id.line);

        relativeLayout = (RelativeLayout) findViewById(R.id.rela);

        horizontal = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);

        if (line.getChildCount() != 0) {
            line.removeView(playView);
        }
        playView = new PlayWaveView(this);
        // Both counters start at one data step, which sets when the first session begins
        // scrolling.
        len = Math.round(playView.getData_len());
        len1 = Math.round(playView.getData_len());
        line.addView(playView);
        playView.setData(heartData, moveData, 200, 60, new PlayWaveView.CallBack() {

            @Override
            public void success() {
            }
        });

        lineView = new ValueView(this, 10, 40, 16, 200);
        relativeLayout.addView(lineView);
        lineView.
                invalidate
                        ();

        line2 = (LinearLayout)findViewById(R.id.line2);
        relativeLayout2 = (RelativeLayout)

                findViewById(R.id.rela2);
        lineView2 = new ValueView(this, 20, 20, 10, 100);
        relativeLayout2.addView(lineView2);
        lineView2.invalidate();
        if (line2.getChildCount() != 0) {
            line2.removeView(tocoWaveView);
        }

        tocoWaveView = new TOCOWaveView(this);
        line2.addView(tocoWaveView);
        tocoWaveView.setData(tocoData, 100, 0, new TOCOWaveView.CallBack() {

            @Override
            public void success() {
            }
        });

        horizontal.

                setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        return true;
                    }
                });

        horizontal2 = (HorizontalScrollView)

                findViewById(R.id.horizontalScrollView2);

        horizontal2.

                setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
    }

    /**
     * A "state" of 1 means plugged in and registers the media button receiver; any other value
     * unregisters it.
     */
    class HeadSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.getIntExtra("state", 0) == 1) {
                    System.out.println("耳机检测：on" + intent.getExtras());
                    RecordActivity.this.mAudioManager.registerMediaButtonEventReceiver(RecordActivity.this.mComponentName);

                } else {
                    System.out.println("耳机检测：off");
                    RecordActivity.this.mAudioManager.unregisterMediaButtonEventReceiver(RecordActivity.this.mComponentName);
                }
            }
        }
    }

    /**
     * Computes the phone battery percentage with integer division: level 45 of scale 50 gives 90.
     * The default scale of 100 avoids dividing by zero when the extra is missing.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 获取当前电量
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // 参数正好电量除以总电量两个值，以获取实际的电量百分比
                int battery = level * 100 / scale;
                RecordActivity.this.phone_battery_level = battery;
                System.out.println("手机电池电量为" + battery + "%");
            }
        }
    }

    /**
     * params[0] selects the action: 0 start, 1 realtime sample (needs params[1] heart and
     * params[2] toco), 2 only sets hasMove, 3 end.
     */
    private void postMessage(int... params) {
        String url = "";
        Map<String, String> maps = new HashMap<String, String>();
        switch (params[0]) {
            case 0:
                url = "https://fhr.example/index.php/v2/Fetal/start";
                maps.put("device_id", Utils.getSharedString(this, Utils.STRING_SN));
                break;
            case 1:
                // Throttles realtime posts. Packets at 0, 400 and 1100 ms are sent at 0 and 1100
                // ms only. The first packet always passes because lastSendTimeMillis starts at 0.
                if (System.currentTimeMillis() - lastSendTimeMillis < 1000) {
                    return;
                }
                lastSendTimeMillis = System.currentTimeMillis();
                url = "https://fhr.example/index.php/v2/Fetal/uploadFetal_realtime";
                maps.put("device_id", Utils.getSharedString(this, Utils.STRING_SN));
                maps.put("id", System.currentTimeMillis() + "");
                maps.put("fetalHeart", params[1] + "");
                maps.put("fetalUterinecontraction", params[2] + "");
                // The movement flag is sent once and then cleared, so each button press marks only
                // the next realtime post.
                maps.put("fetalMove", hasMove ? "1" : "0");
                hasMove = false;
                break;
            case 2:
                hasMove = true;
                return;
            case 3:
                url = "https://fhr.example/index.php/v2/Fetal/end";
                maps.put("device_id", Utils.getSharedString(this, Utils.STRING_SN));
                break;
        }

        // The reply is only logged; network failures are ignored, and the local session is
        // unaffected.
        OkHttpHelper.getInstance().post(url, maps, new Delegate() {

            @Override
            public void onFailure(Request arg0, IOException arg1) {
            }

            @Override
            public void onSuccess(Response arg0) {
                try {
                    String str = arg0.body().string();
                    JSONObject jsonObject = new JSONObject(str);
                    if (200 == jsonObject.optInt("status")) {
                        System.out.println("postMessage 成功");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set by the record_move button through postMessage(2), and cleared after the next realtime
     * post.
     */
    private boolean hasMove = false;
    private long lastSendTimeMillis = 0;
}
