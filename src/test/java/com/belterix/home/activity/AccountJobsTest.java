/*
 * Runs registration, login and the start with a stored token against the Backend test server, each
 * test beginning with AppStart.newProcess. The screens are built with Robolectric, and the test
 * waits on background answers through waitUntil and nextScreen. What the app stores in its config
 * preferences is read back through Utils to check the login.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.content.Intent;

import com.belterix.home.AppStart;
import com.belterix.home.R;
import com.belterix.home.stub.Accounts;
import com.belterix.home.stub.Backend;
import com.belterix.home.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.belterix.home.AppStart.type;
import static com.belterix.home.AppStart.text;
import static com.belterix.home.AppStart.nextScreen;
import static com.belterix.home.AppStart.open;
import static com.belterix.home.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, log in and the start with a stored token, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void backend() throws Exception {
		// An empty backend and a new EventBus before each test, so accounts and subscribers from
		// other tests are gone.
		AppStart.newProcess();
	}

	@Test
	public void registersFromTheLoginScreenOnce() throws Exception {
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
		login.findViewById(R.id.sign).performClick();
		// The login screen opens registration for a result; the same intent is used later to hand
		// that result back and to open registration a second time.
		Intent signIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity sign = open(signIntent);

		type(sign, R.id.phone, "13800000001");
		sign.findViewById(R.id.get_code).performClick();
		// The code is read from Backend rather than from a message, once the request has reached
		// it.
		assertTrue(waitUntil(() -> Backend.codeFor("13800000001") != null, 5000));
		type(sign, R.id.user_name, "李梅");
		type(sign, R.id.userpassword, "pw123");
		type(sign, R.id.userpassword2, "pw123");
		type(sign, R.id.check_code, Backend.codeFor("13800000001"));
		sign.findViewById(R.id.sign).performClick();
		// The registration screen finishing is the sign that the account was created.
		assertTrue(waitUntil(sign::isFinishing, 5000));

		// Robolectric does not deliver the result by itself; handing it over shows that login
		// fills in the new phone and password.
		shadowOf(login).receiveResult(signIntent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		assertEquals("13800000001", text(login, R.id.username));
		assertEquals("pw123", text(login, R.id.userpassword));

		Activity again = open(signIntent);
		type(again, R.id.phone, "13800000001");
		again.findViewById(R.id.get_code).performClick();
		// A condition that never holds just runs the looper for 500 ms so the code request can
		// complete.
		waitUntil(() -> false, 500);
		type(again, R.id.user_name, "李梅");
		type(again, R.id.userpassword, "pw123");
		type(again, R.id.userpassword2, "pw123");
		type(again, R.id.check_code, Backend.codeFor("13800000001"));
		again.findViewById(R.id.sign).performClick();
		// Registering the same number again must be refused with the already-registered message.
		assertTrue(waitUntil(() -> "号码已经被注册".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void logsInKeepsTheAccountAndAsksForTheProfile() throws Exception {
		Accounts.register("李梅", "13800000002", "pw123");
		Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();

		type(login, R.id.username, "13800000002");
		login.findViewById(R.id.login_btn).performClick();
		waitUntil(() -> false, 300);
		// With only the phone filled in, the click shows no toast within 300 ms.
		assertNull(ShadowToast.getLatestToast());

		type(login, R.id.userpassword, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(waitUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()), 5000));

		type(login, R.id.userpassword, "pw123");
		login.findViewById(R.id.login_btn).performClick();
		Intent next = nextScreen(5000);
		assertEquals(SetPersonalInfoActivity.class.getName(), next.getComponent().getClassName());
		// After a good login the token, patient, hospital and doctor values from the server's
		// answer are kept in the preferences.
		assertTrue(Utils.getSharedString(login, Utils.STRING_TOKEN).length() > 0);
		assertEquals("1", Utils.getSharedString(login, Utils.STRING_PATIENT_ID));
		assertEquals("示例医院", Utils.getSharedString(login, Utils.STRING_HOSPITAL_NAME));
		assertEquals("王医生", Utils.getSharedString(login, Utils.STRING_DOCTOR_NAME));
		// Backend also ends up holding a non-empty registration id for this phone.
		assertTrue(waitUntil(() -> Backend.registrationIdOf("13800000002").length() > 0, 5000));
	}

	@Test
	public void startWithAStoredTokenGoesByTheProfile() throws Exception {
		Accounts.register("李梅", "13800000003", "pw123");
		Accounts.logIn(RuntimeEnvironment.getApplication(), "13800000003", "pw123");
		// A stored token for an account without a profile makes the launcher open the profile
		// form.
		assertEquals(SetPersonalInfoActivity.class.getName(), startedBySplash());

		// Filling in the profile on the server makes the next launcher start go to the main
		// screen.
		Accounts.post("http://api.example/index.php/v2/patient/editPatientInfo",
				"patient_id=1&name=LiMei&birthday=1995-03-10&expected_birth_date=2027-05-01");
		assertEquals(FragmentMainActivity.class.getName(), startedBySplash());

		// A token the server does not know sends the launcher to login.
		Utils.setSharedString(RuntimeEnvironment.getApplication(), Utils.STRING_TOKEN, "unknown");
		assertEquals(Login2Activity.class.getName(), startedBySplash());

		// A token check whose answer is not JSON also ends at login.
		AppStart.serverAnswers("checkToken", "<html>Bad Gateway</html>");
		assertEquals(Login2Activity.class.getName(), startedBySplash());
	}

	private static String startedBySplash() {
		// Each call builds a new launcher screen, and the next started screen is the one it chose.
		Robolectric.buildActivity(SplashActivity.class).setup();
		return nextScreen(5000).getComponent().getClassName();
	}
}
