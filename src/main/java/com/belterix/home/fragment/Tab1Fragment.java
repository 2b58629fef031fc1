/*
 * Runs a fetal-monitor screen. It scans for a Bluetooth device, binds a service to talk to it, and
 * records heart-rate and contraction readings into a session that is saved locally and then
 * uploaded. Readings arrive as EventBus events on the main thread and are appended to heart_strs
 * and toco_strs. While a session runs, waveRunnable ticks once a second: it feeds the newest
 * reading to the charts, counts the second and messages handler, which keeps a one-per-second
 * sample. start_button resets the per-session buffers before setting begin, and stopRecord hands
 * them to sendToServer on a worker thread, which reports back through handler codes 0, 1 and 2.
 */
package com.belterix.home.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.activity.History;
import com.belterix.home.activity.HistoryDetail;
import com.belterix.home.activity.NewAlarmDialog;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.event.EventDispatch;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for every tappable view and dispatches on the view id in
 * onClick.
 */
public class Tab1Fragment extends Fragment implements View.OnClickListener{

    private TextView toco;
    private TextView heart;
    private TextView move;
    private TextView time;
    private TextView start_lable;
    private LinearLayout start;
    private LinearLayout upload;
    private TextView record_move;


    /**
     * Shown while no device is linked; linkSuccess hides it and shows scrollView with the charts,
     * and the failure and unlink paths switch back.
     */
    private RelativeLayout unlink;
    private LinearLayout linked;
    private ScrollView scrollView;
    /**
     * Background is cycled through four frames by runnable while a search is running.
     */
    private ImageView imageView;
    private TextView textView;
    private TextView textView2;
    /**
     * True from the moment a search starts until linkSuccess, an empty discovery or a failure or
     * unlink clears it; while true, clickArea taps start no second discovery.
     */
    private boolean isStart=false;
    /**
     * Frame index for the search animation, kept in 0..3 by runnable.
     */
    private int currentImage = 0;
    /**
     * Millisecond offsets from starttime, one per raw reading in a session; it is only created in
     * start_button, so it is null until the first session starts.
     */
    private List<String> heart_time;

    //绘图部分start
    private LinearLayout line;
    /**
     * Axis views drawn beside the two charts; they are built once in initView.
     */
    private ValueView lineView;
    private LinearLayout line2;
    private ValueView lineView2;
    private RelativeLayout mHeartLayout;
    private RelativeLayout mStartLayout;
    private RelativeLayout mStopLayout;
    private RelativeLayout mMoveLayout;
    private RelativeLayout mTocoLayout;
    /**
     * Both chart scrollers swallow touches (see initView), so only waveRunnable and stopRecord
     * move them.
     */
    private HorizontalScrollView horizontal;
    private HorizontalScrollView horizontal2;

    /**
     * Draws the heart wave from heartData plus the movement marks from moveData.
     */
    private PlayWaveView playView;

    private ImageView mStartImageView;
    private ImageView mStopImageView;
    private ImageView mMoveImageView;
    private TextView mHeartNumberTextView;
    private TextView mTocoNumberTextView;

    /**
     * Draws the contraction wave from tocoData.
     */
    private TOCOWaveView tocoWaveView;
    //绘图部分end

    private LinearLayout check_line;
    private LinearLayout record_line;


    /**
     * Created per session in start_button and cancelled by stopRecord or an unlink event.
     */
    private Timer mTimer;
    private MyTimerTask mTimerTask;

    /**
     * Used by waveRunnable to read the screen width when deciding to auto-scroll.
     */
    private WindowManager wm;
    /**
     * len sums the width the heart wave has grown by since the session began; len1 is the x
     * position the scrollers are sent to once len passes the visible width.
     */
    private int len;
    private int len1;
    /**
     * Registered in every onResume and unregistered in every onPause, so one instance is live only
     * while the fragment is resumed.
     */
    private BatteryReceiver batteryReceiver;
    private MediaPlayer mediaPlayer;

    /**
     * Both fields belong to the search animation; runnable reposts itself every 500 ms until
     * something calls removeCallbacks on mHandler.
     */
    private Handler mHandler = new Handler();
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            currentImage++;
            // The counter wraps after frame 3, so the four frames loop every 2 seconds: 0,1,2,3,0
            // and so on.
            if (currentImage >3) {
                currentImage = 0;
            }
            switch (currentImage) {
                case 0:
                    imageView.setBackgroundResource(R.drawable.state1);
                    break;

                case 1:
                    imageView.setBackgroundResource(R.drawable.state2);
                    break;
                case 2:
                    imageView.setBackgroundResource(R.drawable.state3);
                    break;
                case 3:
                    imageView.setBackgroundResource(R.drawable.state4);
                    break;
                default:
                    break;
            }

