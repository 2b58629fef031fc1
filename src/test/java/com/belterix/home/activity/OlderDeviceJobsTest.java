/*
 * Robolectric tests for the device screens: linking a monitor over Bluetooth from several entry
 * screens, recording readings with movement marks, live samples and uploads, plus the report
 * screen, the audio test screen and the headset button broadcast. Monitor.install adds a device
 * that answers discovery when Monitor.answerDiscovery is called. sendFhr feeds it readings, and
 * commands() lists what the app sent to it. Every screen is opened through show, so close can
 * destroy it after the test, newest first, then remove the Events subscriber and the audio
 * listener and run the looper briefly. Readings are sent again on each poll inside waitUntil
 * because the screens sample at most once a second and may pass one over.
 */
package com.belterix.home.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.home.AppStart;
import com.belterix.home.R;
import com.belterix.home.db.TableData;
import com.belterix.home.db.TableDataUtil;
import com.belterix.home.event.EventDispatch;
import com.belterix.home.fragment.Tab4Fragment;
import com.belterix.home.stub.Accounts;
import com.belterix.home.stub.Backend;
import com.belterix.home.stub.Monitor;
import com.belterix.home.test.TestActivity;
import com.belterix.home.util.URLUtils;
import com.belterix.home.util.Utils;

import de.greenrobot.event.EventBus;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.belterix.home.AppStart.text;
import static com.belterix.home.AppStart.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older monitor screens, the debug screens, the report and audio test screens and the headset button. */
@RunWith(RobolectricTestRunner.class)
public class OlderDeviceJobsTest {

	/**
	 * NAME is stored as STRING_SN, which makes the screens treat this monitor as the known one.
	 * ADDRESS is expected back under STRING_KEY after a link.
	 */
	private static final String NAME = "LHFH1-0002";
	private static final String ADDRESS = "00:11:22:33:AA:BD";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every controller built through show so close can destroy it. destroy(Activity) takes
	 * one out early.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Only tests that need event counts register this subscriber. close unregisters it if it is
	 * still registered.
	 */
	private final Events events = new Events();
	/**
	 * Synchronized because AudioTrack writes arrive from the test screen's audio thread while the
	 * test thread reads the list.
	 */
	private final List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Kept as a field so close can remove the very listener instance that a test added.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> played.add(data);

	/** Counts the EventBus events it sees. */
	public static class Events {
		/**
		 * Guarded by the instance lock, because onEvent may run on another thread while count
		 * reads.
		 */
		final List<EventDispatch.Type> seen = new ArrayList<>();

		/**
		 * The greenrobot EventBus of this package finds subscriber methods by the name onEvent, so
		 * this name must stay.
		 */
		public synchronized void onEvent(EventDispatch e) {
			seen.add(e.getType());
		}

		/**
		 * Uses Collections.frequency, so repeated events of one type add up and a type never seen
		 * counts 0.
		 */
		synchronized int count(EventDispatch.Type type) {
			return Collections.frequency(seen, type);
		}
	}

	@Before
	public void backend() throws Exception {
		AppStart.newProcess();
	}

