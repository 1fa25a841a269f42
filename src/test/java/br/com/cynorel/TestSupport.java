package br.com.cynorel;

import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests: the replacement server (stubs/server) is started by the build in the
 * background, and the app's loaders and tasks run on real background threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Forgets the app's singletons: they keep the context of the application of the test that made
	 * them, and each test runs with a new application. The tasks that the tests before left on
	 * AsyncTask's serial executor end first, or they would make them again with their context.
	 * The content provider goes too: a loader left running between two tests makes it with the
	 * application, and so the database, of the test before.
	 */
	public static void resetSingletons() {
		// Runs first, so tasks left by earlier tests cannot make the singletons again after they
		// are cleared.
		flushSerialAsyncTasks();
		ShadowContentResolver.reset();
		// Every type must have a static field named me; a missing class or field fails the test.
		String[] types = { "br.com.cynorel.content.preferences.MovingPreferences",
				"br.com.cynorel.content.preferences.ContactPreferences",
				"br.com.cynorel.content.preferences.FavoritesFilterPreferences",
				"br.com.cynorel.content.preferences.ForRentFilterPreferences",
				"br.com.cynorel.content.preferences.ForSaleFilterPreferences",
				"br.com.cynorel.content.preferences.RegisterRealtyPreferences",
				"br.com.cynorel.content.preferences.ReleasesFilterPreferences",
				"br.com.cynorel.content.model.MovingRest", "br.com.cynorel.content.model.MovingRestContext",
				"br.com.cynorel.app.HelpActivity$HelpController", "br.com.cynorel.app.extras.MarkerDrawer",
				"br.com.cynorel.utils.LazyImageLoader" };
		try {
			for (String type : types) {
				Field me = Class.forName(type).getDeclaredField("me");
				me.setAccessible(true);
				// A null target sets the static field.
				me.set(null, null);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs a task after those the app queued on AsyncTask's serial executor, and waits for it. */
	public static void flushSerialAsyncTasks() {
		final CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs one task at a time in order, so this one runs only after every
		// task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			// Fails the test if the queue does not drain in 20 s.
			assertTrue(done.await(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the replacement server answers on api.homes.example:8080. */
	public static void awaitServer() {
		// 300 tries at 100 ms apart wait about 30 s, plus the time each connect takes.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("api.homes.example", 8080).close();
				return;
			} catch (Exception e) {
				sleep(100);
			}
		}
		fail("the replacement server does not answer");
	}

	/** Runs the main looper until the condition holds, or fails after 20 seconds. */
	public static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				// Runs what was posted to the main thread, such as loader results, before each
				// check.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// The condition is checked once more before the timeout, so a result of the last
				// round still counts.
				if (System.currentTimeMillis() > end) {
					fail("condition not met in 20 s");
				}
				sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the exception cleared, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