            // This self-repost keeps the animation going; it is stopped in linkSuccess, when
            // discovery ends with no match, on link failure and in onDestroy.
            mHandler.postDelayed(runnable, 500L);
        }

    };
    private NewAlarmDialog mAlarmDialog;
    /**
     * Set by _foundReceiver before bindFhrService is called, because onServiceConnected hands this
     * device to the service.
     */
    BluetoothDevice mBtDevice;


    /**
     * Shown by stopRecord while the upload runs and closed by the upload result or by handler code
     * 2.
     */
    private MyProgressDialog myProgressDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view lookup below depends on this layout; findViewById would return null for ids
        // it does not contain.
        View vg=inflater.inflate(R.layout.search_link, container, false);
        mHeartNumberTextView = (TextView) vg.findViewById(R.id.heart_num);
        mTocoNumberTextView = (TextView) vg.findViewById(R.id.toco_num);
        mStartLayout = (RelativeLayout) vg.findViewById(R.id.start_layout);
        mStopLayout = (RelativeLayout) vg.findViewById(R.id.stop_layout);
        mMoveLayout = (RelativeLayout) vg.findViewById(R.id.move_layout);
        mStartImageView = (ImageView) vg.findViewById(R.id.start_button);
        mStartImageView.setOnClickListener(this);
        mStopImageView = (ImageView) vg.findViewById(R.id.stop_button);
        mStopImageView.setOnClickListener(this);
        mMoveImageView = (ImageView) vg.findViewById(R.id.move_button);
        mMoveImageView.setOnClickListener(this);
        unlink= (RelativeLayout) vg.findViewById(R.id.unlink);
        linked= (LinearLayout) vg.findViewById(R.id.linked);
        scrollView= (ScrollView) vg.findViewById(R.id.scrollview);
        imageView= (ImageView) vg.findViewById(R.id.imageView);
        textView= (TextView) vg.findViewById(R.id.textView);
        textView2= (TextView) vg.findViewById(R.id.textView2);
        RelativeLayout clickArea= (RelativeLayout) vg.findViewById(R.id.clickArea);
        clickArea.setOnClickListener(this);
        // initView builds the chart views, which read heartData, tocoData and moveData; those
        // field initializers have already run by this point.
        initView(vg);
        heart= (TextView) vg.findViewById(R.id.fetalheart);//显示当前的胎心
        toco= (TextView) vg.findViewById(R.id.toco);//显示宫缩
        move= (TextView) vg.findViewById(R.id.move);//次数
        time= (TextView) vg.findViewById(R.id.time);//时间
        start_lable= (TextView) vg.findViewById(R.id.start_lable);//开始或者结束
        record_move= (TextView) vg.findViewById(R.id.record_move);//胎动
        record_move.setOnClickListener(this);
        start= (LinearLayout) vg.findViewById(R.id.start);//开始
        start.setOnClickListener(this);
        upload= (LinearLayout) vg.findViewById(R.id.upload);//上传数据
        upload.setOnClickListener(this);

        check_line= (LinearLayout) vg.findViewById(R.id.check_line);
        record_line= (LinearLayout) vg.findViewById(R.id.record_line);
        //注册eventbus
        EventBus.getDefault().register(this);
        myProgressDialog = new MyProgressDialog(getActivity());
        // Receivers for device-found and discovery-finished are registered once per view creation
        // and taken down by whichever of them fires first with a result.
        regesiterBroadcastReceiver();
        return vg;
    }


    //eventbus事件
    public void onEventMainThread(EventDispatch event) {
        // On a failed link, the screen goes back to the tap-to-connect state, the device latch is
        // cleared so the next scan can match again, and the service is unbound so the next attempt
        // binds fresh.
        if (event.getType() == EventDispatch.Type.BLUETOOTH_LINK_FAILED){
            isStart=false;
            System.out.println("isStart ---BLUETOOTH_LINK_FAILED");
            findDevice = false;
            imageView.setBackgroundResource(R.drawable.state1);
            mHandler.removeCallbacks(runnable);
            textView.setVisibility(View.VISIBLE);
            textView.setText("点击屏幕");
            textView2.setVisibility(View.VISIBLE);
            textView2.setText("连接胎心监护设备");
            // Nulling the thread reference makes the next tap create a new SearchThread, because a
            // Thread object can only be started once.
            if(_searchStart != null){
                _searchStart=null;
            }
            unbindFhrDervice();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unlink.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                }
            });
            Toast.makeText(getActivity(), "连接失败,请重新启动胎心仪后点击屏幕重试", Toast.LENGTH_SHORT).show();
        }
        // Every reading is appended here whether or not a session is running; all other code reads
        // only the last element as the current value.
        if (event.getType()==EventDispatch.Type.RECEIVE_BLURTOOTHDATA){
            heart_strs.add(""+event.getmBluetoothData().getHeart());
            toco_strs.add(""+event.getmBluetoothData().getToco());
            System.out.println( "当前胎心仪电量："+ event.getmBluetoothData().getBattery());
            // The battery check is one-shot: low_battery_tip starts true and is set false after
            // the first reading, so at most one prompt appears per fragment instance. For example,
            // device level 1 with phone 50 gives the device-only message, device 1 with phone 15
            // gives the combined message, device 3 with phone 15 gives the phone-only message, and
            // device 3 with phone 20 shows nothing because the check is strictly below 20.
            if (low_battery_tip){
                if (event.getmBluetoothData().getBattery()<=1){
                    String message ;
                    if (phone_battery_level>20){
                        message = "胎心仪电量过低，请及时充电！";
                    }else {
                        message="胎心仪和手机电量都过低，请及时充电！";
                    }
                    Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage(message)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface,
                                                    int i) {

                                }
                            }).create();
                    dialog.show();
                }else {
                    if (phone_battery_level<20){
                        Dialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle("提示")
                                .setMessage("手机电量过低，请及时充电！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface,
                                                        int i) {

                                    }
                                }).create();
                        dialog.show();
                    }
                }
                low_battery_tip=false;
            }

            // Outside a session the numbers are refreshed on every reading; during a session,
            // handler refreshes them once per second instead.
            if (!begin) {

                heart.setText(heart_strs.get(heart_strs.size() - 1));
                // A reading of "0" is displayed as dashes on the large number views, while the
                // small text views show the raw value.
                mHeartNumberTextView.setText(heart_strs.get(heart_strs.size() - 1).equals("0")?"---":heart_strs.get(heart_strs.size() - 1));
                toco.setText(toco_strs.get(heart_strs.size() - 1));
                mTocoNumberTextView.setText(toco_strs.get(heart_strs.size() - 1).equals("0")?"---":toco_strs.get(heart_strs.size() - 1));

            } else {
                //将实时数据保存起来
                real_heart.add("" + event.getmBluetoothData().getHeart());
                // A comma goes only between entries, so the first reading gives "72" and the
                // second gives "72,75"; the same pattern builds service_toco and service_time.
                if (service_heart.length() == 0) {
                    service_heart.append("" + event.getmBluetoothData().getHeart());
                } else {
                    service_heart.append(",");
                    service_heart.append("" + event.getmBluetoothData().getHeart());
                }
                real_toco.add("" + event.getmBluetoothData().getToco());
                if (service_toco.length() == 0) {
                    service_toco.append("" + event.getmBluetoothData().getToco());
                } else {
                    service_toco.append(",");
                    service_toco.append("" + event.getmBluetoothData().getToco());
                }

                // The offset is measured from starttime, so service_time lines up one-for-one with
                // service_heart; readings at 250 ms and 750 ms into the session give "250,750".
                heart_time.add(String.valueOf(System.currentTimeMillis() - starttime));
                if (service_time.length() == 0) {
                    service_time.append(String.valueOf(System.currentTimeMillis() - starttime));
                } else {
                    service_time.append(",");
                    service_time.append(String.valueOf(System.currentTimeMillis() - starttime));
                }

            }
        }
        // On unlink, the chart tick and the session timer stop at once, but the session is only
        // ended and uploaded when the user confirms the dialog.
        if (event.getType()==EventDispatch.Type.BLUETOOTH_UNLINK){
            runnableHandler.removeCallbacks(waveRunnable);
            if(mTimer !=null){
                mTimer.cancel();
            }
            if(mTimerTask!=null){
                mTimerTask.cancel();
            }
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage("蓝牙已断开连接,请重新连接")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            isBlueToothLink = false;
                            // stopRecord runs only if a session is active, so a disconnect while
                            // idle just resets the connection state.
                            if (begin) {
                                stopRecord(false);
                            }
                            isStart=false;
                            findDevice = false;
                            if(_searchStart != null){
                                _searchStart=null;
                            }
                            unbindFhrDervice();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    unlink.setVisibility(View.VISIBLE);
                                    scrollView.setVisibility(View.GONE);
                                    imageView.setBackgroundResource(R.drawable.state1);
                                    // OPENTAB is the counterpart of the CLOSETAB event posted when
                                    // a session starts.
                                    EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.OPENTAB));
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("点击屏幕");
                                    textView2.setVisibility(View.VISIBLE);
                                    textView2.setText("连接胎心监护设备");
                                }
                            });
                        }
                    }).create();
            dialog.show();
        }
    }



    /**
     * Each resume resets the animation frame and the prompt text to match isStart.
     */
    @Override
    public void onResume(){
        super.onResume();
        imageView.setBackgroundResource(R.drawable.state1);
        // With hasRegister false, unregisterBroadcastReceiver does nothing until
        // regesiterBroadcastReceiver runs again, and that only happens in onCreateView.
        hasRegister=false;
        if(isStart){
            textView.setText("连接中");
            textView2.setVisibility(View.INVISIBLE);
        }else{
            textView.setVisibility(View.VISIBLE);
            textView.setText("点击屏幕");
            textView2.setVisibility(View.VISIBLE);
            textView2.setText("连接胎心监护设备");
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current phone
        // level to BatteryReceiver right away.
        IntentFilter filter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        getActivity().registerReceiver(batteryReceiver, filter);

    }

    @Override
    public void onClick(View view) {


        switch (view.getId()){

            // A tap on the idle screen starts a search if Bluetooth is on. Otherwise it asks the
            // system to enable Bluetooth, and onActivityResult starts the same search if the user
            // agrees.
            case R.id.clickArea:
                System.out.println("isStart ---"+isStart);
                if(!isStart){
                    if(mBluetoothAdapter.isEnabled()){
                        isStart=true;
                        searchStart();
                        // The thread object is reused if one exists; the failure and
                        // empty-discovery paths null it so a fresh one is created.
                        if(_searchStart == null){
                            _searchStart=new SearchThread();
                        }
                        _searchStart.start();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(getActivity(), "正在搜索设备", Toast.LENGTH_SHORT).show();
                    }else{
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 0);
                    }
                }
                break;
            // A session needs at least one reading already received. If there is none, the tap is
            // treated as a disconnect by posting BLUETOOTH_UNLINK, which shows the reconnect
            // dialog through onEventMainThread.
            case R.id.start_button:

                if(!begin){
                    if (heart_strs.size() == 0) {
                        Toast.makeText(getActivity(), "蓝牙连接已断开，请重新连接", Toast.LENGTH_SHORT).show();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.BLUETOOTH_UNLINK));
                        return;
                    }

                    // All per-session buffers are replaced before begin becomes true, because as
                    // soon as begin is true onEventMainThread starts appending to them. Swapping
                    // the order could hit null buffers or mix in the previous session.
                    current_count = 0;
                    time_str.clear();//一轮一次
                    real_heart_local = new ArrayList<String>();//一轮一次
                    local_heart = new StringBuffer();//一轮一次
                    real_toco_local = new ArrayList<String>();//一轮一次
                    local_toco = new StringBuffer();//一轮一次
                    heart_time = new ArrayList<String>();
                    service_heart = new StringBuffer();//一轮一次
                    real_heart = new ArrayList<String>();//一轮一次
                    service_toco = new StringBuffer();
                    real_toco = new ArrayList<String>();
                    service_time = new StringBuffer();
                    begin = true;
                    // starttime keys the whole session: it is the zero point of service_time, the
                    // TableData start time, and the lookup key for modifyService and
                    // modifyReadState after upload.
                    starttime = System.currentTimeMillis();
                    current_secord = 0;

                    // A daemon Timer does not keep the process alive; it is cancelled in
                    // stopRecord and on unlink.
                    mTimer = new Timer(true);//以守护线程的方式启动
                    mTimerTask = new MyTimerTask();
                    mTimer.schedule(mTimerTask, 0, 1000);
                    EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.CLOSETAB));
                    start_lable.setText("完成监测");
                    // Starts the one-second chart tick right away; waveRunnable then reposts
                    // itself every 1000 ms until removed.
                    runnableHandler.post(waveRunnable);

                    mBluetoothService.send2ServerBySetting(1,2,10,1,2,1);

                    //更改UI
                    mStartLayout.setVisibility(View.GONE);
                    mStopLayout.setVisibility(View.VISIBLE);
                    mMoveLayout.setVisibility(View.VISIBLE);

                    //添加动画
                    AnimationSet mStopImageAnimationSet = new AnimationSet(true);
                    // Over 500 ms, the stop button slides in from half its own width to the right
                    // and the move button from half its width to the left; fillAfter holds the end
                    // position until the listeners clear it.
                    TranslateAnimation mStopImageAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    mStopImageAnimationSet.setDuration(500);
                    mStopImageAnimationSet.setFillAfter(true);
                    mStopImageAnimationSet.addAnimation(mStopImageAnimation);
                    mStopImageAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Clearing the finished animation drops the held transform, so the
                            // later GONE in stopRecord acts on the plain view.
                            mStopLayout.clearAnimation();
                            mStopLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mStopLayout.startAnimation(mStopImageAnimationSet);

                    AnimationSet mMoveImageAnimationSet = new AnimationSet(true);
                    TranslateAnimation mMoveImageAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    mMoveImageAnimationSet.setDuration(500);
                    mMoveImageAnimationSet.setFillAfter(true);
                    mMoveImageAnimationSet.addAnimation(mMoveImageAnimation);
                    mMoveImageAnimationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mMoveLayout.clearAnimation();
                            mMoveLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mMoveLayout.startAnimation(mMoveImageAnimationSet);
                }
                break;
            case R.id.stop_button:
                // current_secord counts waveRunnable ticks, so 120*10 = 1200 s is 20 minutes.
                // Below that, the user must confirm before the session ends, and cancelling leaves
                // it running.
                if (current_secord < 120*10) {
                    Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("提示")
                            .setMessage("监护时长不足20分钟，确定要结束吗？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialogInterface,
                                                int i) {
                                            stopRecord(false);

                                        }
                                    }).setNegativeButton("取消", null).create();
                    dialog.show();

                } else {
                    stopRecord(false);
                }
                break;
            case R.id.move_button:
                if (begin) {
                    // Movement taps are debounced by 60 s against the last accepted mark, in
                    // session seconds. With the last mark at 300, a tap at 340 is rejected (40 <
                    // 60) and a tap at 360 is accepted, appending "360".
                    if ((time_str.size() >= 1)) {
                        if ((current_secord - Integer.parseInt(time_str.get(time_str.size()-1))) < 60) {

                            Toast.makeText(getActivity(), "1分钟内只保留1次有效胎动", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    current_count = current_count + 1;
                    move.setText(String.valueOf(current_count));
                    // time_str is what waveRunnable draws as marks and what sendToServer uploads
                    // as the movement list.
                    time_str.add(String.valueOf(current_secord));
                    showToast("胎动  +1");
                }
                break;
            default:
                break;
        }
    }



    /**
     * Scheduled every 1000 ms by start_button and cancelled with its Timer.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

        }
    }


    /**
     * Accepted movement count for the current session, shown in move and reset by start_button and
     * stopRecord.
     */
    private int current_count = 0;
    /**
     * Elapsed session seconds. waveRunnable increments it before messaging handler, which is why
     * handler shows current_secord - 1.
     */
    private int current_secord = 0;
    private long starttime;
    private List<String> real_heart;
    private List<String> real_toco;
    /**
     * Holds every reading since the fragment was created; only its last element is read, and
     * start_button uses its size to tell whether any data has arrived.
     */
    private List<String> heart_strs = new ArrayList<String>();
    /**
     * The local_* fields hold one sample per second: a list plus a comma-joined string that
     * sendToServer stores as the record's heart and contraction values.
     */
    private List<String> real_heart_local;
    private StringBuffer local_heart;
    private List<String> real_toco_local;
    private StringBuffer local_toco;
    private List<String> toco_strs = new ArrayList<String>();
    /**
     * Session seconds at which movements were accepted, kept as strings; cleared at each start.
     */
    private List<String> time_str = new ArrayList<String>();
    /**
     * The per-second tick code, kept apart from codes 0, 1 and 2.
     */
    private final int MSG_SECORD = 16;
    /**
     * The service_* strings hold every raw reading and its offset in the session, comma-joined,
     * for the upload.
     */
    private StringBuffer service_heart;
    private StringBuffer service_toco;
    private StringBuffer service_time;
    /**
     * This handler is created with the fragment on the main thread, so worker-thread code can
     * reach the UI through its codes: 2 reports a failed or offline upload, 16 is the per-second
     * tick, and 1 and 0 show and hide the upload button.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 2:
                    // sendToServer may finish after the fragment has left its activity, for
                    // example when it was started from onDestroy, so the toast and navigation are
                    // skipped then.
                    if (getActivity() == null) {
                        break;
                    }
                    Toast.makeText(getActivity(), "当前无网络连接，数据上传失败",
                            Toast.LENGTH_SHORT).show();
                    myProgressDialog.closeDialog();
                    // After a failed upload the record is still saved locally, and the user is
                    // sent to History.
                    Intent intent = new Intent(getActivity(), History.class);
                    startActivity(intent);
                    break;
                case MSG_SECORD:
                    // The per-second sample is whatever reading came last; if three readings
                    // arrived during that second, only the newest is kept.
                    real_heart_local.add(heart_strs.get(heart_strs.size() -  1));
                    if (local_heart.length() == 0) {
                        local_heart
                                .append(heart_strs.get(heart_strs.size() - 1));
                    } else {
                        local_heart.append(",");
                        local_heart
                                .append(heart_strs.get(heart_strs.size() - 1));
                    }
                    real_toco_local.add(toco_strs.get(heart_strs.size() -  1));
                    if (local_toco.length() == 0) {
                        local_toco.append(toco_strs.get(heart_strs.size() - 1));
                    } else {
                        local_toco.append(",");
                        local_toco.append(toco_strs.get(heart_strs.size() - 1));
                    }
                    heart.setText(heart_strs.get(heart_strs.size() -  1));
                    mHeartNumberTextView.setText(heart_strs.get(heart_strs.size() -  1).equals("0")?"---":heart_strs.get(heart_strs.size() -  1));
                    toco.setText(toco_strs.get(heart_strs.size() - 1));
                    mTocoNumberTextView.setText(toco_strs.get(heart_strs.size() - 1).equals("0")?"---":toco_strs.get(heart_strs.size() - 1));
                    // The first tick has already raised current_secord to 1, so the clock shows
                    // timeFormat(0) = "00:00".
                    time.setText(timeFormat(current_secord - 1));
                    // 自动停止检查
                    if (Utils.getSharedInt(getActivity(), Utils.STRING_CHECKED_2) == 0 && (current_secord - 1 > (Utils.getSharedInt(getActivity(),Utils.STRING_CHECKED) + 2) * 10 * 60)) {
                        stopRecord(true);

                    }
                    break;
                case 1:
                    upload.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    upload.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }

        ;
    };
    // bluetooth
    private boolean findDevice = false; // default: false
    /**
     * Set by linkSuccess and cleared when the unlink dialog is confirmed; a successful upload
     * opens the detail screen only while this is true.
     */
    private boolean isBlueToothLink;
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private SearchThread _searchStart;
    /**
     * True only between a successful start_button press and stopRecord; it decides whether
     * readings are added to the session buffers.
     */
    private boolean begin = false;

    /**
     * Covers only the visible part of a search, the animation and the connecting text;
     * SearchThread starts the actual discovery.
     */
    private void searchStart() {
        mHandler.post(runnable);
        textView.setText("连接中");
        textView2.setVisibility(View.INVISIBLE);
    }

    /**
     * Calls startDiscovery off the main thread; results come back only through _foundReceiver and
     * _finishedReceiver.
     */
    private class SearchThread extends Thread {

        @Override
        public void run() {
            super.run();
            mBluetoothAdapter.startDiscovery();
        }

    }

    /**
     * Picks the first discovered device whose name contains the fixed name fragment. Its name is
     * saved under STRING_SN, which later becomes the upload device_id and the record token.
     */
    private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (btDevice != null && btDevice.getName()!=null && btDevice.getName().contains("LHFH")) {
                if(!findDevice){
                    findDevice = true;
                    mBtDevice = btDevice;
                    Utils.setSharedString(getActivity(), Utils.STRING_SN, btDevice.getName());

                    // Both receivers are removed before binding, so the discovery-finished
                    // broadcast after a match cannot reset the connecting UI.
                    unregisterBroadcastReceiver();
                    bindFhrService();

                    Toast.makeText(getActivity(), "正在连接设备:" + btDevice.getName(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Guards unregisterBroadcastReceiver against running when the receivers were never registered.
     */
    private boolean hasRegister = false;

    public void regesiterBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(_foundReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(_finishedReceiver, filter);
        hasRegister = true;
    }


    public void unregisterBroadcastReceiver() {
        if (hasRegister) {
            getActivity().unregisterReceiver(_foundReceiver);
            getActivity().unregisterReceiver(_finishedReceiver);
        }
    }

    /**
     * Tracks whether bindService was called, so unbindFhrDervice unbinds only once and stays
     * harmless in the failure, unlink and onDestroy paths.
     */
    public boolean serveiceBindFlag = false;
    BluetoothService mBluetoothService = null;

    /**
     * When the service connects, it gets the device and this fragment's callback before start(),
     * so both are in place once linking begins.
     */
    private ServiceConnection mSCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothService = ((BluetoothService.BluetoothBinder) service).getService();
            mBluetoothService.setBluetoothDevice(mBtDevice);
            mBluetoothService.setCallback(mCallback);
            mBluetoothService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates BluetoothService if it is not already running.
     */
    private void bindFhrService() {
        Intent bindIntent = new Intent(getActivity(), BluetoothService.class);
        getActivity().bindService(bindIntent, mSCon, Context.BIND_AUTO_CREATE);
        serveiceBindFlag = true;
    }

    private void unbindFhrDervice() {
        if (serveiceBindFlag) {
            getActivity().unbindService(mSCon);
            mBluetoothService = null;
            serveiceBindFlag = false;
        }
    }

    /**
     * Teardown stops both repeating runnables, cancels the service only if it is bound and
     * connected, and unbinds. An active session is still uploaded, but here sendToServer runs on
     * the calling thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(runnable);
        runnableHandler.removeCallbacks(waveRunnable);
        if (mBluetoothService != null && serveiceBindFlag) {
            mBluetoothService.cancel();
        }
        unbindFhrDervice();
        unregisterBroadcastReceiver();

        EventBus.getDefault().unregister(this);
        if (begin) {
            sendToServer(false);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(batteryReceiver);
        super.onPause();
    }



    /**
     * Callback handed to the service in onServiceConnected.
     */
    BluetoothService.Callback mCallback = new BluetoothService.Callback() {
        @Override
        public void dispInfor(String data) {
        }

        @Override
        public void linkSuccess() {
            // Clearing the callback makes linkSuccess a one-time event per binding.
            mBluetoothService.setCallback(null);
            mHandler.removeCallbacks(runnable);
            isBlueToothLink = true;
            // The view changes are posted to the UI thread because the service invokes this
            // callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unlink.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    isStart=false;
                    System.out.println("isStart ---linkSuccess");
                }
            });
        }
    };

    // 搜索结束的广播
    private BroadcastReceiver _finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterBroadcastReceiver();
            System.out.println("isStart ---_finishedReceiver");
            if(!findDevice){
                imageView.setBackgroundResource(R.drawable.state1);
                mHandler.removeCallbacks(runnable);
                textView.setVisibility(View.VISIBLE);
                textView.setText("点击屏幕");
                textView2.setVisibility(View.VISIBLE);
                textView2.setText("连接胎心监护设备");
                if(_searchStart != null){
                    _searchStart=null;
                }
                isStart=false;
            }
        }
    };



    /**
     * One-shot flag for the battery prompt in onEventMainThread.
     */
    private boolean low_battery_tip = true;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            searchStart();
            if(_searchStart == null){
                _searchStart=new SearchThread();
            }
            _searchStart.start();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Toast.makeText(getActivity(), "正在搜索设备", Toast.LENGTH_SHORT).show();
        }
    }

    //bluetooth
    private void stopRecord(boolean isAuto) {
        myProgressDialog.initDialog();
        myProgressDialog.setText("数据正在上传");
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendToServer(isAuto);
            }
        }).start();
        // Stopping the tick first means no more per-second samples are added while the upload
        // thread reads them.
        runnableHandler.removeCallbacks(waveRunnable);
        heartData.clearData();
        tocoData.clearData();
        moveData.clearData();
        current_count = 0;
        current_secord = 0;
        move.setText(String.valueOf(current_count));
        len=0;
        len1=0;
        // Scrollers return to the left edge, matching the cleared charts and len and len1 reset to
        // 0.
        horizontal.smoothScrollTo(0,0);
        horizontal2.smoothScrollTo(0,0);
        begin = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        if(mTimerTask!=null){
            mTimerTask.cancel();
        }


        //ui
        mStartLayout.setVisibility(View.VISIBLE);
        mStopLayout.setVisibility(View.GONE);
        System.out.println("mStopLayout Gone");
        mMoveLayout.setVisibility(View.GONE);
        // current_secord is 0 by now, so the clock shows "00:00".
        time.setText(timeFormat(current_secord));

        begin = false;

        EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.OPENTAB));
    }

    /**
     * Formats seconds as minutes and seconds, each padded to two digits, with no hour rollover: 65
     * gives "01:05" and 3725 gives "62:05".
     */
    private String timeFormat(int second) {
        String time = "";
        int min = second / 60;
        int sec = second % 60;
        if (min < 10) {
            time = time + "0" + min + ":";
        } else {
            time = min + ":";
        }
        if (sec < 10) {
            time = time + "0" + sec;
        } else {
            time = time + sec;
        }
        return time;
    }

    /**
     * Saves the session as a TableData row, then uploads it if there is a network. It is called on
     * a worker thread from stopRecord and on the calling thread from onDestroy.
     */
    private void sendToServer(boolean isAuto) {
        final Context context = getActivity();

        String heart = local_heart.toString();
        String toco = local_toco.toString();
        String move = "";
        // Joins movement seconds with commas: ["60","300"] becomes "60,300", and an empty list
        // gives "".
        for (int i = 0; i < time_str.size(); i++) {
            move = move + time_str.get(i);
            if (i != time_str.size() - 1) {
                move = move + ",";
            }
        }

        String serviceheart = service_heart.toString();
        String servicetoco = service_toco.toString();
        String servicetime = service_time.toString();
        //上传数据机制
        MD5Util.MD5(URLUtils.userid + starttime + "YOUR_SIGN_SALT");
        TableData tableData = new TableData();
        tableData.setStart_time(starttime);
        tableData.setEnd_time(System.currentTimeMillis());
        // hasRead -1 and serverid -1 mark a record the server has not accepted yet; a successful
        // response fills in both, found by starttime.
        tableData.setHasRead(-1);
        tableData.setFetalheart(heart);
        tableData.setMove(move);
        tableData.setToco(toco);
        tableData.setServiceheart(serviceheart);
        tableData.setServicetoco(servicetoco);
        tableData.setServicemove(move);
        tableData.setServicetime(servicetime);
        tableData.setToken(Utils.getSharedString(getActivity(), Utils.STRING_SN));
        tableData.setServerid(-1);
        System.out.println("sendToServer 2==>"+new SimpleDateFormat("HH:mm:ss").format(new Date()));
        // The local insert happens before any network check, so the session is kept even when the
        // upload fails.
        TableDataUtil.addTabelData(getActivity(), tableData);
        System.out.println("sendToServer 3==>"+new SimpleDateFormat("HH:mm:ss").format(new Date()));
        if (!Utils.isNetworkConnected(getActivity())) {
            handler.sendEmptyMessage(2);
        } else {
            Map<String,String> maps= new HashMap<>();
            maps.put("device_id",Utils.getSharedString(getActivity(),Utils.STRING_SN));
            maps.put("udid", Utils.getIMEI(getActivity()));
            maps.put("start_time", String.valueOf(starttime));
            maps.put("fetalHeart", serviceheart);
            maps.put("fetalUterinecontraction", servicetoco);
            maps.put("fetalMove", move);
            maps.put("patient_id", Utils.getSharedString(getActivity(),Utils.STRING_PATIENT_ID));
            maps.put("timeArr", servicetime);
            if(isAuto){
                // For an auto-stop, timeLong is sent as the same limit in milliseconds;
                // STRING_CHECKED = 0 gives 1,200,000.
                maps.put("timeLong",(Utils.getSharedInt(getActivity(), Utils.STRING_CHECKED)+2) * 10 * 60*1000+"");
            }
            // A response with status 200 carries the server record id in "msg"; any other status
            // sends code 1 to show the upload button, and transport, read or JSON errors send code
            // 2.
            OkHttpHelper.getInstance().post("https://fhr.example/index.php/v2/Fetal/uploadOutFetal",maps,new Delegate() {
                @Override
                public void onFailure(Request request, IOException e) {
                    System.out.println("Record onFailure => " + e.toString());
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onSuccess(Response response) {
                    try {
                        String content=response.body().string();
                        System.out.println("Record onSuccess => " + content);
                        JSONObject jsonObject = new JSONObject(content);
                        if (jsonObject.getInt("status") == 200) {
                            myProgressDialog.closeDialog();
                            int serviceid = jsonObject.getInt("msg");
                            TableDataUtil.modifyService(context, starttime,
                                    serviceid);
                            TableDataUtil.modifyReadState(context,
                                    starttime, 0);
                            // The detail screen opens only if the device is still linked and the
                            // fragment still has an activity.
                            if (isBlueToothLink && getActivity() != null) {
                                Intent intent = new Intent(getActivity(),
                                        HistoryDetail.class);
                                intent.putExtra("data", serviceid);
                                intent.putExtra("from", 1);
                                startActivity(intent);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The charts are redrawn so the data cleared by stopRecord
                                        // disappears from view.
                                        playView.invalidate();
                                        tocoWaveView.invalidate();
                                    }
                                });
                            }
                        } else {
                            myProgressDialog.closeDialog();
                            handler.sendEmptyMessage(1);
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
     * Builds both chart views and their axis views inside the layouts and bound to the shared
     * WaveData objects. len and len1 start at one less than the chart's rounded per-point width.
     */
    private void initView(View vg) {
        wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        line = (LinearLayout) vg.findViewById(R.id.line);
        mHeartLayout= (RelativeLayout) vg.findViewById(R.id.rela);
        horizontal= (HorizontalScrollView) vg.findViewById(R.id.horizontalScrollView1);
        if (line.getChildCount() != 0) {
            line.removeView(playView);
        }
        playView = new PlayWaveView(getActivity());
        len= Math.round(playView.getData_len()) - 1;
        len1= Math.round(playView.getData_len()) - 1;
        line.addView(playView);
        playView.setData(heartData, moveData, 200, 60, new PlayWaveView.CallBack() {
            @Override
            public void success() {

            }
        });
        lineView=new ValueView(getActivity(),5,40,16,200);
        mHeartLayout.addView(lineView);
        lineView.invalidate();

        line2= (LinearLayout) vg.findViewById(R.id.line2);
        mTocoLayout= (RelativeLayout) vg.findViewById(R.id.rela2);
        lineView2=new ValueView(getActivity(),20,30,10,100);
        mTocoLayout.addView(lineView2);
        lineView2.invalidate();
        if (line2.getChildCount() != 0) {
            line2.removeView(tocoWaveView);
        }
        tocoWaveView = new TOCOWaveView(getActivity());
        line2.addView(tocoWaveView);
        tocoWaveView.setData(tocoData, 100, 0, new TOCOWaveView.CallBack() {
            @Override
            public void success() {

            }
        });
        // Returning true consumes every touch, so the user cannot scroll the charts by hand.
        horizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        horizontal2= (HorizontalScrollView) vg.findViewById(R.id.horizontalScrollView2);
        horizontal2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }
    /**
     * These WaveData objects are shared with the chart views, filled by waveRunnable and cleared
     * by stopRecord.
     */
    private WaveData heartData = new WaveData();
    private WaveData tocoData = new WaveData();
    private WaveData moveData = new WaveData();
    private Handler runnableHandler = new Handler();
    /**
     * The per-second session tick. It appends the newest heart and contraction readings, rebuilds
     * the movement marks from all of time_str, re-attaches both views with their data,
     * auto-scrolls, then counts the second and notifies handler.
     */
    private Runnable waveRunnable = new Runnable() {
        @Override
        public void run() {
            heartData.addData(Integer.parseInt(heart_strs.get(heart_strs.size() - 1)));
            tocoData.addData(Integer.parseInt(toco_strs.get(toco_strs.size() - 1)));
            // Movement marks are rebuilt from scratch each tick, so moveData always matches
            // time_str exactly.
            moveData.clearData();
            if (time_str.size() > 0) {

                for (int i = 0; i < time_str.size(); i++) {
                    moveData.addData(Integer.parseInt(time_str.get(i)));
                }
            }
            //直接绘制
            if (line.getChildCount() != 0) {
                line.removeView(playView);
            }
            line.addView(playView);
            playView.setData(heartData, moveData, 200, 60, new PlayWaveView.CallBack() {
                @Override
                public void success() {

                }
            });
            if (line2.getChildCount() != 0) {
                line2.removeView(tocoWaveView);
            }
            line2.addView(tocoWaveView);
            tocoWaveView.setData(tocoData, 100, 0, new TOCOWaveView.CallBack() {
                @Override
                public void success() {

                }
            });

            //ScrollView滑动效果
            if (len>=wm.getDefaultDisplay().getWidth()-Math.round(playView.getX_len()) - 70) {
                horizontal.smoothScrollTo(len1, 0);
                horizontal2.smoothScrollTo(len1, 0);
                if(current_secord%2==0){
                    len1+=Math.round(playView.getData_len());
                }else{
                    len1+=Math.round(playView.getData_len())-1;
                }
            }
            len+=Math.round(playView.getData_len())-1;
            // The repost is queued before the counter moves, and current_secord is incremented
            // before the message, so handler always sees the count after this tick.
            runnableHandler.postDelayed(waveRunnable, 1000);
            current_secord++;
            android.os.Message message = android.os.Message.obtain();
            message.what = MSG_SECORD;
            handler.sendMessage(message);
        }
    };

    /**
     * 病人胎动
     */
    private boolean hasMove=false;
    /**
     * params[0] picks the request: 0 starts and 3 ends a remote session, 1 posts one live reading
     * (params[1] heart, params[2] contraction), and 2 only flags a movement for the next type-1
     * post.
     */
    private void postMessage(int... params){
        String url = "";
        Map<String,String> maps= new HashMap<>();
        switch (params[0]){
            case 0:
                url="https://fhr.example/index.php/v2/Fetal/start";
                maps.put("device_id", Utils.getSharedString(getActivity(), Utils.STRING_SN));
                break;
            case 1:
                // Live posts are throttled to one per 1000 ms: with the last send at 10,000 ms, a
                // call at 10,400 is dropped and one at 11,000 goes out.
                if(System.currentTimeMillis()-lastSendTimeMillis<1000){//每秒最多上传一次
                    return;
                }
                lastSendTimeMillis=System.currentTimeMillis();
                url="https://fhr.example/index.php/v2/Fetal/uploadFetal_realtime";
                maps.put("device_id", Utils.getSharedString(getActivity(), Utils.STRING_SN));
                maps.put("id", System.currentTimeMillis()+"");
                maps.put("fetalHeart", params[1]+"");
                maps.put("fetalUterinecontraction", params[2]+"");
                maps.put("fetalMove", hasMove?"1":"0");
                hasMove=false;
                break;
            case 2:
                hasMove=true;
                return;
            case 3:
                url="https://fhr.example/index.php/v2/Fetal/end";
                maps.put("device_id",  Utils.getSharedString(getActivity(), Utils.STRING_SN));
                break;
        }
        // The response is only logged; failures and non-200 statuses have no effect on the screen.
        OkHttpHelper.getInstance().post(url,maps,new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onSuccess(Response response) {
                try {
                    String responseString=response.body().string();
                    JSONObject jsonObject = new JSONObject(responseString);
                    if(200 == jsonObject.optInt("status")){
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
     * 自定义Toast提示
     */
    private void showToast(String text) {
        View toastRoot = getActivity().getLayoutInflater().inflate(R.layout.toco_toast, null);
        TextView event_content = (TextView) toastRoot.findViewById(R.id.event_content);
        event_content.setText(text);
        Toast toastStart = new Toast(getActivity());
        toastStart.setGravity(Gravity.CENTER, 0, -20);
        toastStart.setDuration(Toast.LENGTH_SHORT);
        toastStart.setView(toastRoot);
        toastStart.show();
    }
    /**
     * Keeps the raw "level" extra; "scale" is used only in the log line. With level 50 and scale
     * 200 the log shows 25%, but 50 is stored and compared with 20 in the battery prompt.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 获得当前电量
                int level = intent.getIntExtra("level", 0);
                // 获得手机总电量
                int scale = intent.getIntExtra("scale", 100);
                phone_battery_level = level;
                System.out.println("手机电池电量为" + level * 100 / scale + "%");


            }
        }

    }
    /**
     * Stays 100 until the first battery broadcast, so a missing broadcast never triggers the
     * phone-battery prompt.
     */
    private int phone_battery_level = 100;
    /**
     * Starts at 0, so the first type-1 postMessage call is never throttled.
     */
    private long lastSendTimeMillis;
}
