package com.belterix.home.activity;

import com.belterix.home.R;
import com.belterix.home.switchbutton.SwitchButton;
import com.belterix.home.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Auto-stop settings: on or off, and exactly one length chosen. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingActivityTest {

	@Test
	public void turnsAutoStopOffAndPicksThirtyMinutes() {
		MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
		SwitchButton autoStop = (SwitchButton) activity.findViewById(R.id.stch_on_off);
		SwitchButton twenty = (SwitchButton) activity.findViewById(R.id.stch_on_off_2);
		SwitchButton thirty = (SwitchButton) activity.findViewById(R.id.stch_on_off_3);
		assertTrue(autoStop.isChecked());
		assertTrue(twenty.isChecked());

		autoStop.performClick();
		thirty.performClick();

		assertEquals(1, Utils.getSharedInt(activity, Utils.STRING_CHECKED_2));
		assertEquals(1, Utils.getSharedInt(activity, Utils.STRING_CHECKED));
		assertFalse(twenty.isChecked());
		assertTrue(thirty.isChecked());
		assertFalse(thirty.isEnabled());
	}
}
