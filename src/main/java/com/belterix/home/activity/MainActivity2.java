/*
 * Home screen whose settings text, history text and watch layout each open another activity, plus
 * Bluetooth discovery handling tied to a link-state dialog. After regesiterBroadcastReceiver, a
 * found device is kept in mBluetooth when its address equals the one saved under Utils.STRING_KEY.
 * It is also passed to the dialog's setDevice while the dialog is showing and isSetDevice is
 * false. When discovery finishes, both receivers are removed and, if the dialog is still up, a
 * timeout line is printed. The isRegister flag pairs each registration with one removal.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.util.Utils;

import de.greenrobot.event.EventBus;

public class MainActivity2 extends Activity {
	BluetoothDevice mBluetooth = null;
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * True from regesiterBroadcastReceiver until the next removal. It is checked so neither
	 * receiver is registered twice or unregistered when absent, which Android rejects with
	 * IllegalArgumentException.
	 */
	private boolean isRegister = false;
	private boolean isSetDevice = false;
	private LinkStateDialog linkStateDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heart);
		linkStateDialog = new LinkStateDialog(MainActivity2.this);
		TextView setting = (TextView) findViewById(R.id.settting);
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity2.this,
						MainSettingActivity.class);
				startActivity(intent);
			}
		});
		TextView history = (TextView) findViewById(R.id.history);
		history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity2.this, History.class);
				startActivity(intent);
			}
		});
		RelativeLayout watch = (RelativeLayout) findViewById(R.id.watch);
		watch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent list = new Intent(MainActivity2.this, ListTool.class);
				startActivity(list);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery may end before or after the activity is destroyed, so the receivers are
		// removed here only if the finished receiver has not already done it.
		if (isRegister) {
			unregisterReceiver(_foundReceiver);
			unregisterReceiver(_finishedReceiver);
		}
		EventBus.getDefault().unregister(linkStateDialog);
	}

	/*
	 * 注册广播
	 */
	public void regesiterBroadcastReceiver() {
		if (!isRegister) {
			IntentFilter filter2 = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			registerReceiver(_foundReceiver, filter2);
			IntentFilter filter3 = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(_finishedReceiver, filter3);
			isRegister = true;
		}
	}

	/*
	 * 取消广播
	 */
	public void unregisterBroadcastReceiver() {
		if (isRegister) {
			unregisterReceiver(_foundReceiver);
			unregisterReceiver(_finishedReceiver);
			isRegister = false;
		}
	}

	private BroadcastReceiver _finishedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Unregistering inside this callback stops further found events once discovery ends. A
			// later scan needs regesiterBroadcastReceiver called again.
			unregisterBroadcastReceiver();
			if (linkStateDialog.dialog.isShowing()) {
				System.out.println("连接超时");
			}
		}
	};
	// 当周围的蓝牙设备被找到后
	private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device.getAddress().equals(
					Utils.getSharedString(MainActivity2.this,
							Utils.STRING_KEY))) {// 根据address地址获取蓝牙
				mBluetooth = device;
				if (!isSetDevice) {
					if (linkStateDialog.dialog.isShowing()) {
						linkStateDialog.setDevice(mBluetooth);
					}
				}
			}
		}
	};
}
