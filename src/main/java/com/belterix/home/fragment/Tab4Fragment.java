/*
 * Runs a fetal-monitor recording screen: Bluetooth readings arrive as EventBus events, a
 * once-per-second timer samples the latest reading into a local series and a text display, and a
 * second one-second loop redraws and scrolls the heart and toco waveforms. Tapping start resets
 * every buffer, starts both loops and notifies the server. Finishing, or reaching the configured
 * length, cancels the loops and saves the record to the local table. It then uploads the record
 * and opens History on success. Shared state is the set of list and StringBuffer fields, written
 * on the main thread and, for current_secord, on the timer thread.
 */
package com.belterix.home.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.activity.History;
import com.belterix.home.activity.NewAlarmDialog;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.event.EventDispatch;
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

/**
 * Field groups: raw readings (heart_strs, toco_strs), per-second samples (local_*), every received
 * sample with its elapsed time (service_*), and movement seconds (time_str).
 */
public class Tab4Fragment extends Fragment implements View.OnClickListener {
	private TextView time, heart, toco, move, start_lable, settting, history, back, record_move;
	private LinearLayout start, upload, check_line;
	private Timer mTimer;
	private MyTimerTask mTimerTask;
	/**
	 * True between a successful start tap and stopRecord. It decides whether readings are only
	 * displayed or also recorded and sent live.
	 */
	private boolean begin = false;
	/**
	 * Used both as the Message.what that MyTimerTask posts and as the case label in handler, so
	 * the two must stay equal.
	 */
	private final int MSG_SECORD = 0x10;
	/**
	 * Every reading ever received is appended here and to toco_strs, recording or not, and neither
	 * list is cleared. The wave loop and the per-second tick read only the last element.
	 */
	private List<String> heart_strs = new ArrayList<>();
	private List<String> toco_strs = new ArrayList<>();
	/**
	 * Seconds since start at which each movement was tapped. sendToServer joins them into one
	 * comma-separated string.
	 */
	private List<String> time_str = new ArrayList<>();
	private int current_count = 0;
	private int current_secord = 0;
	private NewAlarmDialog mAlarmDialog;
	BluetoothDevice mBtDevice;
	/**
	 * Set to false after the first reading is checked, so the battery warning is considered only
	 * once per fragment instance.
	 */
	private boolean low_battery_tip = true;
	/**
	 * Phone battery percent from BatteryReceiver. It stays 100 until the first broadcast arrives.
	 */
	private int phone_battery_level = 100;
	/**
	 * Reset to true on every resume. Cleared when the user confirms the disconnect dialog, which
	 * stops the History screen from opening after a successful upload.
	 */
	private boolean isBlueToothLink;
	private MediaPlayer mediaPlayer;
	/**
	 * Main-thread handler for both the upload result codes (0, 1, 2) and the per-second tick that
	 * MyTimerTask posts from its own thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Upload accepted by the server, so the manual retry button is hidden.
				case 0x0:
					upload.setVisibility(View.INVISIBLE);
					break;
				// Server answered with a non-200 status. The upload button is shown so the user
				// can retry through onClick.
				case 0x1:
					upload.setVisibility(View.VISIBLE);
					break;
				case 0x2:
					// An upload that ends after the fragment has left its activity shows nothing.
					if (!isAdded())
						break;
					Toast.makeText(getActivity(), "当前无网络连接，数据上传失败", Toast.LENGTH_SHORT).show();
					myProgressDialog.closeDialog();
					Intent intent = new Intent(getActivity(), History.class);
					startActivity(intent);
					break;
				// Copies the newest reading into the per-second local series. Readings that arrive
				// between ticks are thus sampled once a second, not averaged, and the same value
				// repeats if none arrived.
				case MSG_SECORD:
					real_heart_local.add(heart_strs.get(heart_strs.size() - 1));
					if (local_heart.length() == 0) {
						local_heart.append("" + heart_strs.get(heart_strs.size() - 1));
					} else {
						local_heart.append(",");
						local_heart.append("" + heart_strs.get(heart_strs.size() - 1));
					}
					real_toco_local.add(toco_strs.get(heart_strs.size() - 1));
					if (local_toco.length() == 0) {
						local_toco.append("" + toco_strs.get(heart_strs.size() - 1));
					} else {
						local_toco.append(",");
						local_toco.append("" + toco_strs.get(heart_strs.size() - 1));
					}
					heart.setText(heart_strs.get(heart_strs.size() - 1));
					toco.setText(toco_strs.get(heart_strs.size() - 1));
					time.setText(timeFormat(current_secord));
					// stop automatically once the configured monitoring duration has passed
					if (Utils.getSharedInt(getActivity(), Utils.STRING_CHECKED_2) == 0 && current_secord > ((Utils.getSharedInt(getActivity(), Utils.STRING_CHECKED) + 2) * 10 * 60)) {
						// With STRING_CHECKED at 0 the limit is (0+2)*10*60 = 1200 s, so the
						// 1201st tick stops the recording; a value of 1 gives 1800 s. When
						// STRING_CHECKED_2 is non-zero there is no automatic stop.
						stopRecord();
					}
					break;
			}
		}
	};
	private MyProgressDialog myProgressDialog;
	private PlayWaveView playView;
	private ValueView lineView;
	private TOCOWaveView tocoWaveView;
	private ValueView lineView2;
	private HorizontalScrollView horizontal;
	private HorizontalScrollView horizontal2;
	private LinearLayout line;
	/**
	 * len counts the pixels drawn so far and len1 is the current scroll target. initView seeds
	 * both with one data step, and stopRecord resets both to 0.
	 */
	private int len = 0;
	private int len1 = 0;
	private RelativeLayout relativeLayout, relativeLayout2;

