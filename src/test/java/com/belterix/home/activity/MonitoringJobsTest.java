/*
 * Exercises the monitor tab against Monitor, which installs a device, answers discovery, records
 * the commands written to it and sends heart, sound and drop events. Tests link with a tap and
 * wait for the first packet. They then start a recording and advance the main looper clock with
 * seconds(), so timers run without real waiting. Packets arrive on other threads, hence the
 * waitUntil polling. Recordings end by the stop dialog, auto-stop, a dropped link or a closed
 * screen, and results are checked in the TableData store, the server's answer and the history
 * screens.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.home.AppStart;
import com.belterix.home.R;
import com.belterix.home.bluetooth.ADPCM;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.stub.Accounts;
import com.belterix.home.stub.Backend;
import com.belterix.home.stub.Monitor;
import com.belterix.home.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import static com.belterix.home.AppStart.text;
import static android.os.Looper.getMainLooper;
import static com.belterix.home.AppStart.nextScreen;
import static com.belterix.home.AppStart.open;
import static com.belterix.home.AppStart.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The monitor tab: link the stand-in monitor, its live values and sound, record, upload, and what goes wrong. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringJobsTest {

	private static final String PHONE = "13800000005";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every main screen built is kept here so closeScreens can destroy it after the test.
	 */
	private final List<ActivityController<FragmentMainActivity>> mains = new ArrayList<>();
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Appends each chunk the app writes to an AudioTrack, so the sound test can compare the played
	 * bytes with its own decoding.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};
	private Monitor monitor;

	@Before
	public void loggedIn() throws Exception {
		AppStart.newProcess();
		Accounts.register("李梅", PHONE, "pw123");
		Accounts.logIn(app, PHONE, "pw123");
		monitor = Monitor.install("LHFH1-0002", "00:11:22:33:AA:BD");
	}

	/** Closes the screens. */
	@After
	public void closeScreens() throws Exception {
		// The listener is registered on ShadowAudioTrack statically, so it is removed before
		// another test can write into this test's buffer.
		ShadowAudioTrack.removeAudioDataListener(player);
		for (ActivityController<FragmentMainActivity> main : mains) {
			main.pause().stop().destroy();
		}
	}

	private FragmentMainActivity main() {
		ActivityController<FragmentMainActivity> main = Robolectric.buildActivity(FragmentMainActivity.class).setup();
		mains.add(main);
		return main.get();
	}

	/** The main screen linked to the monitor after a tap, showing its packets (heart 138, contraction 22). */
	private FragmentMainActivity linked(int battery) throws Exception {
		FragmentMainActivity main = main();
		main.findViewById(R.id.clickArea).performClick();
		// True only if a discovery was pending and got answered.
		assertTrue(Monitor.answerDiscovery());
		// Linking writes three commands to the monitor.
		assertTrue(waitUntil(() -> monitor.commands().size() == 3, 5000));
		// A one-element array, because the lambda cannot assign a local counter. The packet is
		// re-sent on every 20th poll.
		int[] waited = {0};
		assertTrue(waitUntil(() -> {
			if (waited[0]++ % 20 == 0) { // again after a second, in case one was passed over
				monitor.sendFhr(138, 22, 0, battery);
			}
			// Linked means the live panel is visible and already shows the first packet's heart
			// value.
			return main.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE
					&& "138".equals(text(main, R.id.heart_num));
		}, 5000));
		return main;
	}

	/** Lets a recording run for tens of seconds, the monitor sending a packet (heart 142, contraction 25) every ten. */
	private void run(int tens) throws InterruptedException {
		// run(3) is 30 seconds with 3 packets. The short real sleep lets each packet be handled on
		// its own thread before the clock moves.
		for (int i = 0; i < tens; i++) {
			monitor.sendFhr(142, 25, 0, 3);
			Thread.sleep(50);
			seconds(10);
		}
	}

	/** Runs the clock second by second: a task that posts itself again each second runs each time. */
	private static void seconds(int count) {
		for (int i = 0; i < count; i++) {
			// seconds(20 * 60) makes 1200 separate steps.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	/** Stops a recording of under 20 minutes: the stop button, then OK in the confirm dialog. */
	private static void stop(FragmentMainActivity main) {
		main.findViewById(R.id.stop_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// This confirm dialog only appears for recordings under 20 minutes, so stop() fits only
		// short runs.
		assertEquals("监护时长不足20分钟，确定要结束吗？", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void linksTheMonitorAndShowsItsLiveValues() throws Exception {
		FragmentMainActivity main = linked(3);
		assertEquals(View.GONE, main.findViewById(R.id.unlink).getVisibility());
		assertEquals("138 22", text(main, R.id.heart_num) + " " + text(main, R.id.toco_num));
		// Fetal data on (type 3), sound on (9), settings (10), each written on its own thread.
		assertEquals("[10:2, 3:1, 9:1]", monitor.commands().stream().map(c -> c[5] + ":" + c[9]).sorted()
				.collect(Collectors.toList()).toString());
		// Keeps sending until the new values replace 138 and 22.
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(141, 30, 0, 3);
			return "141 30".equals(text(main, R.id.heart_num) + " " + text(main, R.id.toco_num));
		}, 5000));
	}

	@Test
	public void bluetoothOffAsksToTurnItOnAndARefusedLinkShowsTheSearchAgain() throws Exception {
		// With the adapter off, the tap asks the system to enable Bluetooth instead of searching.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		FragmentMainActivity main = main();
		main.findViewById(R.id.clickArea).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The next link attempt will be refused.
		monitor.refuse();
		main.findViewById(R.id.clickArea).performClick();
		assertEquals("连接中", text(main, R.id.textView));
		assertTrue(Monitor.answerDiscovery());
		// The failure toast asks the user to restart the monitor and tap the screen again, and the
		// label returns to "点击屏幕".
		assertTrue(waitUntil(() -> "连接失败,请重新启动胎心仪后点击屏幕重试".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("点击屏幕", text(main, R.id.textView));
	}

	@Test
	public void playsTheHeartSoundThatADPCMDecodesFromEachPacket() throws Exception {
		// Added before linking so no sound is missed.
		ShadowAudioTrack.addAudioDataListener(player);
		linked(3);
		// A sine of amplitude 2000 with period 16π ≈ 50 samples.
		short[] samples = new short[100];
		for (int i = 0; i < 100; i++) {
			samples[i] = (short) (2000 * Math.sin(i / 8.0));
		}
		byte[] expected = new byte[400];
		for (int p = 0; p < 2; p++) {
			// Each packet of 100 samples decodes to 200 bytes of 16-bit PCM: packet 0 into bytes
			// 0–199, packet 1 into 200–399. The app's output must match this byte for byte.
			ADPCM.decodeAdpcm(expected, 200 * p, monitor.sendSound(samples), 0, 100, 114);
		}
		assertTrue(waitUntil(() -> played.size() >= 400, 5000));
		assertArrayEquals(expected, played.toByteArray());
		// IMA ADPCM is lossy; once its step has adapted (the second packet) it follows the wave closely.
		for (int i = 0; i < 100; i++) {
			// Rebuilds each little-endian sample of the second packet: the low byte is masked to
			// 0–255 and the high byte keeps its sign. The tolerance of 200 is 10% of the
			// amplitude.
			assertEquals(samples[i], (short) ((expected[200 + 2 * i] & 0xFF) | (expected[201 + 2 * i] << 8)), 200);
		}
	}

	@Test
	public void recordsMarksStopsUploadsAndOpensTheRecord() throws Exception {
		FragmentMainActivity main = linked(3);
		main.findViewById(R.id.start_button).performClick();
		// The first movement is counted.
		main.findViewById(R.id.move_button).performClick();
		assertEquals("1", text(main, R.id.move));
		run(3);
		// This tap comes 30 seconds after the first, inside one minute, so it is refused with a
		// toast and the count stays 1.
		main.findViewById(R.id.move_button).performClick();
		assertEquals("1分钟内只保留1次有效胎动", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(main, R.id.move));
		stop(main);

		Intent opened = nextScreen(5000);
		assertEquals(HistoryDetail.class.getName(), opened.getComponent().getClassName());
		// The kept record has server id 1 from its upload, and its heart and contraction data end
		// with the last packets' 142 and 25.
		TableData kept = TableDataUtil.getTableData(app).get(0);
		assertEquals(1, kept.getServerid());
		// The detail screen gets the record's server id in the "data" extra.
		assertEquals(1, opened.getIntExtra("data", -1));
		assertTrue(kept.getFetalheart().endsWith(",142,142") && kept.getToco().endsWith(",25,25"));
		assertEquals("0", kept.getMove());

		HistoryDetail detail = (HistoryDetail) open(opened);
		assertTrue(waitUntil(() -> "已上传".equals(text(detail, R.id.result)), 5000));
		assertEquals(Utils.getTime(kept.getStart_time(), "yyyy-MM-dd HH:mm:ss"), text(detail, R.id.record_time));
		assertEquals("142 25", text(detail, R.id.heart_num) + " " + text(detail, R.id.toco_num));
		detail.findViewById(R.id.back).performClick();
		// Back returns to the main screen with tab 2's label in the highlight colour.
		assertEquals(Color.parseColor("#e5466e"), ((TextView) main.findViewById(R.id.text_tab2_bottom)).getCurrentTextColor());
	}

	@Test
	public void autoStopEndsAndUploadsTheRecordingPastTheChosenLength() throws Exception {
		// As MainSettingActivity keeps them: auto-stop on (0) after 20 minutes (0).
		Utils.setSharedInt(app, Utils.STRING_CHECKED_2, 0);
		Utils.setSharedInt(app, Utils.STRING_CHECKED, 0);
		FragmentMainActivity main = linked(3);
		main.findViewById(R.id.start_button).performClick();
		// At exactly 20 minutes the recording is still running. Three seconds later it has
		// stopped, uploaded and opened the detail.
		seconds(20 * 60);
		assertEquals(View.VISIBLE, main.findViewById(R.id.stop_layout).getVisibility());
		seconds(3);
		assertEquals(View.GONE, main.findViewById(R.id.stop_layout).getVisibility());
		assertEquals(HistoryDetail.class.getName(), nextScreen(5000).getComponent().getClassName());
		// The server records the duration as exactly 20 minutes 0 seconds.
		assertEquals("20分0秒", Accounts.post("http://fhr.example/index.php/v2/fetal/getStaticData", "fetal_id=1")
				.getJSONObject("fetal_info").getString("monitor_duration"));
	}

	@Test
	public void withoutNetworkTheRecordIsKeptAndListedInHistory() throws Exception {
		FragmentMainActivity main = linked(3);
		main.findViewById(R.id.start_button).performClick();
		// The first recording is made with the network up and is uploaded. Its detail screen is
		// consumed so the next screen read is the second one's.
		run(1);
		stop(main);
		nextScreen(5000); // the uploaded record's detail
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.start_button).performClick();
		run(1);
		stop(main);

		Intent opened = nextScreen(5000);
		// With no network, the second recording opens the history list instead of a detail screen.
		assertEquals("当前无网络连接，数据上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(History.class.getName(), opened.getComponent().getClassName());
		// The uploaded record waits for a doctor: on the list's refresh it is not yet read.
		Backend.giveCredits(PHONE, 1);
		Accounts.post("http://fhr.example/index.php/v2/Fetal/requestDiagnosis", "server_id=1&require_content=x");
		Activity history = open(opened);
		ListView list = (ListView) history.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the newer, offline record. Row 1 is the uploaded record, still unread.
		assertTrue(waitUntil(() -> "未上传 未判读".equals(states(list)), 5000));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// A record that was never uploaded opens no detail.
		assertNull(nextScreen(500));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent detail = nextScreen(1000);
		assertEquals(HistoryDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("data", -1));

		// Once the record is read on the server, only a refresh changes its label.
		Backend.readRecord(1, "正常");
		history.findViewById(R.id.fresh).performClick();
		assertTrue(waitUntil(() -> "未上传 已判读".equals(states(list)), 5000));
		// A newly built HistoryNewActivity shows the read state straight away, without a refresh.
		ListView older = (ListView) Robolectric.buildActivity(HistoryNewActivity.class).setup().get().findViewById(R.id.list);
		assertEquals("未上传 已判读", states(older));
	}

	/** The state labels of a history list's rows. */
	private static String states(ListView list) {
		List<String> states = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			states.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.result)).getText().toString());
		}
		return String.join(" ", states);
	}

	@Test
	public void aDroppedLinkAsksAndItsOkStopsAndUploadsTheRecording() throws Exception {
		FragmentMainActivity main = linked(3);
		main.findViewById(R.id.start_button).performClick();
		run(1);
		// The link drops while recording, and the app asks the user to reconnect.
		monitor.drop();
		assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "蓝牙已断开连接,请重新连接".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		// OK stops the recording and uploads it, leaving one record with server id 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> TableDataUtil.getTableData(app).size() == 1
				&& TableDataUtil.getTableData(app).get(0).getServerid() == 1, 5000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.unlink).getVisibility());
	}

	/**
	 * After a stopped and uploaded recording, a dropped link must not upload or store a second
	 * record.
	 */
	@Test
	public void aDroppedLinkAfterTheRecordingUploadsNothingAgain() throws Exception {
		FragmentMainActivity main = linked(3);
		main.findViewById(R.id.start_button).performClick();
		run(1);
		stop(main);
		nextScreen(5000);
		monitor.drop();
		assertTrue(waitUntil(() -> "蓝牙已断开连接,请重新连接".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A plain one-second wait that gives any extra upload time to happen before the count is
		// checked.
		waitUntil(() -> false, 1000);
		assertEquals(1, TableDataUtil.getTableData(app).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.unlink).getVisibility());
	}

	/** Closes the main screen while it records, then lets the clock run on. */
	private FragmentMainActivity closedWhileRecording() throws Exception {
		FragmentMainActivity main = linked(3);
		main.findViewById(R.id.start_button).performClick();
		run(1);
		// The screen is taken out of mains so closeScreens does not destroy it a second time.
		// seconds(3) then runs the timers still posted after the close.
		mains.remove(0).pause().stop().destroy();
		seconds(3);
		return main;
	}

	@Test
	public void closingTheScreenWhileRecordingUploadsTheRecordAndLeavesTheBus() throws Exception {
		FragmentMainActivity main = closedWhileRecording();
		assertTrue(waitUntil(() -> TableDataUtil.getTableData(app).get(0).getServerid() == 1, 5000));
		// The destroyed screen is no longer registered on the default EventBus.
		assertFalse(EventBus.getDefault().isRegistered(main));
	}

	@Test
	public void closingTheScreenWhileRecordingWithoutNetworkKeepsTheRecord() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		closedWhileRecording();
		// Without network, the record is kept with server id -1.
		assertEquals(-1, TableDataUtil.getTableData(app).get(0).getServerid());
	}

	@Test
	public void lowMonitorBatteryWarnsOnce() throws Exception {
		// A first packet with battery 1 shows the low-battery warning.
		FragmentMainActivity main = linked(1);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("胎心仪电量过低，请及时充电！", shadowOf(warning).getMessage());
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(140, 20, 0, 0);
			return "140".equals(text(main, R.id.heart_num));
		}, 5000));
		// Later packets with battery 0 show no new dialog: the warning is still the latest.
		assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
	}
}
