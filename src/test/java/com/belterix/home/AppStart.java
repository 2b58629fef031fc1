/*
 * Serves as both a runnable whole-app start and a set of static helpers for the other Robolectric
 * tests. start builds the launcher screen and then loops, feeding the monitor's answers and
 * opening each screen the app starts. The helpers are used in order: newProcess before each test,
 * serverAnswers to bend chosen HTTP calls, then open, nextScreen and waitUntil, which pump the
 * main looper while background threads answer. serverAnswers and newProcess both reach the OkHttp
 * client inside the OkHttpHelper singleton by reflection, so their changes apply to every later
 * call the app makes.
 */
package com.belterix.home;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belterix.home.activity.SplashActivity;
import com.belterix.home.stub.Backend;
import com.belterix.home.util.OkHttpHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import de.greenrobot.event.EventBus;
import com.belterix.home.stub.Monitor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: starts the backend stand-in and the monitor
 * stand-in, creates the launcher, lets its delay pass and opens each screen that the app starts,
 * printing its class and the texts it shows. Run it with the README's start command; the test
 * suite does not run it, but its tests use the host's steps below.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.start();
		Monitor monitor = Monitor.install("LHFH1-0001", "00:11:22:33:AA:01");
		// setup runs the screen through create, start, resume and becoming visible.
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(screen);
		// Until no screen opens for 10 s: the monitor answers the app's search and, linked, sends its values.
		for (long idle = 0; idle < 10000; idle += 200) {
			// The monitor answers only while a search is running, so each search the app starts
			// gets a reply.
			if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
				Monitor.answerDiscovery();
			}
			if (monitor.linked()) {
				monitor.sendFhr(140, 20, 0, 3);
			}
			// Each round spends up to 200 ms of looper and wall time waiting for a started screen.
			Intent next = nextScreen(200);
			if (next != null) {
				print(open(next));
				// Setting -200 lets the loop's += 200 bring idle back to 0, so the 10-second idle
				// window starts over after every screen that opens.
				idle = -200;
			}
		}
	}

	/**
	 * What a new process of the app starts from: the backend stand-in running and empty, and no
	 * EventBus yet. Robolectric keeps EventBus's default instance across tests, with the screens of
	 * earlier tests subscribed, and its main-thread poster stops for good when a test ends with its
	 * message still queued on the main looper (which the next test clears).
	 */
	public static void newProcess() throws ReflectiveOperationException {
		Backend.start();
		Backend.reset();
		// Clearing the static default instance makes the next EventBus.getDefault() build a new
		// bus with no subscribers; this depends on the private field being named defaultInstance.
		Field instance = EventBus.class.getDeclaredField("defaultInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The client is shared through the singleton, so interceptors added by serverAnswers in an
		// earlier test would otherwise still apply.
		clientOf().interceptors().clear();
	}

	/**
	 * From now on (until the next newProcess) the app's calls whose URL holds this part get this
	 * body instead of the backend's answer, as from a server that sends no JSON; with a null body
	 * they fail as on a dropped connection. A null part lets every call reach the backend again.
	 */
	public static void serverAnswers(String urlPart, String body) throws ReflectiveOperationException {
		if (urlPart == null) {
			clientOf().interceptors().clear();
			return;
		}
		// Interceptors run in the order they were added, and each passes on calls it does not
		// match, so when several parts match one URL the earliest rule wins.
		clientOf().interceptors().add(chain -> {
			if (!chain.request().urlString().contains(urlPart)) {
				return chain.proceed(chain.request());
			}
			if (body == null) {
				// An IOException thrown from the interceptor reaches the app as a failed call.
				throw new IOException("connection dropped");
			}
			// A 200 answer with a text/html body makes the call look successful, so the app has to
			// cope with a body it cannot parse.
			return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
					.message("OK").body(ResponseBody.create(MediaType.parse("text/html"), body)).build();
		});
	}

	private static OkHttpClient clientOf() throws ReflectiveOperationException {
		Field client = OkHttpHelper.class.getDeclaredField("client");
		client.setAccessible(true);
		return (OkHttpClient) client.get(OkHttpHelper.getInstance());
	}

	/** Runs the main looper until the app starts another screen, or gives up after the time. */
	public static Intent nextScreen(long millis) {
		// A one-element array lets the lambda hand the intent back out.
		Intent[] next = new Intent[1];
		waitUntil(() -> {
			// getNextStartedActivity takes the intent off the queue, so each started screen is
			// returned once; intents with no component are taken and skipped.
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null && next[0].getComponent() != null;
		}, millis);
		return next[0];
	}

	/** Creates, starts and resumes the screen that an intent names. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		// The screen is built with the same intent, so its extras reach it.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs the main looper (answers come from other threads) until the condition holds or time runs out. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		for (long waited = 0; waited < millis; waited += 50) {
			// Each round moves the looper clock 50 ms and then sleeps 50 ms of real time for
			// background threads; 5000 ms means up to 100 rounds, and a condition that already
			// holds returns after the first idle without sleeping.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt is turned into an unchecked exception so callers need not declare
				// it.
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	/** The text that a screen's view shows. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types into a screen's text field. */
	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collectTexts(screen.getWindow().getDecorView(), texts);
		// One output line per screen: its class name followed by each visible text in brackets.
		System.out.println("SCREEN " + screen.getClass().getSimpleName() + ":" + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A hidden or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, and texts come in depth-first order of the view tree.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