	/**
	 * Comma-joined per-second samples, saved as the record's fetalheart and toco fields.
	 */
	private StringBuffer local_heart = new StringBuffer();
	private StringBuffer local_toco = new StringBuffer();

	/**
	 * Comma-joined readings as they arrive, with service_time holding milliseconds since starttime
	 * for each. These are the series sent to the server.
	 */
	private StringBuffer service_heart = new StringBuffer();
	private StringBuffer service_toco = new StringBuffer();
	private StringBuffer service_time = new StringBuffer();

	private BatteryReceiver batteryReceiver;
	private List<String> real_heart, real_toco, heart_time, real_heart_local, real_toco_local;
	/**
	 * Wall-clock start of the recording. It is also the key that TableDataUtil uses to attach the
	 * server id and read state to the saved row.
	 */
	private long starttime;

	/**
	 * Point buffers handed to the wave views. moveData is rebuilt from time_str on every frame,
	 * while heartData and tocoData only grow until stopRecord clears them.
	 */
	private WaveData heartData = new WaveData();
	private WaveData tocoData = new WaveData();
	private WaveData moveData = new WaveData();
	private Handler runnableHandler = new Handler();
	private LinearLayout line2;

	/**
	 * Needs at least one entry in heart_strs and toco_strs. The start branch of onClick returns
	 * early when heart_strs is empty, and this loop is only posted after that check.
	 */
	private Runnable waveRunnable = new Runnable() {
		@Override
		public void run() {
			heartData.addData(Integer.parseInt(heart_strs.get(heart_strs.size() - 1)));
			tocoData.addData(Integer.parseInt(toco_strs.get(toco_strs.size() - 1)));
			// Movements are re-added in full each frame, so the marker list always matches
			// time_str exactly.
			moveData.clearData();
			if (time_str.size() > 0) {
				for (int i = 0; i < time_str.size(); i++) {
					moveData.addData(Integer.parseInt(time_str.get(i)));
				}
			}
			// The wave view is removed and re-added each second so the container re-lays it out at
			// its new width.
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
			// Scrolling starts only after 80 data steps of width. For example, with getData_len()
			// rounding to 5, len passes 400 after about 80 frames, and from then on both strips
			// slide 5 px per second in step.
			if (len >= Math.round(playView.getData_len()) * 80) {
				horizontal.smoothScrollTo(len1, 0);
				horizontal2.smoothScrollTo(len1, 0);
				len1 = len1 + Math.round(playView.getData_len());
			}
			len = len + Math.round(playView.getData_len());
			// Reposts itself every 1000 ms. It stops only through removeCallbacks in stopRecord or
			// onDestroy.
			runnableHandler.postDelayed(waveRunnable, 1000);
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initView must run before the fields below are used, because it builds the wave views and
		// the scroll views that waveRunnable and stopRecord touch.
		View view = inflater.inflate(R.layout.fetalheart_record2, container, false);
		initView(view);
		heart = (TextView) view.findViewById(R.id.fetalheart);
		toco = (TextView) view.findViewById(R.id.toco);
		move = (TextView) view.findViewById(R.id.move);
		time = (TextView) view.findViewById(R.id.time);
		start_lable = (TextView) view.findViewById(R.id.start_lable);
		back = (TextView) view.findViewById(R.id.back);
		back.setOnClickListener(this);
		history = (TextView) view.findViewById(R.id.history);
		history.setOnClickListener(this);
		settting = (TextView) view.findViewById(R.id.settting);
		settting.setOnClickListener(this);
		record_move = (TextView) view.findViewById(R.id.record_move);
		record_move.setOnClickListener(this);
		start = (LinearLayout) view.findViewById(R.id.start);
		start.setOnClickListener(this);
		upload = (LinearLayout) view.findViewById(R.id.upload);
		upload.setOnClickListener(this);
		check_line = (LinearLayout) view.findViewById(R.id.check_line);
		check_line.setVisibility(View.INVISIBLE);
		// The device comes from the hosting activity's intent extra, so the activity must have
		// been started with BluetoothDevice.EXTRA_DEVICE for this to be non-null.
		mBtDevice = getActivity().getIntent().getParcelableExtra(
				BluetoothDevice.EXTRA_DEVICE);

		// Registration lasts until onDestroy, so readings keep arriving while the fragment is
		// paused.
		EventBus.getDefault().register(this);
		myProgressDialog = new MyProgressDialog(getActivity());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		isBlueToothLink = true;
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BatteryReceiver();
		// Registered here and unregistered in onPause, so the phone battery level is updated only
		// while the screen is resumed.
		getActivity().registerReceiver(batteryReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		getActivity().unregisterReceiver(batteryReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Leaving mid-recording still ends the session on the server and saves and uploads what
		// was collected. The loops are cancelled first so no tick runs after the upload has been
		// built.
		if (begin) {
			mTimer.cancel();
			runnableHandler.removeCallbacks(waveRunnable);
			handler.removeMessages(MSG_SECORD);
			postMessage(3);
			sendToServer();
		}

		super.onDestroy();
	}

	/**
	 * greenrobot EventBus delivers onEventMainThread on the UI thread, so views and the buffers
	 * can be touched here directly.
	 */
	public void onEventMainThread(EventDispatch event) {
		if (event.getType() == EventDispatch.Type.RECEIVE_BLURTOOTHDATA) {
			heart_strs.add(event.getmBluetoothData().getHeart() + "");
			toco_strs.add(event.getmBluetoothData().getToco() + "");
			System.out.println("当前胎心仪电量：" + event.getmBluetoothData().getBattery());
			// A device battery value of 1 or less triggers a warning. The message also mentions
			// the phone when the phone is at 20% or less, and a phone below 20% alone gets its own
			// warning.
			if (low_battery_tip) {
				if (event.getmBluetoothData().getBattery() <= 1) {
					String message;
					if (phone_battery_level > 20) {
						message = "胎心仪电量过低，请及时充电！";
					} else {
						message = "胎心仪和手机电量都过低，请及时充电！";
					}
					AlertDialog dialog = new AlertDialog.Builder(getActivity()).
							setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
					dialog.show();
				} else if (phone_battery_level < 20) {
					AlertDialog dialog = new AlertDialog.Builder(getActivity()).
							setTitle("提示").setMessage("手机电量过低，请及时充电！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
					dialog.show();
				}
				low_battery_tip = false;
			}
			// Before start the reading is only displayed. The timer tick takes over the text views
			// during a recording.
			if (!begin) {
				heart.setText(heart_strs.get(heart_strs.size() - 1));
				toco.setText(toco_strs.get(heart_strs.size() - 1));
			} else {
				real_heart.add(event.getmBluetoothData().getHeart() + "");
				if (service_heart.length() == 0) {
					service_heart.append("" + event.getmBluetoothData().getHeart());
				} else {
					service_heart.append(",");
					service_heart.append("" + event.getmBluetoothData().getHeart());
				}
				real_toco.add(event.getmBluetoothData().getToco() + "");
				if (service_toco.length() == 0) {
					service_toco.append("" + event.getmBluetoothData().getToco());
				} else {
					service_toco.append(",");
					service_toco.append("" + event.getmBluetoothData().getToco());
				}
				// Each sample's time is measured from starttime in milliseconds. For example, a
				// reading received 2.5 s after start records "2500".
				heart_time.add(String.valueOf(System.currentTimeMillis() - starttime));
				if (service_time.length() == 0) {
					service_time.append(String.valueOf(System.currentTimeMillis() - starttime));
				} else {
					service_time.append(",");
					service_time.append(String.valueOf(System.currentTimeMillis() - starttime));
				}
				// postMessage throttles this to one live upload per second and adds any pending
				// movement flag.
				postMessage(1, event.getmBluetoothData().getHeart(), event.getmBluetoothData().getToco());
			}
		}
		// The OK button also sets result 100 on the hosting activity. It does not stop a recording
		// that is in progress.
		if (event.getType() == EventDispatch.Type.BLUETOOTH_UNLINK) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("蓝牙已断开连接,请重新连接").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isBlueToothLink = false;
					getActivity().setResult(100);
				}
			}).create();
			dialog.show();
		}
	}

