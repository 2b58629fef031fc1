/*
 * Settings screen backed by Utils shared ints. One switch shows context_line and stores 0 under
 * STRING_CHECKED_2 when on, and hides it and stores 1 when off. Three more switches act as a
 * single choice stored under STRING_CHECKED as 0, 1 or 2. The checked one is disabled so it cannot
 * be turned off by hand, and checking another unchecks and re-enables the rest. On create the
 * saved values are read back into the switches, and the user info row opens InformationActivity.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belterix.home.R;
import com.belterix.home.switchbutton.SwitchButton;
import com.belterix.home.util.Utils;

public class MainSettingActivity extends Activity {
	SwitchButton stch_on_off, stch_on_off_2, stch_on_off_3, stch_on_off_4;
	LinearLayout context_line;
	int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		TextView back = (TextView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		context_line = (LinearLayout) findViewById(R.id.context_line);
		stch_on_off = (SwitchButton) findViewById(R.id.stch_on_off);
		// This listener is attached before the restore below. If setChecked notifies it, the
		// restore writes back the value matching its branch: 0 when checked, 1 otherwise.
		stch_on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Utils.setSharedInt(MainSettingActivity.this,
							Utils.STRING_CHECKED_2, 0);
					context_line.setVisibility(View.VISIBLE);
				} else {
					context_line.setVisibility(View.INVISIBLE);
					Utils.setSharedInt(MainSettingActivity.this,
							Utils.STRING_CHECKED_2, 1);
				}

			}
		});
		// Only a stored 0 counts as on; any other value hides the line and leaves the switch off.
		if (Utils.getSharedInt(this, Utils.STRING_CHECKED_2) == 0) {
			context_line.setVisibility(View.VISIBLE);
			stch_on_off.setChecked(true);
		} else {
			context_line.setVisibility(View.INVISIBLE);
			stch_on_off.setChecked(false);
		}
		stch_on_off_2 = (SwitchButton) findViewById(R.id.stch_on_off_2);
		stch_on_off_3 = (SwitchButton) findViewById(R.id.stch_on_off_3);
		stch_on_off_4 = (SwitchButton) findViewById(R.id.stch_on_off_4);
		// Stored state is applied before the three listeners are attached, so restoring it writes
		// nothing. A value outside 0 to 2 falls to default and looks the same as 0.
		switch (Utils.getSharedInt(this, Utils.STRING_CHECKED)) {
		case 0:
			stch_on_off_2.setChecked(true);
			stch_on_off_3.setChecked(false);
			stch_on_off_4.setChecked(false);
			stch_on_off_2.setEnabled(false);
			stch_on_off_3.setEnabled(true);
			stch_on_off_4.setEnabled(true);
			break;
		case 1:
			stch_on_off_2.setChecked(false);
			stch_on_off_3.setChecked(true);
			stch_on_off_4.setChecked(false);
			stch_on_off_2.setEnabled(true);
			stch_on_off_3.setEnabled(false);
			stch_on_off_4.setEnabled(true);
			break;
		case 2:
			stch_on_off_2.setChecked(false);
			stch_on_off_3.setChecked(false);
			stch_on_off_4.setChecked(true);
			stch_on_off_2.setEnabled(true);
			stch_on_off_3.setEnabled(true);
			stch_on_off_4.setEnabled(false);
			break;

		default:
			stch_on_off_2.setChecked(true);
			stch_on_off_3.setChecked(false);
			stch_on_off_4.setChecked(false);
			stch_on_off_2.setEnabled(false);
			stch_on_off_3.setEnabled(true);
			stch_on_off_4.setEnabled(true);
			break;
		}

		stch_on_off_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the checked case acts. The setChecked(false) calls below therefore reach
				// the other listeners with false and do nothing, which stops the changes from
				// bouncing between switches.
				if (isChecked) {
					stch_on_off_2.setEnabled(false);
					stch_on_off_3.setEnabled(true);
					stch_on_off_4.setEnabled(true);
					stch_on_off_3.setChecked(false);
					stch_on_off_4.setChecked(false);
					Utils.setSharedInt(MainSettingActivity.this,
							Utils.STRING_CHECKED, 0);
				}
			}
		});

		stch_on_off_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Example: with switch 2 selected, checking switch 3 disables 3, enables and
				// unchecks 2 and 4, and stores 1. The next onCreate restores that through case 1.
				if (isChecked) {
					stch_on_off_3.setEnabled(false);
					stch_on_off_2.setEnabled(true);
					stch_on_off_4.setEnabled(true);
					stch_on_off_2.setChecked(false);
					stch_on_off_4.setChecked(false);
					Utils.setSharedInt(MainSettingActivity.this,
							Utils.STRING_CHECKED, 1);
				}

			}
		});

		stch_on_off_4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					stch_on_off_4.setEnabled(false);
					stch_on_off_2.setEnabled(true);
					stch_on_off_3.setEnabled(true);
					stch_on_off_2.setChecked(false);
					stch_on_off_3.setChecked(false);
					Utils.setSharedInt(MainSettingActivity.this,
							Utils.STRING_CHECKED, 2);
				}

			}
		});
		RelativeLayout user_info = (RelativeLayout) findViewById(R.id.user_info);
		user_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainSettingActivity.this,
						InformationActivity.class);
				startActivity(intent);
			}
		});

	}

}
