package br.com.cynorel;

import android.os.Looper;

import java.net.Socket;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests: the replacement server (stubs/server) is started by the build in the
 * background, and the app's loaders and tasks run on real background threads.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Waits until the replacement server answers on api.homes.example:8080. */
	public static void awaitServer() {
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
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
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
			Thread.currentThread().interrupt();
		}
	}
}
