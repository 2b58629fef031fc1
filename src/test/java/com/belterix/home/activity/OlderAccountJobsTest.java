/*
 * Robolectric tests that drive the account screens end to end: logging in, registering, completing
 * and editing the profile, the personal centre and the local history list. Each test starts from
 * AppStart.newProcess. It seeds accounts through Accounts.register or Accounts.post, then clicks
 * views and waits on nextScreen, toasts or URLUtils fields that the screens fill in the
 * background. The helpers text, started, logIn, pick and wheel keep the view plumbing out of the
 * tests. logIn must run before any screen that reads the logged-in user from URLUtils. Server
 * failures are switched on with AppStart.serverAnswers and cleared again by passing nulls.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.home.AppStart;
import com.belterix.home.R;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.stub.Accounts;
import com.belterix.home.stub.Backend;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.Utils;
import com.belterix.home.view.WheelView;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belterix.home.AppStart.type;
import static com.belterix.home.AppStart.nextScreen;
import static com.belterix.home.AppStart.open;
import static com.belterix.home.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older account screens (LoginActivity and the screens it opens) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderAccountJobsTest {

	/**
	 * Runs before every test, so each test starts with fresh process state and depends on no
	 * accounts or static fields left by an earlier one.
	 */
	@Before
	public void backend() throws Exception {
		AppStart.newProcess();
	}

	/**
	 * Casts whatever view has this id to TextView, so a missing id or a non-text view fails the
	 * test with an exception instead of a false assertion.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Consumes the next started intent from the shadow, so two calls read two successive launches.
	 * A screen that started nothing yields null and a NullPointerException.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Logs in on LoginActivity (which keeps the user in URLUtils); the screen it opens next. */
	private static Intent logIn(String phone, String password) {
		// setup() takes the activity through create, start and resume, so the click handlers are
		// live before typing.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, phone);
		type(login, R.id.userpassword, password);
		login.findViewById(R.id.login_btn).performClick();
		// The login answer arrives asynchronously, so the started screen is polled for up to 5000
		// ms instead of being read at once.
		return nextScreen(5000);
	}

	/** Opens the screen's date picker by the row with this id and sets the date (month from 0), a year it offers. */
	private static void pick(FragmentActivity activity, int id, int year, int month, int day) {
		// The picker appears only after the click is processed, so it is polled for up to a second
		// rather than looked up at once.
		activity.findViewById(id).performClick();
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("") != null, 1000);
		DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("");
		// Checks the year against the picker's range first, so a date outside it fails with the
		// offered range, such as "1900 to 2100", in the message.
		assertTrue(picker.getMinYear() + " to " + picker.getMaxYear(), picker.getMinYear() <= year && year <= picker.getMaxYear());
		// The month is zero-based. pick(activity, id, 1996, 4, 20) is later read back as
		// "1996-05-20", and 1995, 2, 10 as "1995-03-10".
		picker.onDayOfMonthSelected(year, month, day);
		picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		// Waits for the picker to go away, so the caller's next assertion sees the screen after
		// the done button has been handled.
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("") == null, 1000);
	}

	/** Opens a wheel dialog by its row, turns its first (and third) wheel and closes it. */
	private static void wheel(Activity activity, int row, int first, int... third) {
		// The row click opens the wheel dialog, and the latest dialog is taken to be that one.
		activity.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.mWheelView)).setSelection(first);
		// The third wheel is optional through varargs, and only its first value is used. For
		// example, wheel(weight, 59, 5) leads to the "60.5 KG" label in the edit test.
		if (third.length > 0) {
			((WheelView) dialog.findViewById(R.id.mWheelView3)).setSelection(third[0]);
		}
		// The callers read the row's label right after this dismissal, so the choice must be on
		// screen once the dialog closes.
		dialog.dismiss();
	}

	@Test
	public void registersAndLogsInOnTheOlderScreens() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Find-account only launches FindPasswordActivity. The class is checked without opening
		// it.
		login.findViewById(R.id.find_account).performClick();
		assertEquals(FindPasswordActivity.class.getName(), started(login));

		login.findViewById(R.id.sign_account).performClick();
		// The intent is kept so the sign-up result can be handed back to the login screen below.
		Intent signIntent = shadowOf(login).getNextStartedActivity();
		Activity sign = open(signIntent);
		type(sign, R.id.phone, "13800000011");
		// Asking for a code makes the backend hold one for this phone. The wait polls until it
		// exists, and then it is typed as the check code.
		sign.findViewById(R.id.get_code).performClick();
		assertTrue(waitUntil(() -> Backend.codeFor("13800000011") != null, 5000));
		type(sign, R.id.user_name, "李梅");
		type(sign, R.id.userpassword, "pw123");
		type(sign, R.id.userpassword2, "pw123");
		type(sign, R.id.check_code, Backend.codeFor("13800000011"));
		sign.findViewById(R.id.sign).performClick();
		// A successful registration finishes the sign-up screen. Because the two screens are built
		// separately, its result is passed to the login screen by hand.
		assertTrue(waitUntil(sign::isFinishing, 5000));
		shadowOf(login).receiveResult(signIntent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());

		// No username or password is typed before this click, so the login can succeed only if the
		// sign-up result filled those fields in.
		login.findViewById(R.id.login_btn).performClick();
		// A fresh account has no due date or birthday and goes to MoreInfoActivity. Once the
		// profile is posted, the same login goes to UnlinkActivity.
		assertEquals(MoreInfoActivity.class.getName(), nextScreen(5000).getComponent().getClassName());
		Accounts.post("http://api.example/user/1/perfect", "pregnantdate=2027-05-01&userBirth=1995-03-10");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(UnlinkActivity.class.getName(), nextScreen(5000).getComponent().getClassName());
	}

	@Test
	public void olderLoginAndRegisterRefuse() throws Exception {
		Accounts.register("李梅", "13800000012", "pw123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.username, "13800000012");
		// Only the phone is filled in, so the empty-field toast shows synchronously and needs no
		// wait.
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.userpassword, "wrong");
		login.findViewById(R.id.login_btn).performClick();
		// The wrong-password toast comes only after the server answers, hence the poll.
		assertTrue(waitUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));

		SigninActivity sign = Robolectric.buildActivity(SigninActivity.class).setup().get();
		type(sign, R.id.phone, "13800000012");
		type(sign, R.id.user_name, "李梅");
		type(sign, R.id.userpassword, "pw123");
		type(sign, R.id.userpassword2, "pw123");
		// The phone is already registered, so even a valid code ends in the already-registered
		// toast.
		type(sign, R.id.check_code, Backend.codeFor("13800000012"));
		sign.findViewById(R.id.sign).performClick();
		assertTrue(waitUntil(() -> "号码已经被注册".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	@Test
	public void completesTheProfileWithDatesAndAvatar() throws Exception {
		Accounts.register("李梅", "13800000013", "pw123");
		MoreInfoActivity activity = (MoreInfoActivity) open(logIn("13800000013", "pw123"));
		// The due date is set relative to today so the test does not age. The pregnancy week
		// asserted at the end is derived from it.
		LocalDate due = LocalDate.now().plusDays(100);
		pick(activity, R.id.preg_day_line, due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
		// Only the due date is set at this point, so completing is refused with the empty-info
		// toast and nothing is sent.
		activity.findViewById(R.id.complete_btn).performClick();
		assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());
		pick(activity, R.id.birthday_line, 1995, 2, 10);

		ImageView avatar = (ImageView) activity.findViewById(R.id.avatar_info);
		// Two runs with different colours show that each pick replaces the avatar rather than
		// setting it only once.
		for (int rgb : new int[] {0xFF0000, 0x0000FF}) { // a red picture, then a blue one
			activity.findViewById(R.id.set_head).performClick();
			// Item 0 of the chooser dialog starts the album pick for a result. Its intent is read
			// next so the picked file can be returned.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
			File png = new File(activity.getCacheDir(), "picked.png");
			// The picked picture is 300 by 240. After the screen handles it, the saved
			// temphead.jpg must be 200 wide and the shown bitmap 200 high.
			BufferedImage picture = new BufferedImage(300, 240, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 300; x++) {
				for (int y = 0; y < 240; y++) {
					picture.setRGB(x, y, rgb);
				}
			}
			ImageIO.write(picture, "png", png);
			shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
			assertEquals(200, BitmapFactory.decodeFile(Utils.getHeadDir(activity) + "/temphead.jpg").getWidth());
			assertTrue(waitUntil(() -> {
				Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
				// each channel as high or low: the JPEG file keeps the colour only nearly
				return shown.getHeight() == 200 && (shown.getPixel(100, 100) & 0x808080) == (rgb & 0x808080);
			}, 5000));
		}

		// With "/perfect" set to fail, the screen stays open and shows the failure toast, so the
		// user can press complete again.
		AppStart.serverAnswers("/perfect", null); // not saved: the user is told, and completes again
		activity.findViewById(R.id.complete_btn).performClick();
		assertTrue(waitUntil(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Passing nulls clears the failure, so the next save goes through.
		AppStart.serverAnswers(null, null);
		activity.findViewById(R.id.complete_btn).performClick();
		assertEquals(UnlinkActivity.class.getName(), nextScreen(5000).getComponent().getClassName());
		// Reads the profile back through the account API to prove both dates were stored, not just
		// shown.
		JSONObject kept = Accounts.post("http://api.example/index.php/v2/patient/getPatientInfo", "patient_id=1")
				.getJSONObject("msg");
		assertEquals("1995-03-10", kept.getString("birthday"));
		assertEquals(due.toString(), kept.getString("expected_birth_date"));
		// The due date was 100 days ahead. Counted from a 280-day term that is day 180, and 180 =
		// 25 × 7 + 5 gives 25 weeks and 5 days.
		assertEquals("25周+5天", URLUtils.preweek);
	}

	@Test
	public void personalCenterShowsTheUserAndLogsOut() throws Exception {
		Accounts.register("李梅", "13800000014", "pw123");
		// The profile is posted directly, so the personal centre has a due date to turn into the
		// week it shows.
		Accounts.post("http://api.example/user/1/perfect", "pregnantdate=" + LocalDate.now().plusDays(100) + "&userBirth=1995-03-10");
		logIn("13800000014", "pw123");
		// Saving a 200 by 200 head bitmap beforehand gives the avatar view a drawable to load.
		Utils.saveTempHeadBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888),
				RuntimeEnvironment.getApplication());

		PersonalCenterActivity center = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
		// The decor view holds the whole window, so text() can find any label on the screen.
		View screen = center.getWindow().getDecorView();
		assertEquals("李梅", text(screen, R.id.name));
		assertEquals("25周+5天", text(screen, R.id.day));
		assertNotNull(((ImageView) center.findViewById(R.id.avatar_info)).getDrawable());
		center.findViewById(R.id.history).performClick();
		assertEquals(HistoryNewActivity.class.getName(), started(center));
		center.findViewById(R.id.edit).performClick();
		assertEquals(UserInfoActivity.class.getName(), started(center));

		// Logging out asks for confirmation. Only the positive button finishes the screen and
		// starts LoginActivity.
		center.findViewById(R.id.exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(center::isFinishing, 1000));
		assertEquals(LoginActivity.class.getName(), started(center));
	}

	@Test
	public void editsTheProfileWithWheelsDatesAndNickname() throws Exception {
		Accounts.register("李梅", "13800000015", "pw123");
		logIn("13800000015", "pw123");
		UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// The assertions fix the wheel mappings: index 0 shows "男", index 140 on the height wheel
		// shows "170 CM", and 59 with 5 on the weight wheels shows "60.5 KG".
		wheel(activity, R.id.sex, 0);
		assertEquals("男", text(screen, R.id.sex_info));
		wheel(activity, R.id.height, 140);
		assertEquals("170 CM", text(screen, R.id.height_info));
		wheel(activity, R.id.weight, 59, 5);
		assertEquals("60.5 KG", text(screen, R.id.weight_info));

		LocalDate due = LocalDate.now().plusDays(50);
		pick(activity, R.id.preg_day, due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
		assertEquals(due.toString(), text(screen, R.id.preg_day_info));
		// The label changes at once, but URLUtils is updated only after the server accepts the
		// change, hence the poll.
		assertTrue(waitUntil(() -> due.toString().equals(URLUtils.pregnantdate), 5000));
		pick(activity, R.id.birthday, 1996, 4, 20);
		assertTrue(waitUntil(() -> "1996-05-20".equals(URLUtils.birthday), 5000));

		activity.findViewById(R.id.nickname).performClick();
		// Nickname editing runs in its own activity for a result, which is handed back to the
		// profile screen by hand.
		IntentForResult forName = shadowOf(activity).getNextStartedActivityForResult();
		Activity change = open(forName.intent);
		type(change, R.id.nickname_edit, "小梅");
		change.findViewById(R.id.save).performClick();
		shadowOf(activity).receiveResult(forName.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		assertEquals("小梅", text(screen, R.id.nickname_info));
		assertTrue(waitUntil(() -> "小梅".equals(URLUtils.name), 5000));

		// With "/user/" set to fail, the new birthday is refused. The toast shows and the label
		// returns to the last stored value, "1996-05-20".
		AppStart.serverAnswers("/user/", null); // the change isn't stored: the old birthday shows again
		pick(activity, R.id.birthday, 1990, 0, 1);
		assertTrue(waitUntil(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("1996-05-20", text(screen, R.id.birthday_info));
	}

	@Test
	public void localHistoryListsTheStoredRecords() {
		// The start is built in the system zone, so the list shows 09:30 wherever the test runs.
		long start = LocalDateTime.of(2026, 3, 5, 9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		for (int i = 0; i < 2; i++) {
			TableData record = new TableData();
			// The second record starts one day (86400000 ms) later. Each record lasts 125000 ms,
			// which the list shows as 2 minutes 5 seconds.
			record.setStart_time(start + i * 86400000L);
			record.setEnd_time(start + i * 86400000L + 125000);
			record.setDay(45 + i);
			// The first record has serverid -1 and the second has 5. The list shows the second as
			// "未判读" and the first as "未上传".
			record.setServerid(i == 0 ? -1 : 5);
			TableDataUtil.addTabelData(RuntimeEnvironment.getApplication(), record);
		}

		HistoryNewActivity activity = Robolectric.buildActivity(HistoryNewActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Position 0 holds the newest record, the second one, dated 2026-03-06.
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("09:30", text(newest, R.id.record_time));
		assertEquals("2026-03-06", text(newest, R.id.year_month_day));
		assertEquals("2分5秒", text(newest, R.id.record_long));
		// The second record has day 46, and 46 = 6 × 7 + 4, which gives "6周4天".
		assertEquals("6周4天", text(newest, R.id.preg_day));
		assertEquals("未判读", text(newest, R.id.result));
		assertEquals("未上传", text(list.getAdapter().getView(1, null, list), R.id.result));
	}
}
