/*
 * Shows a list of numbers and returns the one the user taps to the calling activity. The "index"
 * extra selects which fixed range initData builds. Each entry is a map holding one "data" string,
 * which the SimpleAdapter shows in text1. On a tap, that string is parsed back to an int and
 * returned as the "num" extra before the activity closes.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.belterix.home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestSelectNumber extends Activity {
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testselectnumber);
		listView = (ListView) findViewById(R.id.list);
		// A missing extra gives -1, which falls to initData's default branch and leaves the list
		// empty.
		int index = getIntent().getIntExtra("index", -1);
		// Must run before the adapter is built, because the adapter reads the data list that
		// initData fills.
		initData(index);
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.simpleadapter, new String[] { "data" },
				new int[] { android.R.id.text1 });
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Positions line up with data because the adapter was built over this same list.
				// Every entry holds only digits, so parseInt always succeeds here.
				int num = Integer.parseInt(data.get(position).get("data"));
				Intent intent = new Intent();
				intent.putExtra("num", num);
				// Result code 0 is the same value as RESULT_CANCELED, so a caller has to read the
				// num extra rather than wait for RESULT_OK.
				setResult(0, intent);
				finish();
			}
		});
	}

	List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	/**
	 * Index to contents: 0 and 2 give 1 to 7, 1 gives 1 to 30, 3 gives 1 to 3, 4 gives only 1, 5
	 * gives 160 to 190 and 6 gives 90 to 120. Any other index adds nothing.
	 */
	private void initData(int index) {
		Map<String, String> map;
		switch (index) {
		case 0:
		{
			for (int i = 1; i <= 7; i++) {
				map = new HashMap<String, String>();
				map.put("data", i + "");
				data.add(map);
			}
		}
			break;
		case 1:
		{
			for (int i = 1; i <= 30; i++) {
				map = new HashMap<String, String>();
				map.put("data", i + "");
				data.add(map);
			}
		}
			break;
		case 2:
		{
			for (int i = 1; i <= 7; i++) {
				map = new HashMap<String, String>();
				map.put("data", i + "");
				data.add(map);
			}
		}
			break;
		case 3:
		{
			for (int i = 1; i <= 3; i++) {
				map = new HashMap<String, String>();
				map.put("data", i + "");
				data.add(map);
			}
		}
			break;
		case 4:
		{
			map = new HashMap<String, String>();
			map.put("data", "1");
			data.add(map);
		}
			break;
		case 5:
		{
			// Steps by ten, giving 160, 170, 180 and 190; the next value, 200, is past the bound,
			// so exactly four entries are added.
			for (int i = 160; i <= 190; i += 10) {
				map = new HashMap<String, String>();
				map.put("data", i + "");
				data.add(map);
			}
		}
			break;
		case 6:
		{
			for (int i = 90; i <= 120; i += 10) {
				map = new HashMap<String, String>();
				map.put("data", i + "");
				data.add(map);
			}
		}
			break;
		default:
			break;
		}
	}

}
