/*
 * Drives the mine tab of the main screen and the screens it opens under Robolectric. Before each
 * test an account is registered and logged in, and server-side data is shaped with Accounts.post
 * and Backend. Each test builds activities and clicks views. It then polls with waitUntil until
 * asynchronous answers reach views, toasts or shared preferences. nextScreen returns the intent of
 * the next started activity and open builds that activity, so a test can follow a click into the
 * screen it starts.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.home.AppStart;
import com.belterix.home.R;
import com.belterix.home.stub.Accounts;
import com.belterix.home.stub.Backend;
import com.belterix.home.util.NetWork;
import com.belterix.home.util.Utils;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belterix.home.AppStart.text;
import static com.belterix.home.AppStart.nextScreen;
import static com.belterix.home.AppStart.open;
import static com.belterix.home.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The mine tab, log out, buying reading credits and the order list, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

	private static final String PHONE = "13800000007";
	private static final String API = "http://api.example/index.php/v2/";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() throws Exception {
		AppStart.newProcess();
		Accounts.register("李梅", PHONE, "pw123");
		// Due date 280 − 143 = 137 days from today. The pregnancy is therefore 143 days along, 20
		// weeks + 3 days, which is the "20周+3天" the profile screens must show.
		Accounts.post(API + "patient/editPatientInfo", "patient_id=1&birthday=1995-03-10&expected_birth_date="
				+ LocalDate.now().plusDays(280 - 143));
		Accounts.logIn(app, PHONE, "pw123");
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	private static View row(ListView list, int position) {
		// Builds a new row view with no convert view, so it reflects the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Returns "" while the list has no row at that position, so a waitUntil poll that runs before
	 * the answer arrives compares unequal instead of throwing.
	 */
	private static String status(ListView list, int position) {
		return list.getAdapter().getCount() <= position ? ""
				: ((TextView) row(list, position).findViewById(R.id.status)).getText().toString();
	}

	private FragmentMainActivity mineTab() {
		FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		main.findViewById(R.id.id_tab3_bottom).performClick();
		// The exit view exists only once the mine tab's content is attached, so its presence marks
		// the tab as shown.
		waitUntil(() -> main.findViewById(R.id.exit) != null, 1000);
		return main;
	}

	/**
	 * Sets up two uploads, credits and a diagnosis request, then checks the profile and counters
	 * and that each row opens its screen with the right data.
	 */
	@Test
	public void mineTabShowsProfileAndCountersAndOpensEachRow() throws Exception {
		long day = 24 * 3600 * 1000L;
		// Two uploads, one two days ago and one now, give the two days of use asserted at useday.
		for (long start : new long[] {System.currentTimeMillis() - 2 * day, System.currentTimeMillis()}) {
			Accounts.post(API + "Fetal/uploadOutFetal", "patient_id=1&udid=u&timeArr=1000&start_time=" + start);
		}
		// Four credits, less the one that the diagnosis request below uses, leave the 3 expected
		// in lesscount. That one request is also the 1 in usecount.
		Backend.giveCredits(PHONE, 4);
		Accounts.post(API + "Fetal/requestDiagnosis", "server_id=1&require_content=x");
		// Loads the price so the service screen can show the fee of 10.00.
		NetWork.getPrice(app);
		FragmentMainActivity main = mineTab();
		assertTrue(waitUntil(() -> "3".equals(text(main, R.id.lesscount)) && "李梅".equals(text(main, R.id.userName)), 5000));
		assertEquals("20周+3天", text(main, R.id.userPreg));
		assertEquals("1", text(main, R.id.usecount));
		assertEquals("2", text(main, R.id.useday));

		// Parallel arrays: each row must start the screen at the same index. Both info rows open
		// InformationActivity.
		int[] rows = {R.id.base_info, R.id.info, R.id.account_info, R.id.service, R.id.setting, R.id.health_info,
				R.id.pay_btn, R.id.pay_history};
		Class<?>[] screens = {InformationActivity.class, InformationActivity.class, AccountInfoActivity.class,
				ServiceInfoActivity.class, MainSettingActivity.class, HealthActivity.class, ConfirmActivity.class,
				PayHistoryActivity.class};
		Intent[] opened = new Intent[rows.length];
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			opened[i] = nextScreen(1000);
			assertEquals(screens[i].getName(), screen(opened[i]));
		}
		Activity info = open(opened[0]);
		assertEquals("李梅 1995-03-10 " + LocalDate.now().plusDays(137) + " 20周+3天", text(info, R.id.name) + " "
				+ text(info, R.id.birthday) + " " + text(info, R.id.pregday) + " " + text(info, R.id.week));
		Activity account = open(opened[2]);
		assertEquals(PHONE + " 示例医院", text(account, R.id.phone) + " " + text(account, R.id.hospital));
		Activity service = open(opened[3]);
		assertEquals("3 10.00", text(service, R.id.service_count) + " " + text(service, R.id.fee));
		Activity health = open(opened[5]);
		// The health screen is opened without a "type" extra, and in that case it shows its back
		// button.
		assertEquals(-1, opened[5].getIntExtra("type", -1));
		assertEquals(View.VISIBLE, health.findViewById(R.id.back).getVisibility());
	}

	/** Asks the mine tab again and closes the main screen (its fragments detached) before the answers come. */
	private static void askAndClose(ActivityController<FragmentMainActivity> controller) {
		// The click sends the profile requests, and the screen is destroyed at once so their
		// answers arrive after it is gone.
		controller.get().findViewById(R.id.id_tab3_bottom).performClick();
		controller.pause().stop().destroy();
	}

	/**
	 * The first round checks that late answers still update preferences and an already-held view.
	 * The second checks that a late failure still shows a toast.
	 */
	@Test
	public void answersThatComeAfterTheMainScreenIsClosed() throws Exception {
		ActivityController<FragmentMainActivity> controller = Robolectric.buildActivity(FragmentMainActivity.class).setup();
		FragmentMainActivity main = controller.get();
		main.findViewById(R.id.id_tab3_bottom).performClick();
		// Waits for the first profile load so that the name checked later can only come from the
		// request sent after the edit.
		assertTrue(waitUntil(() -> "李梅".equals(text(main, R.id.userName)), 5000));
		// Kept from the live screen so it can still be read after the activity is destroyed.
		TextView left = (TextView) main.findViewById(R.id.lesscount);
		Accounts.post(API + "patient/editPatientInfo", "patient_id=1&name=李娜");
		Backend.giveCredits(PHONE, 2);
		askAndClose(controller);
		// Both the renamed profile and the new credit count (2) arrive after the close.
		assertTrue(waitUntil(() -> "李娜".equals(Utils.getSharedString(app, Utils.STRING_NAME))
				&& "2".equals(left.getText().toString()), 5000));

		// A profile call that fails after the screen is closed still tells the user.
		ActivityController<FragmentMainActivity> again = Robolectric.buildActivity(FragmentMainActivity.class).setup();
		again.get().findViewById(R.id.id_tab3_bottom).performClick();
		assertTrue(waitUntil(() -> again.get().findViewById(R.id.exit) != null
				&& "李娜".equals(text(again.get(), R.id.userName)), 5000));
		// A null answer for getPatientInfo makes the next profile request fail.
		AppStart.serverAnswers("getPatientInfo", null);
		askAndClose(again);
		assertTrue(waitUntil(() -> "数据加载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	/**
	 * Log out clears the stored token and goes to Login2Activity. A later splash also goes there,
	 * and a second log out in the same process still closes the open main screen.
	 */
	@Test
	public void logOutClearsTheTokenAndTheNextStartAsksToLogIn() throws Exception {
		FragmentMainActivity main = mineTab();
		main.findViewById(R.id.exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Login2Activity.class.getName(), screen(nextScreen(1000)));
		// The token is left as an empty string, not removed.
		assertEquals("", Utils.getSharedString(app, Utils.STRING_TOKEN));
		assertTrue(main.isFinishing());

		// With no token, the splash screen routes to login rather than the main screen.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(Login2Activity.class.getName(), screen(nextScreen(5000)));

		// Logged in again in the same process: the second log-out closes the main screen now open.
		Accounts.logIn(app, PHONE, "pw123");
		FragmentMainActivity again = mineTab();
		again.findViewById(R.id.exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Login2Activity.class.getName(), screen(nextScreen(1000)));
		assertTrue(again.isFinishing());
	}

	@Test
	public void buysReadsUnpaidUntilTheOrderIsPaid() throws Exception {
		// ConfirmActivity reads the price from STRING_FEE, so the stored fee must be present
		// before it is built.
		NetWork.getPrice(app);
		assertTrue(waitUntil(() -> Utils.getSharedString(app, Utils.STRING_FEE).length() > 0, 5000));
		ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class).setup().get();
		assertEquals("10.00元/次", text(confirm, R.id.price));
		// Minus at the starting count of 1 leaves it at 1, so the count never drops below one.
		confirm.findViewById(R.id.minus).performClick();
		assertEquals("1 10.00元", text(confirm, R.id.count) + " " + text(confirm, R.id.total));
		// 1 → 2 → 3 → 2, so the total is 2 × 10.00 = 20.00.
		confirm.findViewById(R.id.plus).performClick();
		confirm.findViewById(R.id.plus).performClick();
		confirm.findViewById(R.id.minus).performClick();
		assertEquals("2 20.00元", text(confirm, R.id.count) + " " + text(confirm, R.id.total));

		// Submitting creates the order and opens PayActivity with its details in the intent.
		confirm.findViewById(R.id.submit_btn).performClick();
		Intent order = nextScreen(5000);
		assertEquals(PayActivity.class.getName(), screen(order));
		// Unpaid by the billing stand-in, then paid by the test's own call.
		for (String paid : new String[] {"支付失败", "支付成功"}) {
			Activity pay = open(order);
			assertEquals("2次 10.00元/次 20.00元", text(pay, R.id.count) + " " + text(pay, R.id.unitprice) + " "
					+ text(pay, R.id.money));
			pay.findViewById(R.id.pay).performClick();
			Intent next = nextScreen(5000);
			assertTrue(waitUntil(() -> paid.equals(ShadowToast.getTextOfLatestToast()), 5000));
			ListView list = (ListView) open(next).findViewById(R.id.list);
			boolean unpaid = paid.equals("支付失败");
			// Row 0 is the order just made, as the newest order is listed first.
			assertTrue(waitUntil(() -> status(list, 0).equals(unpaid ? "等待支付" : "订单已完成"), 5000));
			if (unpaid) {
				Backend.markPaid(order.getStringExtra("service_id"));
			}
		}
		// The two bought reads reach the stored service count only after the order is paid.
		assertTrue(waitUntil(() -> "2".equals(Utils.getSharedString(app, Utils.STRING_SERVICE_COUNT)), 5000));
	}

	/**
	 * Three orders with counts 1, 2 and 3 are made and order 3 is cancelled. The list shows the
	 * newest first: row 0 is order 3, row 1 is order 2, row 2 is order 1.
	 */
	@Test
	public void ordersCancelPayAndRefresh() throws Exception {
		for (int i = 1; i <= 3; i++) {
			Accounts.post(API + "new_Monitor/add_service_information", "patient_id=1&pay_count=" + i);
		}
		Accounts.post(API + "new_Monitor/cancelOrder", "order_id=3");
		PayHistoryActivity history = Robolectric.buildActivity(PayHistoryActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.list);
		assertTrue(waitUntil(() -> "订单已取消".equals(status(list, 0)), 5000));
		// A cancelled order's row hides its bottom_line.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.bottom_line).getVisibility());

		row(list, 1).findViewById(R.id.cancle_btn).performClick();
		// Cancelling needs the confirm dialog's buy_btn.
		ShadowDialog.getLatestDialog().findViewById(R.id.buy_btn).performClick();
		assertTrue(waitUntil(() -> "订单已取消".equals(status(list, 1)), 5000));
		assertEquals("等待支付", status(list, 2));

		row(list, 2).findViewById(R.id.pay_btn).performClick();
		Intent pay = nextScreen(1000);
		assertEquals(PayActivity.class.getName(), screen(pay));
		// Row 2 is order 1, so paying it passes service id "1", count "1" and unit price "10.00".
		assertEquals("1 1 10.00", pay.getStringExtra("service_id") + " " + pay.getStringExtra("count") + " "
				+ pay.getStringExtra("unitprice"));

		Accounts.post(API + "new_Monitor/add_service_information", "patient_id=1&pay_count=4");
		// Called directly, as a pull-to-refresh would, to reload the list with the fourth order.
		history.onRefresh();
		assertTrue(waitUntil(() -> list.getAdapter().getCount() == 4, 5000));

		// A refresh whose call fails (once the last one is done): the indicator stops, with the failure's message.
		assertTrue(waitUntil(() -> !history.dialog.isShowing(), 5000));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) history.findViewById(R.id.id_swipe_ly);
		AppStart.serverAnswers("getOrderList", null);
		// Set by hand as a pull would, so the test can see the failed call turn the indicator off.
		swipe.setRefreshing(true);
		history.onRefresh();
		assertTrue(waitUntil(() -> !swipe.isRefreshing()
				&& "数据加载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}
