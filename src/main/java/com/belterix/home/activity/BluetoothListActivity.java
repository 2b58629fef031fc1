/*
 * Lists the names of Bluetooth devices handed over by the caller and, on a tap, returns the
 * matching device to the caller and closes. Row positions map straight back into the original
 * device list.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belterix.home.R;
import com.belterix.home.adapter.DeviceAdapter;

import java.util.ArrayList;

public class BluetoothListActivity extends Activity {
    private ListView listView;
    ArrayList<String> bluetoothsList;
    private DeviceAdapter listAdapter;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_tool);
		listView = ((ListView)findViewById(R.id.search_list));
		
		final ArrayList<BluetoothDevice> list = this.getIntent().getParcelableArrayListExtra("device");
		this.bluetoothsList = new ArrayList<String>();
		
		// Names are added in device order, so adapter row i shows the name of list.get(i).
		for (int i = 0; i < list.size(); i++)
			this.bluetoothsList.add(list.get(i).getName());
		
		listAdapter = new DeviceAdapter(this,this.bluetoothsList);
	    listView.setAdapter(listAdapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(BluetoothDevice.EXTRA_DEVICE,list.get(position));
				// The caller gets result code 10 with the chosen device under
				// BluetoothDevice.EXTRA_DEVICE.
				setResult(10, intent);
				finish();
			}
		});
	}
    
}
