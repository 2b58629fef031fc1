package com.belterix.home.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.home.AppStart;
import com.belterix.home.R;
import com.belterix.home.data.HealthData;
import com.belterix.home.stub.Accounts;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.belterix.home.AppStart.nextScreen;
import static com.belterix.home.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Completing the profile and the health checklist after the first login. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	@Before
	public void loggedIn() throws Exception {
		AppStart.newProcess();
		Accounts.register("李梅", "13800000004", "pw123");
		Accounts.logIn(RuntimeEnvironment.getApplication(), "13800000004", "pw123");
	}

	private static void pick(SetPersonalInfoActivity activity, int id, int year, int month, int day) {
		activity.findViewById(id).performClick();
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("datepicker") != null, 1000);
		DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("datepicker");
		picker.onDayOfMonthSelected(year, month, day);
		picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("datepicker") == null, 1000);
	}

	@Test
	public void completesTheProfileWithTheDatePicker() throws Exception {
		SetPersonalInfoActivity activity = Robolectric.buildActivity(SetPersonalInfoActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.name)).setText("李梅");
		pick(activity, R.id.birthday, 1995, 2, 10);
		pick(activity, R.id.preg_day, 2027, 4, 1);
		assertEquals("1995-03-10", ((TextView) activity.findViewById(R.id.birthday)).getText().toString());

		activity.findViewById(R.id.next_btn).performClick();
		Intent next = nextScreen(5000);
		assertEquals(HealthActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("type", -1));
		assertEquals(400, Accounts.post("http://api.example/index.php/v2/patient/checkInfoCom", "patient_id=1")
				.getInt("status"));
	}

	@Test
	public void savesTheHealthChecklistAndGoesToTheMainScreen() throws Exception {
		HealthActivity activity = Robolectric.buildActivity(HealthActivity.class,
				new Intent().putExtra("type", 1)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertTrue(waitUntil(() -> list.getAdapter().getCount() == 5, 5000));
		list.performItemClick(null, 1, 0);
		assertEquals(1, ((HealthData) list.getAdapter().getItem(1)).getChecked());

		activity.findViewById(R.id.save).performClick();
		Intent next = nextScreen(5000);
		assertEquals(FragmentMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, Accounts.post("http://fhr.service.example/index.php/v2/patient/getHealthStatus", "patient_id=1")
				.getJSONArray("health_status").getJSONObject(1).getInt("checked"));
	}
}
