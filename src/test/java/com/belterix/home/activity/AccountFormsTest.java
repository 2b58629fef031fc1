package com.belterix.home.activity;

import android.widget.EditText;

import com.belterix.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The account forms refuse incomplete input before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {

	@Test
	public void registerRefusesAnEmptyPhone() {
		Signin2Activity activity = Robolectric.buildActivity(Signin2Activity.class).setup().get();
		activity.findViewById(R.id.sign).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetFormRefusesPasswordsThatDiffer() {
		FindPasswordActivity activity = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.phone)).setText("13800000000");
		((EditText) activity.findViewById(R.id.userpassword)).setText("secret1");
		((EditText) activity.findViewById(R.id.userpassword2)).setText("secret2");
		((EditText) activity.findViewById(R.id.check_code)).setText("1234");
		activity.findViewById(R.id.sign).performClick();
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
	}
}
