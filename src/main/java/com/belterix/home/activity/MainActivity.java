/*
 * Lets the user pick a Bluetooth device and run a BluetoothService connection to it while showing
 * status text. The search button opens ListTool for a result that stores the chosen device. The
 * connect button binds the service, and the ServiceConnection hands over that device and the
 * callback before starting it. The service reports text through mCallback, which wraps it in a
 * Message so handler updates the view on the main thread. serveiceBindFlag records whether a bind
 * was requested, so the open button and onDestroy unbind at most once.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.service.BluetoothService;

public class MainActivity extends Activity implements View.OnClickListener {

	Button openBt;
	TextView inforTv;
	Button searchBt;
	Button connectBt;
	TextView serviceInfor = null;

	BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Stays null until ListTool returns RESULT_OK. The connect button refuses to bind without it,
	 * and the service receives it when the connection is made.
	 */
	BluetoothDevice mBtDevice; // 全局传递蓝牙设备

	/**
	 * Set only in onServiceConnected and cleared on unbind or disconnect. The connect button
	 * checks it for null to decide whether to bind.
	 */
	BluetoothService mBluetoothService = null;

	/**
	 * Turns true when the bind is requested, before the service is connected, and false on unbind.
	 */
	public boolean serveiceBindFlag = false;

	/**
	 * On connection the device and callback are set before start, so the service begins with both
	 * in place.
	 */
	private ServiceConnection mSCon = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			mBluetoothService = ((BluetoothService.BluetoothBinder) binder)
					.getService();
			mBluetoothService.setBluetoothDevice(mBtDevice);
			mBluetoothService.setCallback(mCallback);
			mBluetoothService.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			// Android calls this when the service goes away unexpectedly, not on a normal unbind,
			// so unbindFhrDervice clears the reference itself.
			mBluetoothService = null;
		}

	};

	/**
	 * handler message
	 */
	private final int MSG_ERR = 2;
	private final int MSG_SERVICE_INFOR = 10;

	/**
	 * Created on the main thread, so messages from the service callback update views there.
	 * MSG_ERR writes into the information view, and MSG_SERVICE_INFOR writes into the service
	 * view.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String str;
			Bundle b;
			switch (msg.what) {
			case MSG_ERR:
				b = msg.getData();
				str = b.getString("err");
				dispString(str);
				break;
			case MSG_SERVICE_INFOR:
				b = msg.getData();
				str = b.getString("infor");
				showServiceInfor(str);
			default:
				break;
			}
		}
	};

	/**
	 * call back
	 */
	BluetoothService.Callback mCallback = new BluetoothService.Callback() {

		@Override
		public void dispInfor(String infor) {
			// The text travels in a Bundle under the key infor, which the handler reads back with
			// the same key.
			Message msg = new Message();
			Bundle b = new Bundle();
			b.clear();
			b.putString("infor", infor);
			msg.setData(b);
			msg.what = MSG_SERVICE_INFOR;
			handler.sendMessage(msg);
		}

		@Override
		public void linkSuccess() {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		serviceInfor = (TextView) findViewById(R.id.service_info);
		inforTv = (TextView) findViewById(R.id.infor);
		openBt = (Button) findViewById(R.id.openBt);
		searchBt = (Button) findViewById(R.id.searchBt);
		connectBt = (Button) findViewById(R.id.connectBt);
		openBt.setOnClickListener(this);
		searchBt.setOnClickListener(this);
		connectBt.setOnClickListener(this);
	} // end onCreate

	private void bindFhrService() {
		Intent bindIntent = new Intent(this, BluetoothService.class);
		bindService(bindIntent, mSCon, Context.BIND_AUTO_CREATE);
		// The flag is set at request time because bindService returns before onServiceConnected
		// runs.
		serveiceBindFlag = true;
	}

	/**
	 * mBluetoothService must be cleared here because onServiceDisconnected is not called for an
	 * ordinary unbind. Without this, the connect button would keep calling an unbound service.
	 */
	private void unbindFhrDervice() {
		unbindService(mSCon);
		mBluetoothService = null;
		serveiceBindFlag = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.openBt:
			// This button only releases the service. It unbinds when a bind was made and otherwise
			// just shows a toast.
			if (serveiceBindFlag) {
				Toast.makeText(MainActivity.this, "蓝牙服务解除中",
						Toast.LENGTH_SHORT).show();
				unbindFhrDervice();
			} else {
				Toast.makeText(MainActivity.this, "蓝牙服务已经解除",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.searchBt: // 开始搜索
			if (mAdapter != null) {
				Intent list = new Intent(this, ListTool.class);
				// Request code 20 appears in the result text, but onActivityResult does not branch
				// on it.
				startActivityForResult(list, 20);
			} else {
				Toast.makeText(MainActivity.this, "mAdapter = null",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.connectBt:
			if (mBtDevice != null) {
				if (mBluetoothService == null) {
					Toast.makeText(MainActivity.this, "蓝牙服务启动中",
							Toast.LENGTH_SHORT).show();
					bindFhrService();
				} else if (mBluetoothService.getReadingStatus()) {
					Toast.makeText(MainActivity.this, "已经连接设备",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MainActivity.this, "开始连接",
							Toast.LENGTH_SHORT).show();
					mBluetoothService.cancel();
					mBluetoothService.start();
				}
			} else {
				Toast.makeText(MainActivity.this, "还没有选择设备",
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK carries the chosen BluetoothDevice under EXTRA_DEVICE, which becomes the
		// device used for connecting. The text shows request 20, result -1, then the device name
		// and address lines.
		if (resultCode == Activity.RESULT_OK) { // choose device
			BluetoothDevice btDev = data
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			mBtDevice = btDev;
			String result = "requestCode:" + requestCode + "\n"
					+ "resultCode:" + resultCode + "\n" + btDev.getName() + "\n"
					+ btDev.getAddress() + "\n";
			dispString(result);

		} else if (resultCode == Activity.RESULT_CANCELED) { // cancel
			String result = "requestCode:" + requestCode + "\n"
					+ "resultCode:" + resultCode + "\n"
					+ data.getExtras().getString("list") + "\n";
			dispString(result);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinding here keeps a bound ServiceConnection from outliving the activity. The flag
		// prevents a second unbindService after the open button has already released it.
		if (serveiceBindFlag) {
			unbindFhrDervice();
		}
	}

	public void dispString(String s) {
		inforTv.setText(s);
	}

	public void clearInfo() {
		inforTv.setText("");
	}

	public void showServiceInfor(String infor) {
		serviceInfor.setText(infor);
	}

}