	@After
	public void close() {
		// Goes from the end of the list, so a screen opened from another is destroyed before its
		// opener.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).destroy();
		}
		// Only tests that registered the subscriber have it to remove.
		if (EventBus.getDefault().isRegistered(events)) {
			EventBus.getDefault().unregister(events);
		}
		ShadowAudioTrack.removeAudioDataListener(player);
		// A condition that is never true makes waitUntil spend the full 300 ms, which lets
		// callbacks from the closed screens finish before the next test.
		waitUntil(() -> false, 300);
	}

	private <T extends Activity> T show(Class<T> type, Intent intent) {
		// setup() takes the screen through create, start and resume. The controller is kept so
		// close can destroy it.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private Activity show(Intent intent) throws ClassNotFoundException {
		// Loads the class named by the intent's component, so the intent must name an Activity
		// subclass explicitly.
		return show(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/**
	 * Matches by identity and destroys only the first match. Returning right after the removal
	 * keeps the loop from going on over a changed list.
	 */
	private void destroy(Activity activity) {
		for (ActivityController<? extends Activity> screen : screens) {
			if (screen.get() == activity) {
				screen.destroy();
				screens.remove(screen);
				return;
			}
		}
	}

	/** Runs the looper until the screen has started the given one (passing over others); its intent. */
	private static Intent started(Activity from, Class<?> screen) {
		// A one-element array lets the lambda hand the matched intent out.
		Intent[] found = new Intent[1];
		assertTrue(screen.getSimpleName(), waitUntil(() -> {
			// Drains the started intents in order and drops those for other screens. Intents
			// without a component are skipped.
			for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, 10000));
		return found[0];
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Registers, logs in directly and stores a due date, so the recorder's uploads have a user and
	 * a pregnancy day.
	 */
	private void loggedIn() throws Exception {
		Accounts.register("李梅", "13800000009", "pw123");
		Accounts.logIn(app, "13800000009", "pw123");
		Utils.setSharedString(app, Utils.STRING_PREGDAY, "2026-09-01");
	}

	/** Sends a reading until the screen shows its heart value in the view (a reading may be passed over). */
	private static void shows(Monitor monitor, int heart, int toco, Activity screen, int id) {
		// Each poll sends another reading, since one may be passed over, until the view's text
		// equals the heart value.
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(heart, toco, 0, 3);
			return String.valueOf(heart).equals(text(screen, id));
		}, 5000));
	}

	/** Sends this reading every 100 ms from another thread, as the device streams, until interrupted. */
	private static Thread streaming(Monitor monitor, int heart, int toco) {
		Thread stream = new Thread(() -> {
			try {
				// The loop ends only when the thread is interrupted during its sleep. An interrupt
				// that arrives inside sendFhr is noticed at the next sleep.
				while (true) {
					monitor.sendFhr(heart, toco, 0, 3);
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				// the recording is over
			}
		});
		stream.start();
		return stream;
	}

	/** Taps SearchLinkActivity's screen to link the monitor named in STRING_SN; the RecordActivity it opens. */
	private Intent linkFromSearch(Monitor monitor) throws Exception {
		// The search screen links the monitor whose name is in STRING_SN, so this value must be
		// set before the screen opens.
		Utils.setSharedString(app, Utils.STRING_SN, NAME);
		Activity search = show(SearchLinkActivity.class, null);
		click(search, R.id.clickArea);
		assertTrue(Monitor.answerDiscovery());
		// The test counts a link as made once the app has sent the monitor three commands.
		// Readings must still arrive before the recorder opens.
		assertTrue(waitUntil(() -> monitor.commands().size() == 3, 5000));
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(140, 20, 0, 3);
			// peek leaves the intent in place, so started() can still consume it as
			// RecordActivity's.
			return shadowOf(search).peekNextStartedActivity() != null;
		}, 5000));
		return started(search, RecordActivity.class);
	}

	/**
	 * Sends a reading until the stand-in has the live sample it makes ("heart,toco,moved"). The
	 * screens send at most one sample a second, so a reading may be passed over.
	 */
	private static void liveSample(Monitor monitor, int heart, int toco, int moved) {
		// The sample's text is built the way the assertions expect it, for example "171,21,1" for
		// a reading taken after a movement mark.
		String sample = heart + "," + toco + "," + moved;
		assertTrue(sample + " not in " + Backend.liveSamples(NAME), waitUntil(() -> {
			monitor.sendFhr(heart, toco, 0, 3);
			return Backend.liveSamples(NAME).contains(sample);
		}, 5000));
	}

	/** The live calls of one recording: start, samples of which one carries the movement mark, end. */
	private static void assertOneMarkedSample(List<String> live) {
		// A recording is "start", samples and "end", so all but two entries must match the sample
		// pattern. For example, [start, 170,20,0, 171,21,1, end] has 4 entries and 2 samples, one
		// of them marked.
		assertTrue(live.toString(), live.contains("start"));
		assertEquals(live.toString(), 1, live.stream().filter(s -> s.endsWith(",1")).count());
		assertEquals(live.toString(), live.size() - 2, live.stream().filter(s -> s.matches("\\d+,\\d+,[01]")).count());
	}

	/** Confirms the "under 20 minutes" question that stopping a short recording asks. */
	private static void confirmStop(Activity activity, int stop) {
		// Every test stops well under 20 minutes, so the stop always asks this question and the
		// positive button ends the recording.
		click(activity, stop);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("监护时长不足20分钟，确定要结束吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void olderHomeLinksTheMonitorRecordsMarksAndKeepsTheRecord() throws Exception {
		// With the due date 60 days ahead, the kept record's day below works out to 280 − 59.
		URLUtils.pregnantdate = LocalDate.now().plusDays(60).toString(); // as the older log-in keeps it
		Monitor monitor = Monitor.install(NAME, ADDRESS);
		// UnlinkActivity is the home here. Its history and personal buttons only start screens.
		Activity home = show(UnlinkActivity.class, null);
		click(home, R.id.history);
		started(home, HistoryNewActivity.class);
		click(home, R.id.personal);
		started(home, PersonalCenterActivity.class);

		click(home, R.id.connect_btn);
		assertTrue(Monitor.answerDiscovery());
		// Three commands to the monitor mark the finished link, as in linkFromSearch.
		assertTrue(waitUntil(() -> monitor.commands().size() == 3, 10000));
		shows(monitor, 140, 10, home, R.id.heart);
		assertEquals(View.VISIBLE, home.findViewById(R.id.connected_rela).getVisibility());
		int[] waited = {0};
		// Sends one reading on every fifth poll, so readings keep arriving over time until the
		// start button appears, allowing up to 30 seconds.
		assertTrue(waitUntil(() -> {
			if (waited[0]++ % 5 == 0) {
				monitor.sendFhr(140, 10, 0, 3);
			}
			return home.findViewById(R.id.start).getVisibility() == View.VISIBLE;
		}, 30000));
		// Readings still on their way would start the recording's lost-link watch (a second without
		// readings) before it streams: let them arrive first.
		waitUntil(() -> false, 600);

		// After the record click, the headset broadcast below counts as a second mark, which
		// brings the count to "2".
		click(home, R.id.start);
		click(home, R.id.record);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		assertTrue(waitUntil(() -> "2".equals(text(home, R.id.count)), 5000));
		Thread stream = streaming(monitor, 141, 11);
		assertTrue(waitUntil(() -> "141".equals(text(home, R.id.heart)), 5000));
		// Pausing and resuming must not stop the recording, so the count stays at 2.
		screens.get(0).pause().resume(); // the screen turns off and on: the recording goes on
		assertEquals("2", text(home, R.id.count));
		click(home, R.id.stop);

		// Stopping opens the history screen with the record's start time in the "time" extra,
		// which is matched against the stored record.
		Intent history = started(home, HistoryNewActivity.class);
		TableData kept = TableDataUtil.getTableData(app).get(0);
		assertEquals(history.getLongExtra("time", 0), kept.getStart_time());
		// The server heart series holds only 141s because the stream began after start. The local
		// series may still begin with the 140s sent before.
		assertTrue(kept.getServiceheart(), kept.getServiceheart().matches("141(,141)*"));
		assertEquals(2, kept.getMove().split(",").length);
		assertTrue(kept.getFetalheart(), kept.getFetalheart().matches("(140,)*141(,141)*"));
		// From now until the due date's midnight there are 59 whole days, so the kept day is 280 −
		// 59 = 221.
		assertEquals(280 - 59, kept.getDay()); // 59 whole days from now to the due date's midnight

		// The monitor goes on sending through the stop: it stays linked and its readings show, a second
		// recording is kept, and a real gap while recording shows the lost link.
		waitUntil(() -> false, 1500);
		screens.get(0).pause().resume(); // back on the home
		assertTrue(waitUntil(() -> "141".equals(text(home, R.id.heart)), 5000));
		// The second recording is stopped after 1.5 seconds while the stream keeps sending, so it
		// must be kept as well.
		click(home, R.id.start);
		waitUntil(() -> false, 1500);
		click(home, R.id.stop);
		started(home, HistoryNewActivity.class);
		assertEquals(2, TableDataUtil.getTableData(app).size());
		waitUntil(() -> false, 1500);
		screens.get(0).pause().resume();
		assertTrue(waitUntil(() -> "141".equals(text(home, R.id.heart)), 5000));
		click(home, R.id.start);
		// The lost-link watch starts with the recording's first reading, so one is let in before
		// the stream stops. The gap that follows must then show tip_link_fail.
		waitUntil(() -> false, 500); // the watch starts with the recording's first reading
		stream.interrupt();
		stream.join();
		assertTrue(waitUntil(() -> home.findViewById(R.id.tip_link_fail).getVisibility() == View.VISIBLE, 5000));

		// Linked again, the monitor settles again and the start button comes back.
		click(home, R.id.connect_btn);
		assertTrue(Monitor.answerDiscovery());
		assertTrue(waitUntil(() -> monitor.commands().size() == 6, 10000));
		int[] sent = {0};
		assertTrue(waitUntil(() -> {
			if (sent[0]++ % 5 == 0) {
				monitor.sendFhr(140, 10, 0, 3);
			}
			return home.findViewById(R.id.start).getVisibility() == View.VISIBLE;
		}, 30000));
	}

	@Test
	public void olderHomeLinksTheMonitorPickedOfTwo() throws Exception {
		Monitor.install(NAME, ADDRESS);
		Monitor second = Monitor.install("LHFH1-0003", "00:11:22:33:AA:BE");
		Activity home = show(UnlinkActivity.class, null);
		click(home, R.id.connect_btn);
		assertTrue(Monitor.answerDiscovery());
		// With two monitors found, the home opens BluetoothListActivity to let the user choose.
		Intent list = started(home, BluetoothListActivity.class);
		waitUntil(() -> false, 200);
		// Result code 10 with an empty intent means no device was chosen, and the next connect
		// click searches again.
		shadowOf(home).receiveResult(list, 10, new Intent()); // no device: the user searches again
		click(home, R.id.connect_btn);
		assertTrue(Monitor.answerDiscovery());
		list = started(home, BluetoothListActivity.class);
		Activity pick = show(list);
		ListView rows = pick.findViewById(R.id.search_list);
		assertEquals(2, rows.getAdapter().getCount());
		// Picks row 1, and the second monitor is the one that must link.
		rows.performItemClick(null, 1, 1);
		shadowOf(home).receiveResult(list, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertTrue(waitUntil(second::linked, 5000));

		// Closed while its waiting label runs, the screen stops it and leaves the event bus.
		assertTrue(waitUntil(() -> {
			second.sendFhr(140, 10, 0, 3);
			return "正在准备.".equals(text(home, R.id.wait_btn));
		}, 5000));
		// After destroy the home must be off the bus, and its label must stay unchanged for 1.5
		// seconds.
		destroy(home);
		assertFalse(EventBus.getDefault().isRegistered(home));
		waitUntil(() -> false, 1500);
		assertEquals("正在准备.", text(home, R.id.wait_btn));
	}

	@Test
	public void deviceListLinksTheKnownMonitorAndOpensTheRecorder() throws Exception {
		Monitor monitor = Monitor.install(NAME, ADDRESS);
		// A monitor with a different name is installed too, yet the list shows a single row, the
		// one named in STRING_SN.
		Monitor.install("LHFH1-0009", "00:11:22:33:AA:C0");
		Utils.setSharedString(app, Utils.STRING_SN, NAME);
		Activity home = show(MainActivity2.class, null);
		click(home, R.id.settting);
		started(home, MainSettingActivity.class);
		click(home, R.id.history);
		started(home, History.class);

		click(home, R.id.watch);
		Activity list = show(started(home, ListTool.class));
		assertTrue(Monitor.answerDiscovery());
		ListView rows = list.findViewById(R.id.search_list);
		assertEquals(1, rows.getAdapter().getCount());
		// A refused link, cancelled, is not a link: the row links anew when tapped again.
		EventBus.getDefault().register(events);
		// refuse makes the next link fail, so BLUETOOTH_LINK_FAILED is posted exactly once.
		monitor.refuse();
		rows.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView state = dialog.findViewById(R.id.link_text);
		assertTrue(waitUntil(() -> events.count(EventDispatch.Type.BLUETOOTH_LINK_FAILED) == 1, 5000));
		// After the dialog is cancelled, its state text must stop changing. The text is sampled at
		// 100 ms and again a second later.
		dialog.cancel();
		waitUntil(() -> false, 100);
		String stopped = state.getText().toString();
		waitUntil(() -> false, 1000);
		assertEquals(stopped, state.getText().toString());
		rows.performItemClick(null, 0, 0);
		// The second tap links anew. No screen starts until the user confirms in the dialog.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(waitUntil(() -> monitor.commands().size() == 3, 5000));
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(138, 22, 0, 3);
			// A settled link stores the monitor's address under STRING_KEY. Readings keep coming
			// until that happens.
			return ADDRESS.equals(Utils.getSharedString(app, Utils.STRING_KEY));
		}, 5000));
		assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.device_state).getVisibility());
		assertEquals("胎心仪连接成功!", state.getText().toString());
		dialog.findViewById(R.id.sure_link).performClick();
		Intent record = started(list, RecordActivity.class);
		// The recorder receives the linked BluetoothDevice as EXTRA_DEVICE.
		assertEquals(monitor.device(), record.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));

		// The link drops; tapped again, the row opens the dialog as connecting and links anew.
		monitor.drop();
		assertTrue(waitUntil(() -> events.count(EventDispatch.Type.BLUETOOTH_UNLINK) == 1, 5000));
		rows.performItemClick(null, 0, 0);
		assertTrue(waitUntil(() -> state.getText().toString().startsWith("连接中"), 1000));
		// While the dialog shows the connecting state, its confirm button has no text.
		assertEquals("", ((TextView) dialog.findViewById(R.id.sure_link)).getText().toString());
		assertTrue(waitUntil(() -> monitor.commands().size() == 6, 5000));
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(138, 22, 0, 3);
			return "胎心仪连接成功!".equals(state.getText().toString());
		}, 5000));

		// Closed, the screens leave no link dialog on the event bus.
		destroy(list);
		destroy(home);
		EventBus.getDefault().unregister(events);
		// Once both screens are destroyed and Events has left, no subscriber for EventDispatch may
		// remain, so the link dialog has unregistered too.
		assertFalse(EventBus.getDefault().hasSubscriberForEvent(EventDispatch.class));
	}

	@Test
	public void recorderSendsLiveSamplesAlarmsAndUploadsTheRecord() throws Exception {
		loggedIn();
		// Gives the bee sound a 60-second length, so the MediaPlayer shadow can prepare and play
		// it.
		DataSource bee = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.bee);
		ShadowMediaPlayer.addMediaInfo(bee, new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<ShadowMediaPlayer> sounds = Collections.synchronizedList(new ArrayList<>());
		// Every player created is collected, so the playing bee sound can be found later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		Monitor monitor = Monitor.install(NAME, ADDRESS);
		Activity record = show(linkFromSearch(monitor));

		click(record, R.id.toco_set);
		Intent choose = shadowOf(record).getNextStartedActivityForResult().intent;
		Activity numbers = show(choose);
		((ListView) numbers.findViewById(R.id.list)).performItemClick(null, 11, 11);
		shadowOf(record).receiveResult(choose, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
		assertEquals("12", text(record, R.id.toco_set));
		click(record, R.id.set);
		// The three link commands come first, so the settings command is the fourth, at index 3.
		assertTrue(waitUntil(() -> monitor.commands().size() == 4, 5000));
		byte[] settings = monitor.commands().get(3);
		assertArrayEquals(new byte[] {0x0A, 3, 12, 1, 1, 1}, new byte[] {settings[5], settings[9], settings[10], settings[11], settings[12], settings[13]});

		shows(monitor, 170, 20, record, R.id.fetalheart);
		click(record, R.id.start);
		liveSample(monitor, 170, 20, 0);
		click(record, R.id.record_move);
		// The record_move click, the volume-up key and the headset hook key each add a mark, for
		// three in all.
		record.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		record.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		assertEquals("3", text(record, R.id.move));
		// Only one live sample may carry the mark, which assertOneMarkedSample checks after the
		// stop.
		liveSample(monitor, 171, 21, 1);
		assertTrue(waitUntil(() -> sounds.stream().anyMatch(s -> s.getSourceResId() == R.raw.bee && s.isReallyPlaying()), 5000));

		confirmStop(record, R.id.start);
		started(record, History.class);
		assertTrue(waitUntil(() -> Backend.liveSamples(NAME).contains("end"), 5000));
		assertOneMarkedSample(Backend.liveSamples(NAME));
		TableData kept = TableDataUtil.getTableData(app).get(0);
		// The first upload gives the record server id 1.
		assertEquals(1, kept.getServerid());
		assertTrue(kept.getServiceheart().matches("170(,170)*(,171)+"));
		assertEquals(3, kept.getMove().split(",").length);

		// Closed while recording, the recorder stops its clock.
		click(record, R.id.start);
		destroy(record);
		waitUntil(() -> false, 100);
		String clock = text(record, R.id.time);
		waitUntil(() -> false, 1500);
		assertEquals(clock, text(record, R.id.time));
	}

	@Test
	public void searchScreenLinksTheKnownMonitorAndOpensTheRecorder() throws Exception {
		Monitor monitor = Monitor.install(NAME, ADDRESS);
		Utils.setSharedString(app, Utils.STRING_SN, NAME);
		Activity search = show(SearchLinkActivity.class, null);
		click(search, R.id.settting);
		started(search, MainSettingActivity.class);
		click(search, R.id.history);
		started(search, History.class);

		// With the link refused, the screen shows the retry toast and its label returns to "点击屏幕".
		monitor.refuse();
		click(search, R.id.clickArea);
		assertTrue(Monitor.answerDiscovery());
		assertTrue(waitUntil(() -> "连接失败,请重新启动胎心仪后点击屏幕重试".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("点击屏幕", text(search, R.id.textView));
		// Closed while it searches, the screen stops its animation and leaves the event bus.
		click(search, R.id.clickArea);
		View image = search.findViewById(R.id.imageView);
		destroy(search);
		assertFalse(EventBus.getDefault().isRegistered(search));
		waitUntil(() -> false, 100);
		Object shown = image.getBackground();
		waitUntil(() -> false, 1200);
		assertTrue(shown == image.getBackground());

		// linkFromSearch opens a new search screen, and the last controller in screens is that
		// screen.
		Intent record = linkFromSearch(monitor);
		search = screens.get(screens.size() - 1).get();
		// Back from the recorder, a tap searches and links again; so does turning Bluetooth on.
		shadowOf(search).receiveResult(record, Activity.RESULT_CANCELED, null);
		click(search, R.id.clickArea);
		assertTrue(Monitor.answerDiscovery());
		assertTrue(waitUntil(() -> monitor.commands().size() == 6, 5000));
		Activity searching = search;
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(140, 20, 0, 3);
			return shadowOf(searching).peekNextStartedActivity() != null;
		}, 5000));
		record = started(search, RecordActivity.class);
		shadowOf(search).receiveResult(record, Activity.RESULT_CANCELED, null);
		// With Bluetooth off, the tap asks for it to be enabled through an activity for result.
		// Once OK comes back, the screen shows "连接中".
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		click(search, R.id.clickArea);
		Intent enable = shadowOf(search).getNextStartedActivityForResult().intent;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(search).receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals("连接中", text(search, R.id.textView));
	}

	@Test
	public void recordTabRecordsAndUploadsAsTheRecorderDoes() throws Exception {
		loggedIn();
		Monitor monitor = Monitor.install(NAME, ADDRESS);
		// The monitor is linked from the search screen, and the tab then works with that same
		// link.
		linkFromSearch(monitor);
		Activity host = show(Activity.class, null);
		// A plain Activity hosts Tab4Fragment. commitNow attaches it synchronously, so its views
		// exist for the next lines.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new Tab4Fragment()).commitNow();
		shows(monitor, 150, 30, host, R.id.fetalheart);

		click(host, R.id.start);
		liveSample(monitor, 150, 30, 0);
		click(host, R.id.record_move);
		liveSample(monitor, 151, 31, 1);
		confirmStop(host, R.id.start);
		started(host, History.class);
		assertTrue(waitUntil(() -> Backend.liveSamples(NAME).contains("end"), 5000));
		assertOneMarkedSample(Backend.liveSamples(NAME));
		TableData kept = TableDataUtil.getTableData(app).get(0);
		assertEquals(1, kept.getServerid());
		assertTrue(kept.getServiceheart().matches("150(,150)*(,151)+"));

		// Closed while recording, the tab stops its clock, and the upload still gives the record its id.
		click(host, R.id.start);
		TextView clock = host.findViewById(R.id.time);
		destroy(host);
		waitUntil(() -> false, 100);
		String shown = clock.getText().toString();
		// Server id 2 belongs to the second record, whose upload completes after the host is gone.
		assertTrue(waitUntil(() -> TableDataUtil.getTableData(app).stream().anyMatch(t -> t.getServerid() == 2), 5000));
		waitUntil(() -> false, 1000);
		assertEquals(shown, clock.getText().toString());

		// So does one whose upload fails.
		AppStart.serverAnswers("uploadOutFetal", null);
		host = show(Activity.class, null);
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new Tab4Fragment()).commitNow();
		shows(monitor, 152, 30, host, R.id.fetalheart);
		click(host, R.id.start);
		destroy(host);
		assertEquals(3, TableDataUtil.getTableData(app).size());
		// Gives the failed upload time to finish before close runs.
		waitUntil(() -> false, 1000);
	}

	@Test
	public void debugScreenConnectsTheDevicePickedInTheList() throws Exception {
		Monitor monitor = Monitor.install(NAME, ADDRESS);
		Utils.setSharedString(app, Utils.STRING_SN, NAME);
		Activity main = show(MainActivity.class, null);
		click(main, R.id.searchBt);
		Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity list = show(search);
		// Backing out without a pick returns result code 0. The main screen then reports
		// "requestCode:20\nresultCode:0\n".
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(main).receiveResult(search, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(text(main, R.id.infor).startsWith("requestCode:20\nresultCode:0\n"));
		destroy(list);

		click(main, R.id.searchBt);
		list = show(search);
		assertTrue(Monitor.answerDiscovery());
		((ListView) list.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
		assertTrue(waitUntil(() -> monitor.commands().size() == 3, 5000));
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(main).receiveResult(search, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		destroy(list);
		assertTrue(waitUntil(() -> !monitor.linked(), 5000));
		assertTrue(text(main, R.id.infor).contains(NAME + "\n" + ADDRESS));

		// connectBt links again, bringing the commands to six. Readings then show as "138,22", and
		// openBt drops the link.
		click(main, R.id.connectBt);
		assertTrue(waitUntil(monitor::linked, 5000));
		assertTrue(waitUntil(() -> monitor.commands().size() == 6, 5000));
		assertTrue(waitUntil(() -> {
			monitor.sendFhr(138, 22, 0, 3);
			return "138,22".equals(text(main, R.id.service_info));
		}, 5000));
		click(main, R.id.openBt);
		assertTrue(waitUntil(() -> !monitor.linked(), 5000));
	}

	@Test
	public void resultShowsTheReportInItsOwnWording() {
		// Per these asserts, acceleration "1" shows "周期性", heart style "1" "正常", deceleration "2"
		// "重度早发" and type "1" "反应型NST". "0" gives "非周期性", and "null" gives "无".
		Activity result = show(ResultActivity.class, report("1", "1", "2", "1"));
		assertEquals("李梅", text(result, R.id.name));
		assertEquals("140 bpm", text(result, R.id.base_line));
		assertEquals("15 bpm", text(result, R.id.zhenfubianyi));
		assertEquals("周期性", text(result, R.id.jiasu));
		assertEquals("3次", text(result, R.id.jiasucishu));
		assertEquals("正常", text(result, R.id.base_line_type));
		assertEquals("重度早发", text(result, R.id.jiansu));
		assertEquals("反应型NST", text(result, R.id.taixing_type));
		assertEquals("4次", text(result, R.id.taidong));
		assertEquals("9", text(result, R.id.score));
		assertEquals("注意休息", text(result, R.id.advice));

		result = show(ResultActivity.class, report("0", "null", "null", "null"));
		assertEquals("非周期性", text(result, R.id.jiasu));
		assertEquals("无", text(result, R.id.base_line_type));
		assertEquals("无", text(result, R.id.jiansu));
		assertEquals("无", text(result, R.id.taixing_type));
	}

	private Intent report(String acceleration, String heartStyle, String deceleration, String type) {
		// The array holds name and value pairs, so its length must be even.
		String[] fields = {"userName", "李梅", "userAge", "30", "pregnant_day", "32周", "start_time", "2026-05-01 09:30",
				"monitor_duration", "20分", "fetalHeartbaseline", "140", "amplitudeVariation", "15",
				"accelerationStyle", acceleration, "accelerationCount", "3", "variationDeceleration", "0",
				"fetalHeartstyle", heartStyle, "cycleVariation", "6", "decelerationStyle", deceleration,
				"fetalmove_count", "4", "prolongedDeceleration", "0", "diagnosticType", type, "nst_score", "9",
				"diagnosticResult", "注意休息"};
		Intent intent = new Intent(app, ResultActivity.class);
		for (int i = 0; i < fields.length; i += 2) {
			intent.putExtra(fields[i], fields[i + 1]);
		}
		return intent;
	}

	@Test
	public void audioTestPlaysEachRecordedByteAsAFrame() throws InterruptedException {
		// One-element holders let the source callback hand out the reading thread and any uncaught
		// throwable.
		Thread[] loop = new Thread[1];
		Throwable[] thrown = new Throwable[1];
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				loop[0] = Thread.currentThread();
				loop[0].setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
				// Each read fills two fixed bytes and reports 2. An interrupted sleep reports 0
				// bytes read.
				data[offset] = 0x01;
				data[offset + 1] = (byte) 0xA5;
				try {
					Thread.sleep(20); // the microphone's pace: onDestroy then comes while the loop waits here
				} catch (InterruptedException e) {
					return 0;
				}
				return 2;
			}
		});
		ShadowAudioTrack.addAudioDataListener(player);
		Activity test = show(TestActivity.class, null);
		click(test, R.id.button);
		assertTrue(waitUntil(() -> !played.isEmpty(), 5000));
		// l and h only shorten the expected frame. The first write must equal it byte for byte.
		byte l = 16, h = -128;
		assertArrayEquals(new byte[] {l, h, l, l, l, l, l, l, l, h, l, h, l, h, l, l, h, l, h, h}, played.get(0));

		// Closing the running test ends its loop, which stops and releases the devices without a throw.
		destroy(test);
		loop[0].join(5000);
		assertFalse(loop[0].isAlive());
		assertNull(thrown[0]);
	}

	@Test
	public void headsetButtonPostsOneHookPerPress() {
		// One press is a down followed by an up. The test expects the up and the play/pause key to
		// post nothing, so the count is 1.
		EventBus.getDefault().register(events);
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(1, events.count(EventDispatch.Type.KEYCODE_HEADSETHOOK));
	}

	private void press(int action, int code) {
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
		// Idling the main looper runs the receiver before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void audioTestRecordsOnceWritesBytesAsSamplesAndEndsOnAFailedRead() throws InterruptedException {
		List<Thread> loops = Collections.synchronizedList(new ArrayList<>());
		List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// The handler is set on every read, so a throw anywhere in the reading loop is
				// recorded.
				Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
				if (!loops.contains(Thread.currentThread())) loops.add(Thread.currentThread());
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				// After three writes, reads fail with ERROR_INVALID_OPERATION, and that must end
				// the loop.
				return played.size() < 3 ? 2 : android.media.AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		List<Integer> encodings = Collections.synchronizedList(new ArrayList<>());
		ShadowAudioTrack.OnAudioDataWrittenListener encoding = (track, data, format) -> encodings.add(format.getEncoding());
		ShadowAudioTrack.addAudioDataListener(player);
		ShadowAudioTrack.addAudioDataListener(encoding);
		Activity test = show(TestActivity.class, null);
		click(test, R.id.button);
		// Only one reading thread may appear, which loops.size() checks below.
		click(test, R.id.button); // a second press while it records starts no second loop
		assertTrue(waitUntil(() -> played.size() >= 3, 5000));
		loops.get(0).join(5000);
		// This listener is removed here because close removes only player.
		ShadowAudioTrack.removeAudioDataListener(encoding);
		assertEquals(1, loops.size());
		assertFalse(loops.get(0).isAlive()); // a failed read ends the loop without a throw
		assertEquals(Collections.emptyList(), thrown);
		// The first write uses 8-bit PCM, so each recorded byte is written as one sample.
		assertEquals(android.media.AudioFormat.ENCODING_PCM_8BIT, (int) encodings.get(0)); // one byte, one sample
	}
}
