/*
 * Lists nearby Bluetooth devices found by a scan and lets the user connect to one through
 * LinkStateDialog. Once the adapter is enabled, one thread starts discovery. Another thread posts
 * a status message every 500 ms until the discovery-finished receiver clears searchingFlag. The
 * found receiver appends each matching device to deviceBt and its name to bluetoothsList, and the
 * list adapter relies on these two lists staying index-aligned. A tap either opens RecordActivity
 * for the row already linked or shows the dialog and connects, and EventBus events mark or clear
 * the linked row.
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
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belterix.home.R;
import com.belterix.home.adapter.DeviceAdapter;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.event.EventDispatch.Type;
import com.belterix.home.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ListTool extends Activity {
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the devices in the same order as the names in bluetoothsList, because both are
     * appended together, so one list position indexes both.
     */
    List<BluetoothDevice> deviceBt = new ArrayList<BluetoothDevice>();
    private ListView listView;
    ArrayList<String> bluetoothsList;
    private DeviceAdapter listAdapter;
    private TextView searchStateTv;
    private Button stopSearch;
    private LinkStateDialog linkStateDialog;
    String[] searching = {"搜索中.", "搜索中..", "搜索中..."};
    String searched = "搜索完成";
    private final int BT_SEARCHING = 1;
    private final int BT_SEARCHED = 0;
    private boolean searchingFlag = true;
    /**
     * Runs on the main thread; BT_SEARCHING steps count through 0, 1 and 2, then wraps to 0,
     * cycling the three searching texts.
     */
    Handler handler = new Handler() {
        int count = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BT_SEARCHING:
                    searchStateTv.setVisibility(View.VISIBLE);
                    searchStateTv.setText(searching[count]);
                    count++;
                    if (count >= 3)
                        count = 0;
                    break;
                case BT_SEARCHED:
                    searchStateTv.setText(searched);
                    // Leaves the finished text visible for one second before hiding the status
                    // view.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchStateTv.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    //开启一个线程  ----> 强制调用一个接收器接收想要搜索的蓝牙设备
    Thread _searchStart;
    //开启一个线程 ----> 去不断显示蓝牙的搜索状态
    Thread _showSearchState;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_tool);
        // The flag must be true before the status thread starts, or its loop would exit at once.
        searchingFlag = true;
        deviceBt = new ArrayList<BluetoothDevice>();
        bluetoothsList = new ArrayList<String>();
        searchStateTv = (TextView) findViewById(R.id.seatch_state);
        stopSearch = (Button) findViewById(R.id.stop_search);
        listView = (ListView) findViewById(R.id.search_list);
        // The dialog and adapter are created first, and the receivers are registered before
        // discovery can start, so the scan's broadcasts have a listener from the beginning.
        initListView();
        initButton();
        regesiterBroadcastReceiver();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //如果我的蓝牙是打开状态
        if (mBluetoothAdapter.isEnabled()) {
            // With Bluetooth off, scanning waits until the enable request returns in
            // onActivityResult.
            _searchStart.start();
            _showSearchState.start();
        } else {
            //关闭状态则强开
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 0);
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable request starts the scan; on refusal the list stays empty and no
        // status is shown.
        if (resultCode == RESULT_OK) {
            _searchStart.start();
            _showSearchState.start();

        }
    }

    /**
     * Callers must also add the matching device to deviceBt to keep positions aligned.
     */
    protected void addToList(String mdevice) {
        bluetoothsList.add(mdevice);
        listAdapter.notifyDataSetChanged();
    }

    protected void cleanList() {
        bluetoothsList.clear();
        listView.setAdapter(listAdapter);
    }

    /**
     * Both receivers are registered on this activity and removed together once discovery finishes.
     */
    public void regesiterBroadcastReceiver() {
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(_foundReceiver, foundFilter);
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(_finishedReceiver, finishedFilter);
    }

    public void unregisterBroadcastReceiver() {
        unregisterReceiver(_foundReceiver);
        unregisterReceiver(_finishedReceiver);
    }

    /**
     * -1 means no row is selected. Tapping the selected row again once it is linked opens
     * RecordActivity without reconnecting.
     */
    private int mPosition = -1;

    /**
     * RECEIVE_BLURTOOTHDATA marks the row at mPosition as linked in the adapter; BLUETOOTH_UNLINK
     * clears both the selection and the mark.
     */
    public void onEventMainThread(EventDispatch event) {
        Type type = event.getType();
        if (type == Type.RECEIVE_BLURTOOTHDATA) {
            listAdapter.set_link_device(mPosition);
            listAdapter.notifyDataSetChanged();
        }
        if (type == Type.BLUETOOTH_UNLINK) {
            mPosition = -1;
            listAdapter.set_link_device(mPosition);
            listAdapter.notifyDataSetChanged();

        }

    }

    private void initListView() {
        // One dialog is created for this activity and reused for every tap.
        linkStateDialog = new LinkStateDialog(this);
        listAdapter = new DeviceAdapter(this, bluetoothsList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops any running scan before a connection is started or RecordActivity is
                // opened.
                if(mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();
                // Every tap records the tapped device as the activity's result; later taps or the
                // back key may replace it.
                setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, deviceBt.get(position)));
                // The same row with a live link opens RecordActivity without reconnecting.
                if(mPosition==position && linkStateDialog.getLink()){
                    Intent intent = new Intent(ListTool.this,RecordActivity.class);
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE,deviceBt.get(position));
                    startActivity(intent);
                }
                else{
                    // initDialog comes first so the views exist before setDevice binds the
                    // service; mPosition records the row for the linked mark.
                    linkStateDialog.initDialog();
                    linkStateDialog.setDevice(deviceBt.get(position));
                    mPosition = position;
                }

            }
        });
    }

    private void initButton() {
        stopSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mBluetoothAdapter.isDiscovering())
                    mBluetoothAdapter.cancelDiscovery();
                // The toast shows the adapter's discovering state right after the cancel request.
                Toast.makeText(ListTool.this, "状态" + mBluetoothAdapter.isDiscovering(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    //初始化 接收器
    private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            //去除重复设备
            if (device != null && !deviceBt.contains(device)) {
                // Only devices whose names have the fixed prefix and also equal the name saved by
                // LinkStateDialog.linksuccess are listed.
                if (device.getName() != null && device.getName().startsWith("LHFH1")) {
                    String mdeviceName = device.getName();
                    if (mdeviceName.equals(Utils.getSharedString(ListTool.this, Utils.STRING_SN))) {
                        addToList(mdeviceName);
                        deviceBt.add(device);
                    }

                }
            }

        }
    };

    //初始化 接收器
    private BroadcastReceiver _finishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ends the status loop, which then posts BT_SEARCHED, and unregisters both receivers.
            searchingFlag = false;
            unregisterBroadcastReceiver();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPosition = -1;
        // Releases the dialog's service binding only if it is bound. The dialog is also
        // unregistered from EventBus, because it registered itself in its constructor.
        if(linkStateDialog.getBindFlag()){
            linkStateDialog.unbindFhrDervice();
        }
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(linkStateDialog);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:  //返回键
                if (mBluetoothAdapter.isDiscovering())
                    mBluetoothAdapter.cancelDiscovery();
                // With no row selected, the result is cancelled and carries the name list as one
                // string; otherwise the result set by the last tap stands.
                if (mPosition == -1)
                    setResult(RESULT_CANCELED, new Intent().putExtra("list", bluetoothsList.toString()));
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }



    {
//开启一个线程  ----> 强制调用一个接收器接收想要搜索的蓝牙设备
        _searchStart = new Thread() {
            // Both threads are built in an instance initializer, before onCreate, so they exist
            // when onCreate or onActivityResult starts them.
            @Override
            public void run() {
                // startDiscovery returns at once; found devices and completion arrive through the
                // two receivers.
                mBluetoothAdapter.startDiscovery();
            }
        };
//开启一个线程 ----> 去不断显示蓝牙的搜索状态
        _showSearchState = new Thread() {
            @Override
            public void run() {
                // Posts BT_SEARCHING every 500 ms while the flag is true, then one BT_SEARCHED
                // after it turns false.
                while (searchingFlag) {
                    handler.sendEmptyMessage(BT_SEARCHING);
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(BT_SEARCHED);

            }
        };
    }
}
