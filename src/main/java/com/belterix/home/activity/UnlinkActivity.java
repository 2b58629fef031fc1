/*
 * Drives a Bluetooth monitoring screen: it discovers nearby devices whose name contains "LHFH",
 * binds BluetoothService for the chosen one, shows heart and toco readings that arrive as EventBus
 * events, and records a session. Readings flow from onEventMainThread into string lists.
 * check_toco holds the start button back until toco stays settled for 10 s. start_record then runs
 * a 1 s Timer, a 1 s chart runnable and a watchdog thread that tears the session down once
 * readings stop for a second. Stopping stores the session through TableDataUtil and opens the
 * history screen, and each resume asks a server for record ids to mark in the local table.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.event.ReceiveBluetoothData;
import com.belterix.home.receiver.MediaButtonReceiver;
import com.belterix.home.service.BluetoothService;
import com.belterix.home.util.Delegate;
import com.belterix.home.util.MD5Util;
import com.belterix.home.util.OkHttpHelper;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.Utils;
import com.belterix.home.view.PlayWaveView2;
import com.belterix.home.view.WaveData;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

public class UnlinkActivity extends Activity implements View.OnClickListener{
	// control
	private RelativeLayout head;
	private ImageView history, personal;
	private TextView title,heart,toco;
	private RelativeLayout unconnect_rela, connect_rela, number;
	private LinearLayout progressBar;
	private TextView connect_btn,tip_link_fail;
	private LinearLayout time_line, move_line;
	private TextView time, count;
	private ImageView record;
	private TextView start, stop, up_bpm, down_bpm, text1, text2,wait_btn;
	private LinearLayout line;
	private HorizontalScrollView horizontal;
	// toco 正常范围
	private static final int TOCO_RANGE = 4;
	private static final int BASE_TOCO = 10;
	private PlayWaveView2 playView;
	private RelativeLayout relativeLayout;
	/**
	 * heartData gets one heart value per second from waveRunnable, and moveData gets the recording
	 * second of each movement mark; playView draws both.
	 */
	private WaveData heartData = new WaveData();
	private WaveData moveData = new WaveData();
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice mBluetoothDevice;
	// 搜索蓝牙
	private boolean searchingFlag = true;
	/**
	 * Loop flag for the busy wait in searchSetting: SearchStart sets it true and searchSetting
	 * clears it once the 5 s window ends.
	 */
	private boolean startDiscover = false;
	private long startSearchTime,startRecordTime;
	/**
	 * Created once in onCreate and never cleared here, so devices found by an earlier search stay
	 * in the list for later searches.
	 */
	List<BluetoothDevice> deviceBt;
	ArrayList<String> bluetoothsList;

	public SearchStart _searchStart;
	/**
	 * Volatile because the watchdog thread from check_have_data reads it while the main thread
	 * writes it; true only between start_record and stop_record or a data timeout.
	 */
	private volatile boolean begin = false;
	/**
	 * heart_strs and toco_strs get one entry per reading, always appended in pairs, so the same
	 * index reads matching samples; time_str holds the second of each movement mark.
	 */
	private List<String> heart_strs = new ArrayList<String>();
	private List<String> toco_strs = new ArrayList<String>();
	private List<String> time_str = new ArrayList<String>();
	// 计时
	private int current_count = 0;
	/**
	 * Written by the Timer thread in MyTimerTask and read on the main thread when marks are added
	 * or the time label is drawn.
	 */
	private int current_secord = 0;
	private Timer mTimer;
	private MyTimerTask mTimerTask;
	/**
	 * 0x10 is 16, distinct from MSG_SERVICE_INFOR (10), so the two handler cases never collide.
	 */
	private final int MSG_SECORD = 0x10;
	// lines
	private List<String> real_heart_local;
	private List<String> real_toco_local;
	private List<String> heart_time;
	private List<String> real_heart;
	private List<String> real_toco;
	// 判断是否仍在接收数据
	private volatile long lastRecDataTime = 0;
	private boolean check_done = false;
	private String[] waitString = new String[] { "正在准备", "正在准备.", "正在准备..", "正在准备..." };
	private int wait = 0;
	/**
	 * Start of the current settled-toco window; zero until the first binding is handled in
	 * MSG_SERVICE_INFOR, and check_toco will not finish while it is zero.
	 */
	private long startCheckTocoTime = 0;
	/**
	 * Cycles wait through 0, 1, 2, 3 and back to 0, asks the handler to redraw the label, and
	 * reposts itself every second until check_toco or onDestroy removes it.
	 */
	private Runnable waitRunnale = new Runnable() {

		@Override
		public void run() {
			wait++;
			if (wait > 3)
				wait = 0;
			handler.sendEmptyMessage(0x65);
			runnableHandler.postDelayed(waitRunnale, 1000);
		}
	};
	/**
	 * Registered per search by SearchStart for ACTION_FOUND; a device is added only once and only
	 * when its name is non-null and contains "LHFH", so nameless devices are skipped.
	 */
	private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (!deviceBt.contains(device)) {
				String mdeviceName = device.getName();
				// 获得device名称，根据名称过滤所需要的蓝牙设备
				if (mdeviceName != null && mdeviceName.contains("LHFH"))
					deviceBt.add(device);
			}
		}
	};
	// service
	public boolean serveiceBindFlag = false;

	/**
	 * Hands the selected device and callback to the service before starting it. Setting first lets
	 * the next MSG_SERVICE_INFOR switch the screen to the connected state once for this binding.
	 */
	private ServiceConnection mSCon = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothService = ((BluetoothService.BluetoothBinder) service)
					.getService();
			mBluetoothService.setBluetoothDevice(mBluetoothDevice);
			mBluetoothService.setCallback(mCallback);
			mBluetoothService.start();
			first = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothService = null;
		}
	};
	private boolean first = true;
	/**
	 * Main-thread handler that applies UI changes requested from the search thread, the Timer
	 * thread, the watchdog thread and the event path.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by SearchStart when discovery begins: shows the progress view and hides the
			// connect button and any earlier failure tip.
			case 0:
				progressBar.setVisibility(View.VISIBLE);
				connect_btn.setVisibility(View.GONE);
				tip_link_fail.setVisibility(View.INVISIBLE);
				connect_rela.setVisibility(View.GONE);
				break;
			case MSG_ERR:
				break;
			// Sent by searchSetting when the 5 s window found no matching device.
			case 1:
				Utils.displayMsg(UnlinkActivity.this, "搜索失败请重新搜索");
				progressBar.setVisibility(View.INVISIBLE);
				connect_btn.setVisibility(View.VISIBLE);
				if (_searchStart != null) {
					_searchStart.interrupt();
					_searchStart = null;
				}
				break;
			// Sent for every reading, but the first flag limits the switch to the first reading
			// after a binding. That switch clears session data through changeState, restarts the
			// waiting animation and opens a new toco window.
			case MSG_SERVICE_INFOR:
				if (mBluetoothService != null) {
					if (first) {
						unconnect_rela.setVisibility(View.GONE);
						connect_rela.setVisibility(View.VISIBLE);
						changeState(true);
						first = false;

						runnableHandler.post(waitRunnale);
						startCheckTocoTime = System.currentTimeMillis();
						check_done = false;
					}
				}
				break;
			// Sent by the watchdog once readings stop: shows the disconnected look, unbinds the
			// service, ends the recording, stops the chart and brings back the connect button.
			case 0x64:
				head.setBackgroundColor(Color.parseColor("#39394b"));
				title.setText("未连接胎心仪");
				number.setBackgroundColor(Color.parseColor("#39394b"));
				up_bpm.setTextColor(Color.parseColor("#303041"));
				down_bpm.setTextColor(Color.parseColor("#303041"));
				playView.setBackgroundColor(false);
				unbindFhrDervice();
				tip_link_fail.setVisibility(View.VISIBLE);
				stop_record();
				runnableHandler.removeCallbacks(waveRunnable);
				text1.setTextColor(Color.parseColor("#d4d4d4"));
				text2.setTextColor(Color.parseColor("#d4d4d4"));
				time.setTextColor(Color.parseColor("#d4d4d4"));
				count.setTextColor(Color.parseColor("#d4d4d4"));
				record.setBackgroundResource(R.drawable.link_fail);
				start.setVisibility(View.INVISIBLE);
				stop.setVisibility(View.INVISIBLE);
				connect_btn.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				unconnect_rela.setVisibility(View.VISIBLE);
				break;
			// Each timer tick copies the latest reading into the 1 Hz lists and refreshes the
			// labels. The start button only appears after readings have arrived, so the lists are
			// not empty here.
			case MSG_SECORD:
				real_heart_local.add(heart_strs.get(heart_strs.size() - 1));
				real_toco_local.add(toco_strs.get(heart_strs.size() - 1));
				heart.setText(heart_strs.get(heart_strs.size() - 1));
				toco.setText(toco_strs.get(heart_strs.size() - 1));
				time.setText(timeFormat(current_secord));
				break;
			case 0x65:
				wait_btn.setText(waitString[wait]);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Toco counts as settled only within BASE_TOCO ± TOCO_RANGE, i.e. 6 to 14 inclusive. A reading of 15
	 * or 5 restarts the 10 s window. After 10 s of settled readings the start button replaces the
	 * waiting label. Once check_done is set, the check is not repeated until the next binding.
	 */
	private void check_toco(int toco){
		if (check_done)
			return;

		if (Math.abs(toco - BASE_TOCO) > TOCO_RANGE) {
			startCheckTocoTime = System.currentTimeMillis();
			return;
		}

		// The check only runs when a reading arrives. If the window opened at t, the start button
		// appears on the first settled reading at or after t + 10 s.
		if ((System.currentTimeMillis() - startCheckTocoTime) >= (10 * 1000)) {
			// Guards the first reading after a binding: MSG_SERVICE_INFOR is still queued, so with
			// a zero start time the difference would already pass 10 s.
			if(startCheckTocoTime != 0){
				check_done = true;
				wait_btn.setVisibility(View.INVISIBLE);
				start.setVisibility(View.VISIBLE);
				runnableHandler.removeCallbacks(waitRunnale);
			}			
		}

	}

	/**
	 * Watchdog thread that spins while begin is true. When the last reading is at least 1 s old,
	 * it posts 0x64 and clears begin, which ends its own loop; stop_record ends it the same way.
	 */
	private void check_have_data() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (begin) {					
					// Reads the volatile time once so both tests use the same value; with the last
					// reading at 5000 ms the check fires from 6000 ms on.
					long lastTime = lastRecDataTime;
					if (System.currentTimeMillis() - lastTime >= 1000
							&& lastTime > 0) {
						handler.sendEmptyMessage(0x64);
						begin = false;
					}
				}
			}
		}).start();
	}

	BluetoothService.Callback mCallback = new BluetoothService.Callback() {

		@Override
		public void linkSuccess() {
		}

		@Override
		public void dispInfor(String infor) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.clear();
			bundle.putString("infor", infor);
			msg.setData(bundle);
			msg.what = MSG_SERVICE_INFOR;
		}
	};
	// mService
	BluetoothService mBluetoothService = null;
	private final int MSG_ERR = 0x2;
	private final int MSG_SERVICE_INFOR = 10;
	/**
	 * Separate handler for the repeating runnables, so removeCallbacks on it cancels waitRunnale
	 * and waveRunnable without touching the message handler.
	 */
	private Handler runnableHandler = new Handler();
	/**
	 * Scroll target in the chart's units: seeded from playView's data length in onCreate and grown
	 * by that length after each scroll, so each scroll goes to the value from the step before.
	 */
	private int len = 0;
	/**
	 * Runs every second while recording. It appends the latest heart reading to heartData, re-adds
	 * playView so line holds only it, redraws, then scrolls right.
	 */
	private Runnable waveRunnable = new Runnable() {

		@Override
		public void run() {

			heartData.addData(Integer.parseInt(heart_strs
					.get(heart_strs.size() - 1)));
			if (line.getChildCount() != 0)
				line.removeView(playView);
			line.addView(playView);
			playView.setData(heartData, moveData, 160, 120,
					new PlayWaveView2.CallBack() {
						public void success() {

						}
					});
			// 滚动到最右边
			horizontal.smoothScrollTo(len, 0);
			len = len + Math.round(playView.getData_len());
			runnableHandler.postDelayed(waveRunnable, 1000);
		}
	};

	private AudioManager mAudioManager;
	private ComponentName mComponentName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_unlink);
		ApplicationEx.getInstance().addActivity(this);
		head = (RelativeLayout) findViewById(R.id.head);
		history = (ImageView) findViewById(R.id.history);
		history.setOnClickListener(this);
		personal = (ImageView) findViewById(R.id.personal);
		personal.setOnClickListener(this);
		number = (RelativeLayout) findViewById(R.id.number);
		title = (TextView) findViewById(R.id.title);
		heart = (TextView) findViewById(R.id.heart);
		toco = (TextView) findViewById(R.id.gongsuo);
		unconnect_rela = (RelativeLayout) findViewById(R.id.unconnect_rela);
		connect_rela = (RelativeLayout) findViewById(R.id.connected_rela);
		progressBar = (LinearLayout) findViewById(R.id.connecting);
		connect_btn = (TextView) findViewById(R.id.connect_btn);
		connect_btn.setOnClickListener(this);
		time_line = (LinearLayout) findViewById(R.id.time_line);
		time = (TextView) findViewById(R.id.time);
		move_line = (LinearLayout) findViewById(R.id.move_line);
		count = (TextView) findViewById(R.id.count);
		record = (ImageView) findViewById(R.id.record);
		record.setOnClickListener(this);
		start = (TextView) findViewById(R.id.start);
		start.setOnClickListener(this);
		stop = (TextView) findViewById(R.id.stop);
		stop.setOnClickListener(this);
		up_bpm = (TextView) findViewById(R.id.up_bpm);
		down_bpm = (TextView) findViewById(R.id.down_bpm);
		tip_link_fail = (TextView) findViewById(R.id.tip_link_fail);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		wait_btn = (TextView)findViewById(R.id.wait_btn);
		line = (LinearLayout) findViewById(R.id.line);
		relativeLayout = (RelativeLayout) findViewById(R.id.rela);
		horizontal = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);				
		// set view
		if (line.getChildCount() != 0)
			line.removeView(playView);
		playView = new PlayWaveView2(UnlinkActivity.this);
		// playView is created here, so the scroll target starts from the length of its empty data.
		len = Math.round(playView.getData_len());
		line.addView(playView);
		playView.setData(heartData, moveData, 160, 120,
				new PlayWaveView2.CallBack() {
					public void success() {

					}
				});
		// Starts in the disconnected look; the connected look comes only after a service binding
		// delivers readings.
		changeState(false);
		deviceBt = new ArrayList<BluetoothDevice>();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Media button component, registered in onResume and again or removed by HeadSetReceiver
		// on plug changes.
		mComponentName = new ComponentName(getPackageName(),MediaButtonReceiver.class.getName());
		// Paired with the unregister in onDestroy; onEventMainThread follows the EventBus naming
		// rule for delivery on the main thread.
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Handles readings and headset hook events. Outside a recording each reading only updates the
	 * labels, because MSG_SECORD drives them during one. During a recording it refreshes the
	 * watchdog time and stores the raw values with their offset from startRecordTime.
	 */
	public void onEventMainThread(EventDispatch event) {
		if(event.getType() == EventDispatch.Type.RECEIVE_BLURTOOTHDATA){
			// Sent before the reading is stored; the handler runs it later, so check_toco below
			// still sees the old window start time.
			handler.sendEmptyMessage(MSG_SERVICE_INFOR);
			ReceiveBluetoothData data = event.getmBluetoothData();
			System.out.println("onEventMainThread===>"+data.getHeart() + "..." + data.getToco());
			heart_strs.add(String.valueOf(data.getHeart()));
			toco_strs.add(String.valueOf(data.getToco()));
			check_toco(data.getToco());
			if (!begin) {
				heart.setText(heart_strs.get(heart_strs.size() - 1));
				toco.setText(toco_strs.get(heart_strs.size() - 1));
			} else {// 数据接收流畅
				lastRecDataTime = System.currentTimeMillis();
				real_heart.add(String.valueOf(data.getHeart()));
				real_toco.add(String.valueOf(data.getToco()));
				heart_time.add(String.valueOf(System.currentTimeMillis()
						- startRecordTime));
			}
		}
		// A headset hook press counts as a movement mark only while recording, the same as the
		// record button.
		if(event.getType() == EventDispatch.Type.KEYCODE_HEADSETHOOK){
			if(begin){
				addCount();
			}
		}
	}
	
	/**
	 * true gives the connected look, clears the chart and the whole session through clear_data,
	 * and shows the waiting label with the start button hidden; false gives the disconnected look.
	 */
	private void changeState(boolean isconnect) {
		if (isconnect) {			
			head.setBackgroundColor(Color.parseColor("#e5466e"));
			title.setText("胎心监护");
			number.setBackgroundColor(Color.parseColor("#e5466e"));
			unconnect_rela.setVisibility(View.GONE);
			connect_rela.setVisibility(View.VISIBLE);
			up_bpm.setTextColor(Color.parseColor("#d22c56"));
			down_bpm.setTextColor(Color.parseColor("#d22c56"));
			if (_searchStart != null) {
				_searchStart.interrupt();
				_searchStart = null;
			}
			text1.setTextColor(Color.parseColor("#fa723e"));
			text2.setTextColor(Color.parseColor("#fa723e"));
			time.setTextColor(Color.parseColor("#fa723e"));
			count.setTextColor(Color.parseColor("#fa723e"));
			record.setBackgroundResource(R.drawable.record_move);
			wait_btn.setVisibility(View.VISIBLE);
			start.setVisibility(View.INVISIBLE);
			stop.setVisibility(View.INVISIBLE);
			heartData.clearData();
			clear_data();
			time_line.setVisibility(View.INVISIBLE);
			move_line.setVisibility(View.INVISIBLE);
			record.setVisibility(View.INVISIBLE);
		} else {
			tip_link_fail.setVisibility(View.INVISIBLE);
			head.setBackgroundColor(Color.parseColor("#39394b"));
			title.setText("未连接胎心仪");
			number.setBackgroundColor(Color.parseColor("#39394b"));
			unconnect_rela.setVisibility(View.VISIBLE);
			connect_rela.setVisibility(View.GONE);
			up_bpm.setTextColor(Color.parseColor("#303041"));
			down_bpm.setTextColor(Color.parseColor("#303041"));
		}
		playView.setBackgroundColor(isconnect);
	}

	/**
	 * begin must be true before check_have_data or the watchdog loop would end at once.
	 * startRecordTime must be set before readings arrive so their offsets are measured from it.
	 */
	private void start_record() {
		start.setVisibility(View.INVISIBLE);
		stop.setVisibility(View.VISIBLE);
		time_line.setVisibility(View.VISIBLE);
		move_line.setVisibility(View.VISIBLE);
		record.setVisibility(View.VISIBLE);
		begin = true;
		startRecordTime = System.currentTimeMillis();
		current_secord = 0;
		personal.setAlpha(0.5f);
		history.setAlpha(0.5f);
		check_have_data();
		// Uses mTimer and mTimerTask from clear_data; a cancelled Timer or an already scheduled
		// TimerTask cannot be scheduled again, so clear_data must run between two recordings.
		startChartAndTimer();
	}

	/**
	 * Runs 500 ms after stop to show the start button again and clear both chart series.
	 */
	private void init_view() {
		start.setVisibility(View.VISIBLE);
		stop.setVisibility(View.INVISIBLE);
		time_line.setVisibility(View.INVISIBLE);
		move_line.setVisibility(View.INVISIBLE);
		record.setVisibility(View.INVISIBLE);
		runnableHandler.removeCallbacks(waveRunnable);
		heartData.clearData();
		moveData.clearData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history:
			// History and personal screens are blocked during a recording, when start_record also
			// dims both icons to half alpha.
			if(!begin){
				Intent intent = new Intent(UnlinkActivity.this,HistoryNewActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.start:
			start_record();
			break;
		case R.id.personal:
			if(!begin){
				Intent intent2 = new Intent(UnlinkActivity.this,PersonalCenterActivity.class);
				startActivity(intent2);
			}
			break;
		case R.id.connect_btn:
			startConnectDevice();
			break;
		case R.id.record:
			// Same effect as addCount: the mark stores the current second.
			if(begin){
				current_count++;
				time_str.add(String.valueOf(current_secord));
				count.setText(String.valueOf(current_count));
				moveData.addData(current_secord);
			}
			break;
		case R.id.stop:
			// Ends the recording before saving so no tick or reading changes the lists while
			// sendToServer joins them; sendToServer then opens the history screen.
			stop_record();
			sendToServer();
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					init_view();
				}
			}, 500);			
			break;
		}

	}

	private void stop_record() {
		// Clearing begin also ends the watchdog thread's loop.
		begin = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
	}

	private void startConnectDevice() {
		if (mBluetoothAdapter.isEnabled()) {
			// A new search thread is created when none exists or the previous one has finished.
			if (_searchStart == null || _searchStart.getState() == Thread.State.TERMINATED) {
				_searchStart = new SearchStart();
			}
			_searchStart.start();
		} else {
			// 蓝牙设备不可用，
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 0; onActivityResult checks only resultCode, so the enable result and
			// the device list result are told apart by their result codes.
			startActivityForResult(enableBtIntent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After the user turns Bluetooth on, the search starts just as in startConnectDevice.
		if (resultCode == Activity.RESULT_OK) {
			// 开启蓝牙成功
			if (_searchStart == null || _searchStart.getState() == Thread.State.TERMINATED) {
				_searchStart = new SearchStart();
			}
			_searchStart.start();
		}
		// A result code of 10 with data carries the chosen device in EXTRA_DEVICE; without a
		// device the search UI is reset so the user can retry.
		if (resultCode == 10 && data != null) {
			mBluetoothDevice = data
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (mBluetoothDevice == null) {
				Utils.displayMsg(this, "连接失败请重新搜索");
				progressBar.setVisibility(View.GONE);
				connect_btn.setVisibility(View.VISIBLE);
			} else {
				bindFhrService();
			}
		}
	}

	/**
	 * Runs on the SearchStart thread and busy-waits until 5 s have passed since discovery began.
	 * With two or more matches it opens the list screen for a choice. With exactly one it binds
	 * directly, and with none it posts message 1.
	 */
	private void searchSetting() {
		while (startDiscover) {
			if (System.currentTimeMillis() - startSearchTime >= 5000) {
				mBluetoothAdapter.cancelDiscovery();
				searchingFlag = false;
				unregisterBroadcastReceiver();
				// Example: two "LHFH" devices found open BluetoothListActivity with request code
				// 10, and the choice returns through onActivityResult.
				if (deviceBt.size() > 1) {
					Intent intent = new Intent(UnlinkActivity.this,
							BluetoothListActivity.class);
					intent.putParcelableArrayListExtra("device",
							(ArrayList<BluetoothDevice>) deviceBt);
					startActivityForResult(intent, 10);
				} else if (deviceBt.size() == 1) {
					mBluetoothDevice = deviceBt.get(0);
					bindFhrService();
				} else {
					handler.sendEmptyMessage(1);
				}
				startDiscover = false;
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFhrDervice();
		if(mComponentName != null){
			mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
		}
		mAudioManager = null;		
		mComponentName = null;
		begin = false;
		// mTimer is set by clear_data, which onResume runs before any recording.
		mTimer.cancel();
		runnableHandler.removeCallbacks(waveRunnable);
		runnableHandler.removeCallbacks(waitRunnale);
		EventBus.getDefault().unregister(this);
		unregisterReceiver(headSetReceiver);
	}

	public boolean getBindFlag() {
		return serveiceBindFlag;
	}

	private void bindFhrService() {
		Intent bindIntent = new Intent(this, BluetoothService.class);
		bindService(bindIntent, mSCon, Context.BIND_AUTO_CREATE);
		// Set on the bind request, not on connection, so unbindFhrDervice can release the binding
		// even before onServiceConnected runs.
		serveiceBindFlag = true;
	}

	public void unbindFhrDervice() {
		// The flag makes repeated calls, such as a data timeout followed by onDestroy, unbind only
		// once.
		if (serveiceBindFlag) {
			unbindService(mSCon);
			mBluetoothService = null;
			serveiceBindFlag = false;
		}
	}

	// 获取2位小于10的时间
	private String timeFormat(int second) {
		// Example: 125 gives min 2 and sec 5, so "02:05"; 3725 gives "62:05", as minutes are not
		// split into hours.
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
	// 保存到本地数据库
	// heart-real_heart_local 1hz
	// toco-real_toco_local 1hz
	private void sendToServer() {
		// Each list is joined with commas and no trailing comma; an empty list gives an empty
		// string.
		String heart = "";
		for (int i = 0; i < real_heart_local.size(); i++) {
			heart = heart + real_heart_local.get(i);
			if (i != real_heart_local.size() - 1) {
				heart = heart + ",";
			}
		}
		String toco = "";
		for (int i = 0; i < real_toco_local.size(); i++) {
			toco = toco + real_toco_local.get(i);
			if (i != real_toco_local.size() - 1) {
				toco = toco + ",";
			}
		}
		String move = "";
		for (int i = 0; i < time_str.size(); i++) {
			move = move + time_str.get(i);
			if (i != time_str.size() - 1) {
				move = move + ",";
			}
		}
		String serviceheart = "";
		for (int i = 0; i < real_heart.size(); i++) {
			serviceheart = serviceheart + real_heart.get(i);
			if (i != real_heart.size() - 1) {
				serviceheart = serviceheart + ",";
			}
		}
		String servicetoco = "";
		for (int i = 0; i < real_toco.size(); i++) {
			servicetoco = servicetoco + real_toco.get(i);
			if (i != real_toco.size() - 1) {
				servicetoco = servicetoco + ",";
			}
		}
		String servicetime = "";
		for (int i = 0; i < heart_time.size(); i++) {
			servicetime = servicetime + heart_time.get(i);
			if (i != heart_time.size() - 1) {
				servicetime = servicetime + ",";
			}
		}

		// Token is the MD5 of the user id, the recording start time and a fixed suffix, so each
		// record gets its own value.
		String token = MD5Util.MD5(URLUtils.userid
				+ String.valueOf(startRecordTime) + "YOUR_TOKEN_SALT");
		TableData tableData = new TableData();
		tableData.setStart_time(startRecordTime);
		tableData.setEnd_time(System.currentTimeMillis());
		// Example: if pregnantdate is 20 days after now, daysBetween gives 20 and day is 260; a
		// date in the past gives more than 280.
		tableData.setDay(280 - Days.daysBetween(DateTime.now(), DateTime.parse(URLUtils.pregnantdate)).getDays());
		// hasRead and serverid start at -1; requestResult later updates records through
		// TableDataUtil.modifyResult.
		tableData.setHasRead(-1);
		tableData.setFetalheart(heart);
		tableData.setMove(move);
		tableData.setToco(toco);
		tableData.setServiceheart(serviceheart);
		tableData.setServicetoco(servicetoco);
		// The movement string is stored twice, as the local and the service copy.
		tableData.setServicemove(move);
		tableData.setServicetime(servicetime);
		tableData.setToken(token);
		tableData.setServerid(-1);

		// Stored only in the local table; nothing is sent over the network in this method.
		TableDataUtil.addTabelData(this, tableData);
		// 跳转到历史页面
		Intent intent = new Intent(this, HistoryNewActivity.class);
		// The start time is passed on so the history screen can identify this record.
		intent.putExtra("time", startRecordTime);
		startActivity(intent);

	}

	private HeadSetReceiver headSetReceiver;

	/**
	 * Called from every onResume with a new receiver instance.
	 */
	public void regesiterBroadcastReceiver() {
		headSetReceiver = new HeadSetReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headSetReceiver, intentFilter);
	}

	class HeadSetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// For ACTION_HEADSET_PLUG, state 1 means plugged; any other value, including the
				// default 0, unregisters the media button receiver.
				int state = intent.getIntExtra("state", 0);
				if (state == 1) {
					System.out.println("耳机检测：on" + intent.getExtras());
					mAudioManager.registerMediaButtonEventReceiver(mComponentName);
				} else {
					System.out.println("耳机检测：off");
					mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
				}
			}

		}

	}

	/**
	 * Example: a mark at second 95 adds "95" to time_str and 95 to moveData, and the count label
	 * goes up by one.
	 */
	public void addCount() {
		current_count++;
		count.setText(String.valueOf(current_count));
		time_str.add(String.valueOf(current_secord));
		moveData.addData(current_secord);
	}
	
	public void unregisterBroadcastReceiver() {
		// The field is set in its declaration, so this always unregisters; it is called once per
		// search, matching the register in SearchStart.
		if (_foundReceiver != null) {
			unregisterReceiver(_foundReceiver);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Resets one session. A new daemon Timer and task are made because cancelled ones cannot be
	 * scheduled again. begin is cleared and the icons undimmed, and the 1 Hz and raw lists are
	 * replaced.
	 */
	private void clear_data() {
		// baseData
		 current_count = 0;
		 current_secord = 0;
		 lastRecDataTime = 0;
		 mTimer = new Timer(true);
		 mTimerTask = new MyTimerTask();
		 begin = false;
		 personal.setAlpha(1f);
		 history.setAlpha(1f);
		// lineData
		heart_strs.clear();
		toco_strs.clear();
		time_str.clear();

		heart.setText("0");
		toco.setText("0");
		count.setText("0");

		real_heart_local = new ArrayList<String>();
		real_toco_local = new ArrayList<String>();
		heart_time = new ArrayList<String>();
		real_heart = new ArrayList<String>();
		real_toco = new ArrayList<String>();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers a new headset receiver on each resume; onDestroy unregisters the one held in
		// headSetReceiver.
		regesiterBroadcastReceiver();
		mAudioManager.registerMediaButtonEventReceiver(mComponentName);
		requestResult();
		// A resume outside a recording clears the current session's counters and readings.
		if (!begin)
			clear_data();
	}
	// 向服务器发送请求，是否有未获取的结果
	private void requestResult() {

		// Runs the request off the main thread. A failed request is ignored, and a response code
		// other than 200 changes nothing.
		new Thread(new Runnable() {

			@Override
			public void run() {
				long timeStamp = System.currentTimeMillis();
				String key = MD5Util.MD5(URLUtils.userid + String.valueOf(timeStamp)
						+ "YOUR_REQUEST_SALT");
				String url = "https://fhr.example/index.php/v2/Fetal/getRecordStatus";
				OkHttpHelper.getInstance().get(url, new Delegate() {

					@Override
					public void onFailure(Request request, IOException e) {
					}

					@Override
					public void onSuccess(Response response) {

						try {
							String json = response.body().string();
							JSONObject json_data = new JSONObject(json);
							int code = json_data.getInt("code");
							// 有结果
							if (code == 200) {
								// msg holds comma-separated ids; "12,15" would mark records 12 and
								// 15 with result 1.
								String[] service_id = json_data.getString("msg")
										.split(",");
								for (int i = 0; i < service_id.length; i++) {
									TableDataUtil.modifyResult(UnlinkActivity.this,Integer.parseInt(service_id[i]), 1);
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

	private void startChartAndTimer() {
		// The chart starts at once, while the first timer tick comes after 1 s, so the time label
		// first shows "00:01".
		runnableHandler.post(waveRunnable);
		mTimer.schedule(mTimerTask, 1000, 1000);
	}

	class SearchStart extends Thread {
		/**
		 * Shows the progress view, starts discovery, then notes the start time and sets
		 * startDiscover before searchSetting, whose loop would end at once without it. The thread
		 * then blocks in searchSetting for the 5 s window.
		 */
		public void run() {
			handler.sendEmptyMessage(0);
			mBluetoothAdapter.startDiscovery();
			startSearchTime = System.currentTimeMillis();
			startDiscover = true;
			IntentFilter foundFilter = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			registerReceiver(_foundReceiver, foundFilter);
			searchSetting();
		}
	}

	/**
	 * Runs on the Timer thread and only counts seconds; sampling and label updates go to the main
	 * handler through MSG_SECORD, so after 61 ticks the label reads "01:01".
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			current_secord++;
			Message message = Message.obtain();
			message.what = MSG_SECORD;
			handler.sendMessage(message);
		}

	}

}
