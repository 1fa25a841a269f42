/*
 * Robolectric test that clicks on SettingsActivity change what MovingPreferences returns. The
 * broadcast switch goes from its default of on to off, and the map pin type goes from price to
 * icon. position finds a preference's row by key, and choose picks an entry in a list preference's
 * dialog and completes the dismiss that stores it.
 */
package br.com.cynorel.app;

import br.com.cynorel.TestSupport;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.cynorel.content.preferences.MovingPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen writes the values that MovingPreferences reads for the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.resetSingletons();
	}

	@Test
	public void changedSettingsAreReadBackByMovingPreferences() {
		MovingPreferences prefs = MovingPreferences.getInstance(app);
		// The defaults before any change are broadcast notifications on and pin type price.
		assertTrue(prefs.getNotifyBroadcast());
		assertEquals("price", prefs.getMapPinType(app));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(app, SettingsActivity.class)).setup().get();
		ListView list = settings.getListView();
		// Clicking the notifyBroadcast row toggles its value, which is read back through the same
		// prefs instance.
		list.performItemClick(null, position(list, "notifyBroadcast"), 0);
		assertFalse(prefs.getNotifyBroadcast());

		list.performItemClick(null, position(list, "mapPinType"), 0);
		// Entry 1 of the pin type dialog is the one that stores icon.
		choose(1);
		assertEquals("icon", prefs.getMapPinType(app));
	}

	/**
	 * Picks an entry of a ListPreference's dialog. The pick posts the dialog's dismiss to its
	 * decor view, which this host does not run: the dismiss that stores the value is done here.
	 */
	private static void choose(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.dismiss();
		// Idling runs what the dismiss posts to the main looper, so the value is stored before the
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int position(ListView list, String key) {
		ListAdapter adapter = list.getAdapter();
		// The adapter may hold items other than preferences, so each item is type-checked before
		// its key is compared.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return i;
			}
		}
		// fail throws, so the return of -1 is never reached.
		fail("no preference " + key);
		return -1;
	}
}
