/*
 * Checks the auto-stop settings screen. A fresh screen starts with auto-stop on and the 20-minute
 * length chosen. Clicks turn auto-stop off and pick 30 minutes, and a second screen built
 * afterwards must show the same choices, read back from shared preferences. The three length
 * switches act as a one-of-three group: choosing one clears the others and disables the chosen
 * one, so it cannot be unchosen by a click.
 */
package com.belterix.home.activity;

import android.view.View;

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

	/** The lengths chosen: "1" or "0" for 20, 30 and 40 minutes. */
	private static String chosen(MainSettingActivity activity) {
		String chosen = "";
		// The ids run 20, 30, 40 minutes, so each character of the result stands for one switch in
		// that order; "010" means only 30 minutes is chosen.
		for (int id : new int[] {R.id.stch_on_off_2, R.id.stch_on_off_3, R.id.stch_on_off_4}) {
			chosen += ((SwitchButton) activity.findViewById(id)).isChecked() ? "1" : "0";
		}
		return chosen;
	}

	/**
	 * Turns auto-stop off and picks 30 minutes on one screen, then on a fresh screen turns it back
	 * on and picks 40 minutes. The saved values are asserted after each round.
	 */
	@Test
	public void turnsAutoStopOffAndOnAndKeepsExactlyOneLength() {
		MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
		SwitchButton autoStop = (SwitchButton) activity.findViewById(R.id.stch_on_off);
		SwitchButton twenty = (SwitchButton) activity.findViewById(R.id.stch_on_off_2);
		SwitchButton thirty = (SwitchButton) activity.findViewById(R.id.stch_on_off_3);
		assertTrue(autoStop.isChecked());
		assertTrue(twenty.isChecked());

		autoStop.performClick();
		thirty.performClick();

		// Saved values as the asserts read them: STRING_CHECKED_2 is 1 while auto-stop is off, and
		// STRING_CHECKED is the length's index (0 for 20, 1 for 30, 2 for 40 minutes).
		assertEquals(1, Utils.getSharedInt(activity, Utils.STRING_CHECKED_2));
		assertEquals(1, Utils.getSharedInt(activity, Utils.STRING_CHECKED));
		assertFalse(thirty.isEnabled());
		// Choosing 30 cleared the 20 that was on at start.
		assertEquals("010", chosen(activity));

		// A new instance has no state of its own, so its switches can only come from the values
		// saved above.
		MainSettingActivity again = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
		SwitchButton autoStopAgain = (SwitchButton) again.findViewById(R.id.stch_on_off);
		assertFalse(autoStopAgain.isChecked());
		// While auto-stop is off, context_line stays invisible.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.context_line).getVisibility());
		assertEquals("010", chosen(again));
		autoStopAgain.performClick();
		again.findViewById(R.id.stch_on_off_4).performClick();
		// Turning auto-stop back on stores 0, and choosing 40 minutes stores index 2.
		assertEquals(0, Utils.getSharedInt(again, Utils.STRING_CHECKED_2));
		assertEquals(2, Utils.getSharedInt(again, Utils.STRING_CHECKED));
		assertEquals("001", chosen(again));
		// Choosing 40 re-enables 30, which had been disabled while chosen.
		assertTrue(again.findViewById(R.id.stch_on_off_3).isEnabled());
		assertFalse(again.findViewById(R.id.stch_on_off_4).isEnabled());
	}
}