	/**
	 * Same counting as the record_move tap, except that it does not flag a movement for the next
	 * live upload.
	 */
	public void addCount() {
		current_count = current_count + 1;
		move.setText(String.valueOf(current_count));
		time_str.add(String.valueOf(current_secord));
	}

	/**
	 * Time of the last live upload, used by postMessage case 1 to skip readings that arrive within
	 * 1000 ms of it.
	 */
	private long lastSendTimeMillis = 0;

	/**
	 * Set by a movement tap and cleared when the next live upload sends it as fetalMove "1", so
	 * each tap is reported once.
	 */
	private boolean hasMove = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.record_move:
				if (begin) {
					current_count = current_count + 1;
					time_str.add(String.valueOf(current_secord));
					move.setText(String.valueOf(current_count));
					postMessage(2);
				}
				break;
			case R.id.start:

				if (!begin) {
					// No reading has ever arrived. After a 500 ms pause, posting BLUETOOTH_UNLINK
					// makes this fragment's own event method show the disconnect dialog.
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

					// New buffers are created rather than cleared, so a previous recording's data
					// is dropped before anything new is appended.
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
					// A daemon timer with no delay, so the first tick runs at once and the display
					// shows 00:01 straight away.
					mTimer = new Timer(true);
					mTimerTask = new MyTimerTask();
					mTimer.schedule(mTimerTask, 0, 1 * 1000);
					check_line.setVisibility(View.VISIBLE);
					start_lable.setText("完成监测");
					back.setAlpha(0.5f);
					history.setAlpha(0.5f);
					settting.setAlpha(0.5f);
					runnableHandler.post(waveRunnable);
					// Case 0 tells the server that a session has started for this device serial.
					postMessage(0);
				} else {
					// 10*60*2 = 1200 s. Stopping before 20 minutes asks for confirmation, while a
					// later tap stops at once.
					if (current_secord < 10 * 60 * 2) {
						AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("监护时长不足20分钟，确定要结束吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stopRecord();
							}
						}).setNegativeButton("取消", null).create();
						dialog.show();
					} else {
						stopRecord();
					}
				}
				break;
			case R.id.upload:
				sendToServer();
				break;
		}
	}

	/**
	 * Builds and uploads the record on a new thread, then resets the waveforms, counters, scroll
	 * position and buttons on the caller's thread. The upload reads the buffers, which are
	 * replaced only at the next start, not here.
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
		runnableHandler.removeCallbacks(waveRunnable);
		heartData.clearData();
		tocoData.clearData();
		moveData.clearData();
		current_count = 0;
		move.setText(String.valueOf(current_count));
		len = 0;
		len1 = 0;
		horizontal.smoothScrollTo(0, 0);
		horizontal2.smoothScrollTo(0, 0);
		begin = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		// Case 3 tells the server that the live session has ended.
		postMessage(3);
		start_lable.setText("开始监测");
		begin = false;
		back.setAlpha(1f);
		history.setAlpha(1f);
		settting.setAlpha(1f);
		check_line.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs on the Timer's own thread. It only bumps the second counter and hands all UI work to
	 * handler through MSG_SECORD.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			System.out.println("RecordActivity =>  显示蓝牙数据");
			current_secord = current_secord + 1;
			Message message = Message.obtain();
			message.what = MSG_SECORD;
			handler.sendMessage(message);
		}
	}

	/**
	 * Zero-pads both parts and does not roll minutes into hours. For example, 125 gives "02:05"
	 * and 3725 gives "62:05".
	 */
	private String timeFormat(int second) {
		String time = "";
		int min = second / 60;
		int sec = second % 60;
		if (min < 10) {
			time = time + "0" + min + ":";
		} else {
			time = time + min + ":";
		}
		if (sec < 10) {
			time = time + "0" + sec;
		} else {
			time = time + sec;
		}
		return time;
	}

	class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer percent. For example, level 45 with scale 50 gives 90, and a broadcast
				// without these extras gives 0.
				phone_battery_level = level * 100 / scale;
				System.out.println("手机电池电量为" + (level * 100 / scale) + "%");
			}
		}
	}

	/**
	 * Saves the record locally first, with server id -1 and read state -1, so it exists even when
	 * the upload fails. Then it either reports no network through handler code 2 or posts the
	 * service series.
	 */
	private void sendToServer() {
		System.out.println("sendToServer 1==>"
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()));
		String heart = local_heart.toString();
		String toco = local_toco.toString();
		String move = "";
		// Joins the movement seconds with commas and no trailing comma. For example, taps at 12
		// and 40 s give "12,40", and no taps give an empty string.
		for (int i = 0; i < time_str.size(); i++) {
			move = move + time_str.get(i);
			if (i != time_str.size() - 1) {
				move = move + ",";
			}
		}
		String serviceheart = service_heart.toString();
		String servicetoco = service_toco.toString();
		String servicetime = service_time.toString();
		MD5Util.MD5(URLUtils.userid + starttime + "SALT_PLACEHOLDER");
		TableData tableData = new TableData();
		tableData.setStart_time(starttime);
		tableData.setEnd_time(System.currentTimeMillis());
		// 280 minus the days from now until the stored date. For example, a stored date 40 days
		// ahead gives 240; this call needs a parseable date under STRING_PREGDAY.
		tableData.setDay(280 - Days.daysBetween(DateTime.now(), DateTime.parse(Utils.getSharedString(getActivity(), Utils.STRING_PREGDAY))).getDays());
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
		System.out.println("sendToServer 2==>"
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()));
		TableDataUtil.addTabelData(getActivity(), tableData);
		System.out.println("sendToServer 3==>"
				+ new SimpleDateFormat("HH:mm:ss").format(new Date()));
		// Code 2 shows the failure toast, closes the progress dialog and opens History, where the
		// saved row remains.
		if (!Utils.isNetworkConnected(getActivity())) {
			handler.sendEmptyMessage(2);
		} else {
			Map<String, String> maps = new HashMap<>();
			maps.put("device_id", Utils.getSharedString(getActivity(), Utils.STRING_SN));
			maps.put("udid", Utils.getIMEI(getActivity()));
			maps.put("start_time", String.valueOf(starttime));
			maps.put("fetalHeart", serviceheart);
			maps.put("fetalUterinecontraction", servicetoco);
			maps.put("fetalMove", move);
			maps.put("patient_id", Utils.getSharedString(getActivity(), Utils.STRING_PATIENT_ID));
			maps.put("timeArr", servicetime);
			System.out.println("sendToServer 4==>"
					+ new SimpleDateFormat("HH:mm:ss").format(new Date()));
			// Kept for the answer, which may come after the fragment has left its activity.
			final Context context = getActivity();
			OkHttpHelper.getInstance().post("https://monitor-api.example/index.php/v2/Fetal/uploadOutFetal", maps, new Delegate() {
				@Override
				public void onFailure(Request request, IOException e) {
					System.out.println("Record onFailure => " + e.toString());
					handler.sendEmptyMessage(2);
				}

				@Override
				public void onSuccess(Response response) {
					JSONObject jsonObject;
					try {
						String content = response.body().string();
						System.out.println("Record onSuccess => " + content);
						jsonObject = new JSONObject(content);
						// On status 200 the response's msg value is the server id. It and read
						// state 0 are written to the row whose start time matches this recording.
						if (jsonObject.getInt("status") == 200) {
							myProgressDialog.closeDialog();
							handler.sendEmptyMessage(0);
							int serviceid = jsonObject.getInt("msg");
							TableDataUtil.modifyService(context, starttime, serviceid);
							TableDataUtil.modifyReadState(context, starttime, 0);
							if (isBlueToothLink && isAdded()) {
								Intent intent = new Intent(getActivity(), History.class);
								startActivity(intent);
							}

						} else {
							// Any other status leaves the row with server id -1 and shows the
							// upload button for a manual retry.
							myProgressDialog.closeDialog();
							handler.sendEmptyMessage(1);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						// Unreadable or non-JSON bodies are handled the same way as having no
						// network.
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
	 * Builds the heart wave view with its axis and the toco wave view with its axis inside the
	 * inflated layout.
	 */
	private void initView(View view) {
		line = (LinearLayout) view.findViewById(R.id.line);
		relativeLayout = (RelativeLayout) view.findViewById(R.id.rela);
		horizontal = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView1);
		if (line.getChildCount() != 0) {
			line.removeView(view);
		}
		playView = new PlayWaveView(getActivity());
		len = Math.round(playView.getData_len());
		len1 = Math.round(playView.getData_len());
		line.addView(playView);
		playView.setData(heartData, moveData, 200, 60, new PlayWaveView.CallBack() {
			@Override
			public void success() {

			}
		});
		lineView = new ValueView(getActivity(), 10, 40, 16, 200);
		relativeLayout.addView(lineView);
		lineView.invalidate();
		line2 = (LinearLayout) view.findViewById(R.id.line2);
		relativeLayout2 = (RelativeLayout) view.findViewById(R.id.rela2);
		lineView2 = new ValueView(getActivity(), 20, 20, 10, 100);
		relativeLayout2.addView(lineView2);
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
		// Both scroll views consume every touch, so only waveRunnable's smoothScrollTo calls move
		// them.
		horizontal.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		horizontal2 = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView2);
		horizontal2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Takes an action code first, followed by extra values. 0 starts a session, 1 sends a live
	 * heart and toco pair as params[1] and params[2], 2 only flags a movement, and 3 ends the
	 * session.
	 */
	private void postMessage(int... params) {
		String url = "";
		Map<String, String> maps = new HashMap<>();
		switch (params[0]) {
			case 0:
				url = "https://monitor-api.example/index.php/v2/Fetal/start";
				maps.put("device_id", Utils.getSharedString(getActivity(), Utils.STRING_SN));
				break;

			case 1:
				// real-time upload is throttled to at most once per second
				if (System.currentTimeMillis() - lastSendTimeMillis >= 1000) {
					lastSendTimeMillis = System.currentTimeMillis();
					url = "https://monitor-api.example/index.php/v2/Fetal/uploadFetal_realtime";
					maps.put("device_id", Utils.getSharedString(getActivity(), Utils.STRING_SN));
					maps.put("id", System.currentTimeMillis() + "");
					maps.put("fetalHeart", params[1] + "");
					maps.put("fetalUterinecontraction", params[2] + "");
					// A movement tapped since the last sent reading is reported once, as "1", on
					// the next reading that passes the throttle.
					maps.put("fetalMove", hasMove ? "1" : "0");
					hasMove = false;
				} else {
					return;
				}
				break;

			case 2:
				hasMove = true;
				return;

			case 3:
				url = "https://monitor-api.example/index.php/v2/Fetal/end";
				maps.put("device_id", Utils.getSharedString(getActivity(), Utils.STRING_SN));
				break;
		}
		// Failures and non-200 answers are ignored, so live and session messages are sent once
		// without retry.
		OkHttpHelper.getInstance().post(url, maps, new Delegate() {
			@Override
			public void onFailure(Request request, IOException e) {
			}

			@Override
			public void onSuccess(Response response) {
				JSONObject jsonObject;
				try {
					String content = response.body().string();
					jsonObject = new JSONObject(content);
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
}
