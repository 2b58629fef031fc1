/*
 * Tests the history tab, a record's detail and replay, asking a doctor, the report and records
 * opened from a push against the Backend test server. Before each test the process is reset and
 * one account is registered and logged in. Records are created by posting straight to the server
 * with upload, questions with ask, and answers with Backend.readRecord, so each screen starts from
 * a known server state. Screens are built with Robolectric and checked by polling their texts with
 * waitUntil.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belterix.home.AppStart;
import com.belterix.home.R;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.service.PushMessageBean;
import com.belterix.home.service.ResolvePushMessage;
import com.belterix.home.stub.Accounts;
import com.belterix.home.stub.Backend;
import com.belterix.home.util.NetWork;
import com.belterix.home.util.Utils;
import com.belterix.home.view.PlayWaveView;
import com.belterix.home.view.TOCOWaveView;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.StringJoiner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.belterix.home.AppStart.nextScreen;
import static com.belterix.home.AppStart.open;
import static com.belterix.home.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history tab, a record's detail and replay, asking a doctor, the report, and a record opened from a push. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	private static final String PHONE = "13800000006";
	/**
	 * Start time of upload(0); later uploads add whole minutes, and the screens must show this
	 * same text back.
	 */
	private static final String START = "2026-05-01 09:30:00";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() throws Exception {
		AppStart.newProcess();
		Accounts.register("李梅", PHONE, "pw123");
		Accounts.logIn(app, PHONE, "pw123");
	}

	/** Uploads a record as Tab1Fragment.sendToServer does: 16 samples (4 a second), heart 120+i, contraction 10+i. */
	private static int upload(int minutesLater) throws Exception {
		// The space is turned into T because LocalDateTime.parse expects the ISO form; the system
		// zone is the one the app's default formatter uses, which is why the screens show START
		// unchanged.
		long start = LocalDateTime.parse(START.replace(' ', 'T')).plusMinutes(minutesLater)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		StringJoiner heart = new StringJoiner(","), toco = new StringJoiner(","), times = new StringJoiner(",");
		for (int i = 0; i < 16; i++) {
			heart.add(String.valueOf(120 + i));
			toco.add(String.valueOf(10 + i));
			// Offsets run from 0 to 15 × 1000 = 15000 ms, which is why the detail later shows a
			// length of 0 minutes 15 seconds.
			times.add(String.valueOf(i * 1000));
		}
		// The msg field of the answer holds the new record's id.
		return Accounts.post("http://fhr.example/index.php/v2/Fetal/uploadOutFetal", "device_id=LHFH01&udid=1&start_time="
				+ start + "&fetalHeart=" + heart + "&fetalUterinecontraction=" + toco + "&fetalMove=2&patient_id=1&timeArr="
				+ times).getInt("msg");
	}

	/** Asks a doctor to read the record with a credit given for it, as the detail screen does. */
	private static void ask(int id) throws Exception {
		// One credit per call, so the request is accepted.
		Backend.giveCredits(PHONE, 1);
		Accounts.post("http://fhr.example/index.php/v2/Fetal/requestDiagnosis", "server_id=" + id + "&require_content=胎动少");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static HistoryDetail detail(int id, String state) {
		// The record id travels in the int extra data.
		HistoryDetail detail = Robolectric.buildActivity(HistoryDetail.class, new Intent().putExtra("data", id)).setup().get();
		// The state text changes only once the record has loaded, so waiting for the expected
		// state also waits for the load.
		assertTrue(waitUntil(() -> text(detail, R.id.result).equals(state), 5000));
		return detail;
	}

	private void keepCredits() {
		// Clearing the stored count and waiting for getPrice to refill it makes the app's count
		// match the credits now on the server.
		Utils.setSharedString(app, Utils.STRING_SERVICE_COUNT, "");
		NetWork.getPrice(app);
		assertTrue(waitUntil(() -> !Utils.getSharedString(app, Utils.STRING_SERVICE_COUNT).isEmpty(), 5000));
	}

	@Test
	public void historyTabListsTheRecordsWithTheirStateAndOpensOne() throws Exception {
		// Three records a minute apart; the expected order of states (read, waiting, uploaded)
		// shows the list puts the newest first.
		int uploaded = upload(0), waiting = upload(1), read = upload(2);
		ask(waiting);
		ask(read);
		Backend.readRecord(read, "正常");
		FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		main.findViewById(R.id.id_tab2_bottom).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// Switching to the tab shows a loading dialog that has to close once the data has arrived.
		assertTrue(loading.isShowing());
		// Closed by DATAFINISH, before the dialog's own 3 s timeout.
		assertTrue(waitUntil(() -> !loading.isShowing(), 2500));
		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(3, list.getCount());
		String[] states = {"已判读", "等待判读", "已上传"};
		for (int i = 0; i < 3; i++) {
			assertEquals(states[i], text(list.getAdapter().getView(i, null, list), R.id.result));
		}
		// Row 2 is the oldest record, upload(0), so its time is START.
		assertEquals(START, text(list.getAdapter().getView(2, null, list), R.id.heart_time));

		list.performItemClick(null, 2, 0);
		Intent next = nextScreen(1000);
		assertEquals(HistoryDetail.class.getName(), next.getComponent().getClassName());
		// Clicking row 2 opens the detail screen for that same record id.
		assertEquals(uploaded, next.getIntExtra("data", -1));

		// A fourth record plus a GOTOHISTORY event makes the open tab reload and list four rows.
		upload(3);
		EventBus.getDefault().post(new EventDispatch(EventDispatch.Type.GOTOHISTORY));
		assertTrue(waitUntil(() -> list.getCount() == 4, 5000));
	}

	@Test
	public void detailShowsTheRecordAndReplaysIt() throws Exception {
		HistoryDetail detail = detail(upload(0), "已上传");
		assertEquals(START, text(detail, R.id.record_time));
		assertEquals("0分15秒", text(detail, R.id.record_long));
		// Heart and contraction: the first sample, then every 4th (one a second).
		PlayWaveView heart = (PlayWaveView) ((LinearLayout) detail.findViewById(R.id.line)).getChildAt(0);
		assertEquals(4 * heart.getData_len(), heart.getWaveWidth(), 0.01);
		TOCOWaveView toco = (TOCOWaveView) ((LinearLayout) detail.findViewById(R.id.line2)).getChildAt(0);
		assertEquals(5 * toco.getData_len(), toco.getWaveWidth(), 0.01);
		// The movement mark (second 2) is drawn on the heart wave.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		heart.draw(canvas);
		// Robolectric's canvas description names the drawables drawn on it, which shows the
		// movement icon was painted.
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/move_icon"));

		detail.findViewById(R.id.play).performClick();
		// After one second of play, sample 4 is shown: 120 + 4 = 124 and 10 + 4 = 14, at 00:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("00:02 124 14", text(detail, R.id.time) + " " + text(detail, R.id.heart_num) + " " + text(detail, R.id.toco_num));
		detail.findViewById(R.id.pause).performClick();
		// While paused, three more seconds change nothing and the play button is back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:02 124", text(detail, R.id.time) + " " + text(detail, R.id.heart_num));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.play).getVisibility());

		// Replay goes back to the first sample, heart 120.
		detail.findViewById(R.id.replay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:01 120", text(detail, R.id.time) + " " + text(detail, R.id.heart_num));
		// Five seconds later the time reads 00:00 and the play button shows again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("00:00", text(detail, R.id.time));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void asksADoctorWithACredit() throws Exception {
		int id = upload(0);
		// One credit on the server, then mirrored into the app's count so the detail screen offers
		// the question dialog.
		Backend.giveCredits(PHONE, 1);
		keepCredits();
		HistoryDetail detail = detail(id, "已上传");
		detail.findViewById(R.id.see_result).performClick();
		SayToDoctorDialog say = (SayToDoctorDialog) ShadowDialog.getLatestDialog();
		((EditText) say.findViewById(R.id.editText)).setText("胎动少");
		say.findViewById(R.id.sure_link).performClick();
		// Success shows as the record turning to waiting and the stored count dropping from 1 to
		// 0.
		assertTrue(waitUntil(() -> text(detail, R.id.result).equals("待判读")
				&& "0".equals(Utils.getSharedString(app, Utils.STRING_SERVICE_COUNT)), 5000));
		// The question text has reached the server's record.
		assertEquals("胎动少", Accounts.post("http://api.example/index.php/v2/fetal/getHisFetalInfo", "fetal_id=" + id)
				.getJSONObject("msg").getString("require_content"));
		// Now a waiting record: the button asks nothing more.
		detail.findViewById(R.id.see_result).performClick();
		assertEquals(say, ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutACreditOffersToBuy() throws Exception {
		int id = upload(0);
		// With no credits the stored count is 0, so the button shows the buy offer instead of the
		// question dialog.
		keepCredits();
		HistoryDetail detail = detail(id, "已上传");
		detail.findViewById(R.id.see_result).performClick();
		TipDialog tip = (TipDialog) ShadowDialog.getLatestDialog();
		assertEquals("去购买", text(tip.getWindow().getDecorView(), R.id.buy_btn));
		tip.findViewById(R.id.buy_btn).performClick();
		// The buy button opens ConfirmActivity.
		assertEquals(ConfirmActivity.class.getName(), nextScreen(1000).getComponent().getClassName());

		// A count kept from before the credit was used: the server refuses and its message shows.
		Utils.setSharedString(app, Utils.STRING_SERVICE_COUNT, "1");
		detail.findViewById(R.id.see_result).performClick();
		((SayToDoctorDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.sure_link).performClick();
		assertTrue(waitUntil(() -> "判读次数不足，请先购买".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// After the refusal the record stays in the uploaded state.
		assertEquals("已上传", text(detail, R.id.result));
	}

	@Test
	public void showsTheDoctorsReport() throws Exception {
		int id = upload(0);
		ask(id);
		// The doctor's answer text set here is what the report must show.
		Backend.readRecord(id, "胎心正常");
		HistoryDetail detail = detail(id, "已判读");
		detail.findViewById(R.id.see_result).performClick();
		// The detail button of a read record opens the report screen, built here from its intent.
		Activity report = open(nextScreen(1000));
		assertTrue(waitUntil(() -> text(report, R.id.result).equals("判读结果：胎心正常"), 5000));
		assertEquals("李梅 咨询信息: 胎动少 监护时间: " + START + " 监护时长: 0分15秒 王医生", text(report, R.id.name) + " "
				+ text(report, R.id.askinfo) + " " + text(report, R.id.record_time) + " " + text(report, R.id.record_long)
				+ " " + text(report, R.id.doctor_name));
	}

	@Test
	public void aRecordThatCannotBeLoadedClosesTheLoadingDialogWithAMessage() throws Exception {
		// Record 99 was never uploaded; the report screen takes its id as a string extra, while
		// the detail screen takes an int.
		Intent[] screens = {new Intent(app, HistoryDetail.class).putExtra("data", 99),
				new Intent(app, ReadResultActivity.class).putExtra("fetal_id", "99")};
		// An unknown record; then a dropped connection (detail) and a body that isn't JSON (report).
		for (int round = 0; round < 2; round++) {
			for (Intent intent : screens) {
				// Cleared so that a message left from the previous screen cannot satisfy the wait.
				ShadowToast.reset();
				open(intent);
				Dialog loading = ShadowDialog.getLatestDialog();
				assertTrue(waitUntil(() -> !loading.isShowing()
						&& "数据加载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
			}
			// Added only after the first round, so round one meets the server's answer for an
			// unknown id and round two the dropped connection and the non-JSON body; both stay in
			// force until the next newProcess.
			AppStart.serverAnswers("getStaticData", null);
			AppStart.serverAnswers("getHisFetalInfo", "<html>");
		}
	}

	@Test
	public void opensTheRecordOfAPush() throws Exception {
		int id = upload(0);
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "not json"));
		// An extra that is not JSON opens nothing.
		assertNull(nextScreen(1000));
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":\"" + id + "\"}"));
		// A push with a record id opens the launcher first, which then opens that record's detail.
		Intent splash = nextScreen(2000);
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		open(splash);
		Activity detail = open(nextScreen(2000));
		assertTrue(detail instanceof HistoryDetail);
		assertTrue(waitUntil(() -> text(detail, R.id.record_time).equals(START), 5000));
	}

	@Test
	public void resolvesPushMessages() {
		// tag and id are copied into the intent as string extras.
		Intent withId = ResolvePushMessage.resolve("{\"tag\":\"1\",\"id\":\"7\"}").getIntent();
		assertEquals("1 7", withId.getStringExtra(PushMessageBean.PushMessage.TAG.key) + " "
				+ withId.getStringExtra(PushMessageBean.PushMessage.ID.key));
		Intent noTag = ResolvePushMessage.resolve("{}").getIntent();
		// A message without tag gets tag "0" and no id extra, and text that is not JSON gives no
		// intent at all.
		assertEquals("0", noTag.getStringExtra(PushMessageBean.PushMessage.TAG.key));
		assertFalse(noTag.hasExtra(PushMessageBean.PushMessage.ID.key));
		assertNull(ResolvePushMessage.resolve("not json").getIntent());
	}
}
