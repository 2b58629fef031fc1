package com.belterix.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belterix.home.activity.SplashActivity;
import com.belterix.home.stub.Backend;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: starts the backend stand-in, creates the launcher,
 * lets its delay pass and opens each screen that the app starts, printing its class and the texts
 * it shows. Run it with the README's start command; the test suite does not run it, but its tests
 * use the host's steps below.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.start();
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(screen);
		Intent next;
		while ((next = nextScreen(10000)) != null) {
			print(open(next));
		}
	}

	/** Runs the main looper until the app starts another screen, or gives up after the time. */
	public static Intent nextScreen(long millis) {
		Intent[] next = new Intent[1];
		waitUntil(() -> {
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null && next[0].getComponent() != null;
		}, millis);
		return next[0];
	}

	/** Creates, starts and resumes the screen that an intent names. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** Runs the main looper (answers come from other threads) until the condition holds or time runs out. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) {
		for (long waited = 0; waited < millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}

	static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collectTexts(screen.getWindow().getDecorView(), texts);
		System.out.println("SCREEN " + screen.getClass().getSimpleName() + ":" + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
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
