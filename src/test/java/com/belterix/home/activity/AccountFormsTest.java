/*
 * Checks that the register and reset-password forms validate their fields on the device alone, by
 * clicking the submit button and reading the latest toast.
 */
package com.belterix.home.activity;

import android.widget.EditText;

import com.belterix.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The account forms refuse incomplete input before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {

	@Test
	public void registerRefusesAnEmptyPhone() {
		Signin2Activity activity = Robolectric.buildActivity(Signin2Activity.class).setup().get();
		activity.findViewById(R.id.sign).performClick();
		// With nothing filled in, the first check to fail is the phone.
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetFormChecksItsFieldsInOrderAndSendsNothing() {
		FindPasswordActivity activity = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		int[] fields = {R.id.phone, R.id.userpassword, R.id.userpassword2, R.id.check_code};
		String[] values = {"13800000000", "secret1", "secret2", "1234"};
		String[] messages = {"手机号不能为空", "密码不能为空", "确认密码不能为空", "验证码不能为空", "两次输入的密码不一致"};
		// Each round clicks, expects message i, then fills field i; messages has one entry more
		// than fields, so the fifth click, with every field filled, hits the mismatch between the
		// two different passwords.
		for (int i = 0; i < messages.length; i++) {
			activity.findViewById(R.id.sign).performClick();
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			if (i < fields.length) {
				((EditText) activity.findViewById(fields[i])).setText(values[i]);
			}
		}
		((EditText) activity.findViewById(R.id.userpassword2)).setText("secret1");
		activity.findViewById(R.id.sign).performClick();
		// After the passwords are made equal, a sixth click adds no toast, so the count stays at
		// five, and starts no screen.
		assertEquals(messages.length, ShadowToast.shownToastCount());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
