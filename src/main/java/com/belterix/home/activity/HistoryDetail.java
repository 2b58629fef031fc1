/*
 * Shows one stored fetal-monitoring record and lets the user replay it or ask a doctor to read it.
 * onCreate takes the record id from the launching intent and calls requestData. requestData posts
 * the id and passes the reply's fetal_info fields and its comma-separated fhr, toco and fetal_move
 * series to initView on the UI thread. initView sets the status labels and builds the wave views.
 * Playback is driven by runnable, which handler posts once per second, while a third scroll view
 * lets the user scrub. onClick, mHandler and initView share mState and move_to_currentX, and
 * network callbacks reach the UI only through mHandler or runOnUiThread.
 */
package com.belterix.home.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.service.PushMessageBean;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.NetWork;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.UmengEvent;
import com.belterix.home.util.Utils;
import com.belterix.home.view.BlackWaveView;
import com.belterix.home.view.MyProgressDialog;
import com.belterix.home.view.PlayWaveView;
import com.belterix.home.view.TOCOWaveView;
import com.belterix.home.view.ValueView;
import com.belterix.home.view.WaveData;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetail extends BaseActivity implements View.OnClickListener {
    private TextView back;
    private TextView see_result;
    private TextView result;
    private TextView record_time;
    private TextView record_long;
    private TextView title;
    private ImageView imageView;
    private LinearLayout line;
    private LinearLayout line2;
    private LinearLayout line3;
    private HorizontalScrollView horizontal2;
    private HorizontalScrollView horizontal3;
    private HorizontalScrollView horizontal;
    private ValueView lineView;
    private RelativeLayout relativeLayout;
    private RelativeLayout relativeLayout2;
    private ValueView lineView2;
    private PlayWaveView playView;
    private TOCOWaveView tocoWaveView;
    private BlackWaveView blackWaveView;
    /**
     * heartData and tocoData are refilled by initView and read by index move_to_currentX in
     * runnable and in the scrub listener.
     */
    private WaveData heartData = new WaveData();
    private WaveData tocoData = new WaveData();
    /**
     * blackData holds one zero for each toco sample kept in initView's loop and is what
     * blackWaveView draws.
     */
    private WaveData blackData = new WaveData();
    private WaveData moveData = new WaveData();
    private TextView mHeartNumberTextView;
    private TextView mTocoNumberTextView;
    private ImageView mPlayWaveImageView;
    private ImageView mPauseWaveImageView;
    private ImageView mReplayWaveImageView;
    private TextView mTimeTextView;
    //接口数据id
    private int mFetal_id;
    private ImageView mDoctorImageView;
    private TextView mWordTextView;
    /**
     * Current sample index shared by runnable, the scrub listener and replay; runnable advances it
     * by one per 1000 ms tick, so it also serves as elapsed seconds for Utils.timeFormat.
     */
    private int move_to_currentX = 0;
    /**
     * Read from the intent extra "from" with -1 as default; only the value 1 changes behaviour, in
     * the back click.
     */
    private int from;
    /**
     * Mirrors diagnostic_state from the server. onClick acts only on 0 and 2; after a successful
     * doctor request, message 3 sets it to 1, which no onClick branch handles, so further taps do
     * nothing.
     */
    private int mState;
    private MyProgressDialog myProgressDialog;
    private TipDialog mTipDialog;
    private SayToDoctorDialog sayToDoctorDialog;
    private int len = 0;

    /**
     * Created on the UI thread, so messages sent from network callbacks are handled there. Codes
     * sent in this class: 3 for an accepted doctor request, 5 for a rejection whose text is in
     * obj, and 6 for a failed record load.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    result.setText("已上传");
                    result.setTextColor(Color.parseColor("#7eb93f"));
                    see_result.setBackgroundResource(R.drawable.connect_bg);
                    see_result.setText("请求医生判读");
                    myProgressDialog.closeDialog();
                    mDoctorImageView.setBackgroundResource(R.drawable.doctor);
                    mWordTextView.setText("请求医生判读");
                    mWordTextView.setTextColor(Color.parseColor("#ff7d8d"));
                    break;
                case 3:
                    // Same labels as the waiting branch of initView; it also calls
                    // NetWork.getPrice.
                    mState = 1;
                    result.setText("待判读");
                    result.setTextColor(getResources().getColor(R.color.unread));
                    see_result.setBackgroundResource(R.drawable.unread_bg);
                    see_result.setText("待判读");
                    //请求价格
                    NetWork.getPrice(HistoryDetail.this);
                    //请求了
                    mDoctorImageView.setBackgroundResource(R.drawable.wait_doctor);
                    mWordTextView.setText("等待医生判读");
                    mWordTextView.setTextColor(Color.parseColor("#e0e0e0"));
                    break;
                case 4:
                    Toast.makeText(HistoryDetail.this, "数据上传失败", Toast.LENGTH_SHORT).show();
                    myProgressDialog.closeDialog();
                    break;
                case 5:
                    // msg.obj is the "msg" string from a reply with status 400, built in onClick.
                    myProgressDialog.closeDialog();
                    Toast.makeText(HistoryDetail.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    // Dismisses the loading dialog opened by requestData; every failure path of
                    // requestData ends here.
                    dialog.dismiss();
                    Toast.makeText(HistoryDetail.this, "数据加载失败", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };
    /**
     * Used only for playback ticks, so removeCallbacks(runnable) on it cannot drop any message
     * meant for mHandler.
     */
    private Handler handler = new Handler();

    /**
     * Stays null until requestData shows it; initView or message 6 dismisses it.
     */
    ProgressDialog dialog = null;

    /**
     * One playback tick. It advances the index first, so the first tick after play from the start
     * shows index 1 and time 1.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            move_to_currentX++;
            mTimeTextView.setText(Utils.timeFormat(move_to_currentX));

            // With dataSize 3, ticks show indexes 1 and 2, and the tick that reaches 3 resets the
            // view instead.
            if (move_to_currentX < heartData.dataSize()) {

                // The offset is pixels per sample times index, rounded: if getData_len returned
                // 2.5 at index 10, both views scroll to x = 25.
                horizontal.scrollTo(Math.round(playView.getData_len() * move_to_currentX), 0);
                horizontal2.scrollTo(Math.round(playView.getData_len() * move_to_currentX), 0);
                // A sample value of 0 is shown as "---" rather than as a number.
                mHeartNumberTextView.setText(heartData.getCurrentData(move_to_currentX) == 0 ? "---" : heartData.getCurrentData(move_to_currentX) + "");
                mTocoNumberTextView.setText(tocoData.getCurrentData(move_to_currentX) == 0 ? "---" : tocoData.getCurrentData(move_to_currentX) + "");
                mHandler.sendEmptyMessage(1);
                // Reposting itself forms a one-second chain that runs until the data ends or pause
                // or replay removes the pending tick.
                handler.postDelayed(runnable, 1000);
            } else {
                // At the end both graphs scroll back to x = 0, the index returns to 0 and the play
                // button comes back, so the next press starts from the beginning.
                horizontal.scrollTo(0, 0);
                horizontal2.scrollTo(0, 0);
                handler.removeCallbacks(runnable);
                move_to_currentX = 0;

                mHeartNumberTextView.setText(heartData.getCurrentData(move_to_currentX) == 0 ? "---" : heartData.getCurrentData(move_to_currentX) + "");
                mTocoNumberTextView.setText(tocoData.getCurrentData(move_to_currentX) == 0 ? "---" : tocoData.getCurrentData(move_to_currentX) + "");
                mTimeTextView.setText(Utils.timeFormat(move_to_currentX));
                mPauseWaveImageView.setVisibility(View.GONE);
                mPlayWaveImageView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Shows a blocking progress dialog and posts fetal_id. A reply missing fetal_info, fhr, toco
     * or fetal_move makes the get calls throw JSONException, and an unreadable body throws
     * IOException; both end in message 6.
     */
    private void requestData() {
        dialog = ProgressDialog.show(HistoryDetail.this, null, "数据加载中...");
        Map<String, String> maps = new HashMap<>();
        maps.put("fetal_id", "" + mFetal_id);
        OkHttpHelper.getInstance().post("https://fhr.example/index.php/v2/fetal/getStaticData", maps, new Delegate() {
            @Override
            public void onFailure(Request request, IOException e) {
                mHandler.sendEmptyMessage(6);
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    final String content = response.body().string();
                    JSONObject jsonObject = new JSONObject(content);
                    // The opt getters tolerate missing fields: a missing diagnostic_state reads as
                    // 0 and is shown as uploaded, and missing strings read as empty.
                    final String pregnant_day = jsonObject.getJSONObject("fetal_info").optString("pregnant_day");
                    final int diagnostic_state = jsonObject.getJSONObject("fetal_info").optInt("diagnostic_state");
                    final String start_time = jsonObject.getJSONObject("fetal_info").optString("start_time");
                    final String monitor_duration = jsonObject.getJSONObject("fetal_info").optString("monitor_duration");
                    final String fhr = jsonObject.getString("fhr");
                    final String toco = jsonObject.getString("toco");
                    final String fetal_move = jsonObject.getString("fetal_move");

                    // initView changes views, so it is run on the UI thread instead of in the
                    // network callback.
                    HistoryDetail.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initView(pregnant_day, diagnostic_state, start_time, monitor_duration, fhr, toco, fetal_move);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(6);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(6);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_detail);
        myProgressDialog = new MyProgressDialog(this);
        // Push launches carry the id as a string under the PushMessage ID key, which must parse as
        // an int; other launches pass an int extra "data", with -1 if it is absent.
        if (getIntent().getBooleanExtra("isPush", false)) {
            mFetal_id = Integer.parseInt(getIntent().getStringExtra(PushMessageBean.PushMessage.ID.key));
        } else {
            mFetal_id = getIntent().getIntExtra("data", -1);
        }

        from = getIntent().getIntExtra("from", -1);

        // Called before the views are looked up. initView reaches them only through runOnUiThread,
        // so the fields set below must exist by the time it runs.
        requestData();
        imageView = (ImageView) findViewById(R.id.icon);
        title = (TextView) findViewById(R.id.title);
        result = (TextView) findViewById(R.id.result);
        record_time = (TextView) findViewById(R.id.record_time);
        record_long = (TextView) findViewById(R.id.record_long);
        see_result = (TextView) findViewById(R.id.see_result);
        see_result.setOnClickListener(this);
        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(this);
        line = (LinearLayout) findViewById(R.id.line);
        relativeLayout = (RelativeLayout) findViewById(R.id.rela);
        horizontal = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        // Returning true consumes every touch, so horizontal and horizontal2 move only through
        // scrollTo calls from playback, replay and scrubbing.
        horizontal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        line2 = (LinearLayout) findViewById(R.id.line2);
        relativeLayout2 = (RelativeLayout) findViewById(R.id.rela2);
        horizontal2 = (HorizontalScrollView) findViewById(R.id.horizontalScrollView2);
        horizontal2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        horizontal3 = (HorizontalScrollView) findViewById(R.id.horizontalScrollView3);
        line3 = (LinearLayout) findViewById(R.id.line3);
        // Scrubbing: dragging horizontal3 moves the other two graphs and the readouts to match.
        horizontal3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // The index is the scroll offset divided by pixels per sample, truncated:
                        // scrollX 301 at 2.5 pixels per sample gives 120. It is then clamped to
                        // the last sample.
                        move_to_currentX = (int) (horizontal3.getScrollX() / playView.getData_len());
                        if (move_to_currentX >= heartData.dataSize()) {
                            move_to_currentX = heartData.dataSize() - 1;
                        }
                        mTimeTextView.setText(Utils.timeFormat(move_to_currentX));
                        horizontal.scrollTo(horizontal3.getScrollX(), 0);
                        horizontal2.scrollTo(horizontal3.getScrollX(), 0);
                        mHeartNumberTextView.setText(heartData.getCurrentData(move_to_currentX) == 0 ? "---" : heartData.getCurrentData(move_to_currentX) + "");
                        mTocoNumberTextView.setText(tocoData.getCurrentData(move_to_currentX) == 0 ? "---" : tocoData.getCurrentData(move_to_currentX) + "");
                        break;
                }
                // Returning false leaves the move to horizontal3 itself, so it keeps scrolling
                // under the finger.
                return false;
            }
        });
        mHeartNumberTextView = (TextView) findViewById(R.id.heart_num);

        mTocoNumberTextView = (TextView) findViewById(R.id.toco_num);
        mPlayWaveImageView = (ImageView) findViewById(R.id.play);
        mPlayWaveImageView.setOnClickListener(this);

        mPauseWaveImageView = (ImageView) findViewById(R.id.pause);
        mPauseWaveImageView.setOnClickListener(this);
        mReplayWaveImageView = (ImageView) findViewById(R.id.replay);
        mReplayWaveImageView.setOnClickListener(this);
        mTimeTextView = (TextView) findViewById(R.id.time);

        mDoctorImageView = (ImageView) findViewById(R.id.doctor_img);
        mDoctorImageView.setOnClickListener(this);
        mWordTextView = (TextView) findViewById(R.id.doctor_word);
    }

    /**
     * Fills the screen from the parsed reply. It must run after requestData, since it dismisses
     * that dialog, and it may run more than once because each run clears the data and replaces the
     * wave views.
     */
    private void initView(String pregnant_day, int diagnostic_state, String start_time, String monitor_duration, String fhr, String toco,
                          String fetal_move) {
        title.setText("监测详情");
        mState = diagnostic_state;
        // -1 means not uploaded, 0 uploaded without a doctor request, 2 read with a report, and
        // any other value waiting for a doctor.
        if (diagnostic_state != -1) {
            if (diagnostic_state == 2) {
                imageView.setBackgroundResource(R.drawable.read);
                result.setText("已判读");
                result.setTextColor(Color.parseColor("#7eb93f"));
                see_result.setBackgroundResource(R.drawable.connect_bg);
                see_result.setText("查看判读报告");
                mDoctorImageView.setBackgroundResource(R.drawable.see_report);
                mWordTextView.setText("查看判读报告");
                mWordTextView.setTextColor(Color.parseColor("#ff7d8d"));
            } else if (diagnostic_state == 0) {
                imageView.setBackgroundResource(R.drawable.unread);
                result.setText("已上传");
                result.setTextColor(Color.parseColor("#7eb93f"));
                see_result.setBackgroundResource(R.drawable.connect_bg);
                see_result.setText("请求医生判读");
                mDoctorImageView.setBackgroundResource(R.drawable.doctor);
                mWordTextView.setText("请求医生判读");
                mWordTextView.setTextColor(Color.parseColor("#ff7d8d"));
            } else {
                imageView.setBackgroundResource(R.drawable.unread);
                result.setText("待判读");
                result.setTextColor(getResources().getColor(R.color.unread));
                see_result.setBackgroundResource(R.drawable.unread_bg);
                see_result.setText("待判读");
                //请求了
                mDoctorImageView.setBackgroundResource(R.drawable.wait_doctor);
                mWordTextView.setText("等待医生判读");
                mWordTextView.setTextColor(Color.parseColor("#e0e0e0"));
            }
        } else {
            imageView.setBackgroundResource(R.drawable.unread);
            result.setText("未上传");
            result.setTextColor(getResources().getColor(R.color.unread));
            see_result.setBackgroundResource(R.drawable.connect_bg);
            see_result.setText("上传");
            mDoctorImageView.setBackgroundResource(R.drawable.doctor);
            mWordTextView.setText("上传医生判读");
            mWordTextView.setTextColor(Color.parseColor("#ff7d8d"));
        }
        record_time.setText(start_time);
        record_long.setText(monitor_duration);
        // The series are cleared first so that refilling does not append to an earlier load.
        heartData.clearData();
        tocoData.clearData();
        moveData.clearData();
        blackData.clearData();
        // An empty series is skipped entirely. Every entry of a non-empty one must parse as an
        // int.
        if (!fhr.equals("")) {
            String[] heart_arr = fhr.split(",");
            mHeartNumberTextView.setText(heart_arr[0].equals("0") ? "---" : heart_arr[0]);
            // The first sample is added once here and again by the loop at i = 0, and after that
            // only every fourth sample is kept. "140,141,142,143,150" yields 140, 140, 150.
            heartData.addData(Integer.parseInt(heart_arr[0]));
            for (int i = 0; i < heart_arr.length; i = i + 4) {
                heartData.addData(Integer.parseInt(heart_arr[i]));
            }
        }
        if (!toco.equals("")) {
            String[] toco_arr = toco.split(",");
            mTocoNumberTextView.setText(toco_arr[0].equals("0") ? "---" : toco_arr[0]);
            tocoData.addData(Integer.parseInt(toco_arr[0]));
            // blackData gets a zero only inside the loop, so it is one entry shorter than
            // tocoData. Five toco samples give three toco entries and two zeros.
            for (int i = 0; i < toco_arr.length; i = i + 4) {
                tocoData.addData(Integer.parseInt(toco_arr[i]));
                blackData.addData(0);
            }
        }
        if (!fetal_move.equals("")) {
            String[] move_arr = fetal_move.split(",");
            // Fetal movement values are kept in full, without the every-fourth sampling, and are
            // drawn together with heartData by playView.
            for (int i = 0; i < move_arr.length; i++) {
                moveData.addData(Integer.parseInt(move_arr[i]));
            }
        }
        if(line.getChildCount() != 0){
            // Removes the previous playView so a reload replaces the graph instead of stacking a
            // second one.
            line.removeView(playView);
        }
        // The new view's getData_len gives the pixels per sample that runnable and the scrub
        // listener use to turn the index into a scroll offset.
        playView = new PlayWaveView(HistoryDetail.this);
        len = Math.round(playView.getData_len());
        line.addView(playView);

        playView.setData(heartData, moveData, 200, 60, new PlayWaveView.CallBack() {
            @Override
            public void success() {
            }
        });
        lineView = new ValueView(HistoryDetail.this, 5, 40, 16, 200);
        relativeLayout.addView(lineView);
        lineView2 = new ValueView(HistoryDetail.this, 20, 30, 10, 100);
        relativeLayout2.addView(lineView2);
        lineView2.invalidate();
        if(line2.getChildCount() != 0){
            line2.removeView(tocoWaveView);
        }
        tocoWaveView = new TOCOWaveView(HistoryDetail.this);
        line2.addView(tocoWaveView);
        tocoWaveView.setData(tocoData, 100, 0, new TOCOWaveView.CallBack() {
            @Override
            public void success() {

            }
        });
        if(line3.getChildCount() != 0){
            line3.removeView(blackWaveView);
        }
        blackWaveView = new BlackWaveView(HistoryDetail.this);
        line3.addView(blackWaveView);
        blackWaveView.setData(blackData, 100, 0, new BlackWaveView.CallBack() {
            @Override
            public void success() {

            }
        });
        playView.invalidate();
        lineView.invalidate();
        tocoWaveView.invalidate();
        blackWaveView.invalidate();
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Coming from source 1, an EventBus GOTOHISTORY event is posted before the screen
                // closes.
                if (from == 1) {
                    EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.GOTOHISTORY));
                }
                finish();
                break;

            case R.id.play:
                // Playback resumes from the current index, so it continues after a pause or a
                // scrub. Hiding the play button prevents a second tick chain from being started.
                handler.post(runnable);
                mPlayWaveImageView.setVisibility(View.GONE);
                mPauseWaveImageView.setVisibility(View.VISIBLE);
                break;

            case R.id.pause:
                handler.removeCallbacks(runnable);
                mPlayWaveImageView.setVisibility(View.VISIBLE);
                mPauseWaveImageView.setVisibility(View.GONE);
                break;

            case R.id.replay:
                mPlayWaveImageView.setVisibility(View.GONE);
                mPauseWaveImageView.setVisibility(View.VISIBLE);
                // Pending ticks are removed before the reset and restart, so only one chain runs
                // after replay.
                horizontal.scrollTo(0, 0);
                horizontal2.scrollTo(0, 0);
                handler.removeCallbacks(runnable);
                move_to_currentX = 0;
                handler.post(runnable);
                break;
            case R.id.doctor_img:
            case R.id.see_result:
                // The doctor image and the result button share one action chosen by mState. State
                // 2 opens the report, and state 0 starts a doctor request.
                if (mState != -1) {
                    if (mState == 2) {
                        Intent intent1 = new Intent(HistoryDetail.this, ReadResultActivity.class);
                        // The id is passed to ReadResultActivity as a string extra.
                        intent1.putExtra("fetal_id", mFetal_id + "");
                        startActivity(intent1);
                    } else if (mState == 0) {
                        // The stored service count must be an int string. Below 1, the dialog
                        // offers a purchase, and the method returns without sending any request.
                        if (Integer.parseInt(Utils.getSharedString(HistoryDetail.this, Utils.STRING_SERVICE_COUNT)) < 1) {
                            mTipDialog = new TipDialog(HistoryDetail.this, R.style.Style_Center_Dialog);
                            mTipDialog.show();
                            mTipDialog.setContent("可使用的判读次数不足！", "是否现在购买？");
                            mTipDialog.setSureView(getResources().getString(R.string.go_buy));
                            mTipDialog.setCancleView(getResources().getString(R.string.cancle));
                            mTipDialog.setConfireListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(HistoryDetail.this, ConfirmActivity.class);
                                    startActivity(intent);
                                    mTipDialog.dismiss();
                                }
                            });
                            mTipDialog.setCancleListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mTipDialog.dismiss();
                                }
                            });
                            return;
                        }
                        sayToDoctorDialog = new SayToDoctorDialog(HistoryDetail.this, R.style.Style_Center_Dialog);
                        // The text the user enters in the dialog is sent as require_content, with
                        // the record id under server_id.
                        sayToDoctorDialog.setDialogInterface(new SayToDoctorDialog.DialogInterface() {
                            @Override
                            public void click(String data) {
                                Map<String, String> maps = new HashMap<>();
                                maps.put("server_id", String.valueOf(mFetal_id));
                                maps.put("require_content", data);
                                UmengEvent.sendUmeng(HistoryDetail.this, UmengEvent.REQUEST);
                                OkHttpHelper.getInstance().post("https://fhr.example/index.php/v2/Fetal/requestDiagnosis", maps, new Delegate() {
                                    @Override
                                    public void onFailure(Request request, IOException e) {

                                    }

                                    @Override
                                    public void onSuccess(Response response) {
                                        try {
                                            String content = response.body().string();
                                            System.out.println("HistoryDetail ==> " + content);
                                            JSONObject jsonObject = new JSONObject(content);
                                            // Status 200 moves the screen to waiting through
                                            // message 3, and status 400 shows the server's msg
                                            // through message 5. Any other status, and a network
                                            // failure, change nothing on screen.
                                            if (jsonObject.optInt("status") == 200) {
                                                mHandler.sendEmptyMessage(3);
                                            } else if(jsonObject.optInt("status") == 400){
                                                Message message = Message.obtain();
                                                message.what = 5;
                                                message.obj =  jsonObject.optString("msg");
                                                mHandler.sendMessage(message);
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                        sayToDoctorDialog.show();
                    }
                }
                break;
        }
    }
}
