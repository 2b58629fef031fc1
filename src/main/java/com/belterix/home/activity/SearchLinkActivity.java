/*
 * The entry screen, which finds the fetal monitor by classic Bluetooth discovery and hands the
 * link to BluetoothService. A tap on the click area, or a RESULT_OK return from the
 * enable-Bluetooth request, calls searchStart. searchStart dims the setting and history links,
 * registers the found and finished receivers and starts the frame animation, and then a worker
 * thread starts discovery. When the found receiver sees a device whose name equals the serial
 * stored under Utils.STRING_SN, it stores that device and binds the service. onServiceConnected
 * then hands over the device and callback and starts the service, and linkSuccess opens
 * RecordActivity. A discovery that ends without a match, a BLUETOOTH_LINK_FAILED event, or a
 * result of 100 puts the screen back toward idle.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.ApplicationEx;
import com.belterix.home.R;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.service.BluetoothService;
import com.belterix.home.util.Utils;

import de.greenrobot.event.EventBus;

public class SearchLinkActivity extends Activity implements View.OnClickListener {
	private ImageView imageView;
	private TextView textView;
	private TextView textView2;
	private TextView settting;
	private TextView history;
	/**
	 * True from searchStart until discovery finishes, the link fails, or linkSuccess runs. While
	 * it is true, taps on the click area, setting and history do nothing.
	 */
	private boolean isStart = false;
	/**
	 * The animation frame index, kept between 0 and 3.
	 */
	private int currentImage = 0;
	/**
	 * Set by the found receiver when a matching device is seen; the finished receiver reads it to
	 * decide whether to reset the screen.
	 */
	private boolean findDevice = false;
	/**
	 * Both receivers are registered and unregistered together, so this one flag guards
	 * unregistering for both.
	 */
	private boolean receiverRegistered = false;
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private Handler mHandler = new Handler();
	/**
	 * Advances the frame 0, 1, 2, 3, 0 and reposts itself every 500 ms, so it keeps running until
	 * removeCallbacks is called. searchStart starts it; linkSuccess, the finished receiver on no
	 * match, the link-failed event and onDestroy stop it.
	 */
	private Runnable runnable = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			currentImage++;
			if (currentImage > 3) {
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
			mHandler.postDelayed(runnable, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_link);
		
		imageView = (ImageView) findViewById(R.id.imageView);
		textView = (TextView) findViewById(R.id.textView);
		textView2 = (TextView) findViewById(R.id.textView2);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.clickArea);
		relativeLayout.setOnClickListener(this);
		settting = (TextView) findViewById(R.id.settting);
		settting.setOnClickListener(this);
		history = (TextView) findViewById(R.id.history);
		history.setOnClickListener(this);

		EventBus.getDefault().register(this);
		ApplicationEx.getInstance().addActivity(this);
	}

	// 搜索线程
	private class SearchThread extends Thread {
		@Override
		public void run() {
			super.run();
			// startDiscovery returns at once and results arrive through the broadcast receivers,
			// so this thread ends right after the call.
			mBluetoothAdapter.startDiscovery();
		}
	}

	private SearchThread _searchStart;

	/**
	 * Delivered on the main thread by EventBus, registered from onCreate to onDestroy. It resets
	 * the screen to the idle state and drops the service binding.
	 */
	public void onEventMainThread(EventDispatch event) {
		if (event.getType() == EventDispatch.Type.BLUETOOTH_LINK_FAILED) {
			isStart = false;
			findDevice= false;
			imageView.setBackgroundResource(R.drawable.state1);
			mHandler.removeCallbacks(runnable);
			textView.setVisibility(View.VISIBLE);
			textView.setText("点击屏幕");
			textView2.setVisibility(View.VISIBLE);
			textView2.setText("连接胎心监护设备");
			if (_searchStart != null) {
				_searchStart = null;
			}
			this.unbindFhrDervice();
			Toast.makeText(this, "连接失败,请重新启动胎心仪后点击屏幕重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageView.setBackgroundResource(R.drawable.state1);
		// Restores the labels for the current state. The alpha reset below runs in both branches,
		// so the links look active again even while isStart is true.
		if (isStart) {
			textView.setText("连接中");
			textView2.setVisibility(View.INVISIBLE);
		} else {
			
			textView.setVisibility(View.VISIBLE);
			textView.setText("点击屏幕");
			textView2.setVisibility(View.VISIBLE);
			textView2.setText("连接胎心监护设备");
		}
		//增加功能按钮的亮度
		settting.setAlpha(1.0f);
		history.setAlpha(1.0f);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clickArea:
			if (!isStart) { // 没有搜索
				if (mBluetoothAdapter.isEnabled()) {
					searchStart();
					// A Thread can be started only once, so a terminated one is replaced, while
					// one that was never started is reused.
					if (_searchStart == null || _searchStart.getState() == Thread.State.TERMINATED) {
						_searchStart = new SearchThread();
					}
					_searchStart.start();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Toast.makeText(this, "正在搜索设备", Toast.LENGTH_SHORT).show();
				} else {// 如果没有开启蓝牙就请求打开
					Intent intent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, 0);
				}

			}
			break;
		case R.id.settting:
			if (!isStart) {
				Intent intent = new Intent(this, MainSettingActivity.class);
				startActivity(intent);
			}

			break;
		case R.id.history:
			if (!isStart) {
				Intent intent = new Intent(this, History.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The enable-Bluetooth request and RecordActivity both use request code 0, and this check
		// ignores the code, so RESULT_OK from either one starts a new search.
		if (resultCode == RESULT_OK) {
			searchStart();
			if (_searchStart == null || _searchStart.getState() == Thread.State.TERMINATED) {
				_searchStart = new SearchThread();
			}
			_searchStart.start();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Toast.makeText(this, "正在搜索设备", Toast.LENGTH_SHORT).show();
		}
		if (requestCode == 0) {
			// A result code of 100 under request code 0 clears the search flags and drops the
			// service binding; the animation and labels are left as they are.
			if (resultCode == 100) {
				isStart = false;
				findDevice = false;
				if (_searchStart != null) {
					_searchStart = null;
				}
				this.unbindFhrDervice();
			}

		}

	}
	/**
	 * This must run before discovery starts, so that the receivers are registered in time for
	 * ACTION_FOUND and ACTION_DISCOVERY_FINISHED. It also shows the stored serial.
	 */
	private void searchStart() {
		settting.setAlpha(0.5f);
		history.setAlpha(0.5f);
		this.regesiterBroadcastReceiver();
		mHandler.post(runnable);
		isStart = true;
		textView.setText("连接中");
		textView2.setVisibility(View.INVISIBLE);
		Toast.makeText(this, "绑定的设备号:" + Utils.getSharedString(this, Utils.STRING_SN), Toast.LENGTH_SHORT).show();
	}

	public void regesiterBroadcastReceiver() {
		IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(_foundReceiver, foundFilter);
		IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(_finishedReceiver, finishedFilter);
		receiverRegistered = true;
	}

	public void unregisterBroadcastReceiver() {
		// 未注册时注销会抛出异常
		if (!receiverRegistered) {
			return;
		}
		this.unregisterReceiver(_foundReceiver);
		this.unregisterReceiver(_finishedReceiver);
		receiverRegistered = false;
	}

	BluetoothDevice mBtDevice;

	private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A device matches only when its advertised name equals the stored serial; devices
			// that report no name are skipped.
			if (device != null && (device.getName() != null)
					&& (device.getName().equals(Utils.getSharedString(SearchLinkActivity.this, Utils.STRING_SN)))) {
				findDevice = true;
				SearchLinkActivity.this.mBtDevice = device;
				// Once both receivers are unregistered, the finished broadcast for this search is
				// no longer received, so the screen is not reset while the service connects.
				SearchLinkActivity.this.unregisterBroadcastReceiver();
				// A binding kept from an earlier link gets no new onServiceConnected, so it is dropped first.
				SearchLinkActivity.this.unbindFhrDervice();
				SearchLinkActivity.this.bindFhrService();
				Toast.makeText(SearchLinkActivity.this, "正在连接设备", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Set as soon as bindService is called, before onServiceConnected, and cleared only by
	 * unbindFhrDervice.
	 */
	public boolean serveiceBindFlag = false;
	BluetoothService mBluetoothService = null;
	/**
	 * 蓝牙服务连接接口
	 */
	private ServiceConnection mSCon = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// mBtDevice was set by the found receiver before binding, so the service receives the
			// matched device.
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

	private void bindFhrService() {
		Intent bindIntent = new Intent(this, BluetoothService.class);
		this.bindService(bindIntent, mSCon, Context.BIND_AUTO_CREATE);
		serveiceBindFlag = true;
	}

	private void unbindFhrDervice() {
		// 未绑定时解绑会抛出异常
		if (serveiceBindFlag) {
			this.unbindService(mSCon);
		}
		mBluetoothService = null;
		serveiceBindFlag = false;
	}

	BluetoothService.Callback mCallback = new BluetoothService.Callback() {
		@Override
		public void dispInfor(String info) {

		}

		@Override
		public void linkSuccess() {
			// Detaches this activity's callback before RecordActivity opens; the service binding
			// itself is kept.
			mBluetoothService.setCallback(null);
			mHandler.removeCallbacks(runnable);
			Intent intent = new Intent(SearchLinkActivity.this, RecordActivity.class);
			// Request code 0 sends RecordActivity's result to onActivityResult, which also handles
			// the enable request.
			startActivityForResult(intent, 0);
			isStart = false;
		}
	};


	private BroadcastReceiver _finishedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			SearchLinkActivity.this.unregisterBroadcastReceiver();
			isStart = false;
			// The screen goes back to idle only when no matching device was seen; otherwise the
			// service binding started by the found receiver continues.
			if (!findDevice) {
				imageView.setBackgroundResource(R.drawable.state1);
				mHandler.removeCallbacks(runnable);
				textView.setVisibility(View.VISIBLE);
				textView.setText("点击屏幕");
				textView2.setVisibility(View.VISIBLE);
				textView2.setText("连接胎心监护设备");
				if (_searchStart != null) {
					_searchStart = null;
				}
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service's work is cancelled while the reference is still set, before
		// unbindFhrDervice clears it.
		if (mBluetoothService != null) {
			mBluetoothService.cancel();
		}
		this.unbindFhrDervice();
		this.unregisterBroadcastReceiver();
		EventBus.getDefault().unregister(this);
		mHandler.removeCallbacks(runnable);
	}
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断是否点击了返回键
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 判断是否在两秒之内连续点击返回键，是则退出，否则不退出
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				ApplicationEx.getInstance().exit();
				ApplicationEx.getInstance().onLowMemory();
			}
			// Back is consumed in both branches, so the default handler never finishes this
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
