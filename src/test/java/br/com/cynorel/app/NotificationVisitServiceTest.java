/*
 * Robolectric test of visit reminders. Scheduling a visit on a favorite in FavoritesActivity's
 * dialog sets an alarm. Running NotificationVisitService with that alarm's intent stores a
 * reminder row and posts a notification naming the listing. The notifyVisit setting decides
 * whether a reminder is stored, and the same visit is reminded at most once until it is
 * rescheduled. schedule must run before alarmGoesOff, which reads the alarm that schedule's save
 * set.
 */
package br.com.cynorel.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import br.com.cynorel.TestSupport;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A visit scheduled on a favorite is reminded by the alarm its save sets. */
@RunWith(RobolectricTestRunner.class)
public class NotificationVisitServiceTest {

	/**
	 * Both fields are built at construction, before setUp; the alarm manager is where the save
	 * leaves its pending intent.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
	}

	/** Schedules the visit in FavoritesActivity's dialog, hours from now, and leaves by up. */
	private static void schedule(Uri favorite, int hours) {
		final FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class).setData(favorite)).setup().get();
		// The favorite is loaded by loaders, so the schedule text is clicked only after they
		// finish.
		TestSupport.waitUntil(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
		activity.findViewById(R.id.scheduleText).performClick();
		TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("schedule") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("schedule")).getDialog();
		// The visit time is now plus the given hours. At 23:30 with 2 hours it is 01:30 the next
		// day, so the date picker is set from the same calendar as the time.
		Calendar when = Calendar.getInstance();
		when.add(Calendar.HOUR_OF_DAY, hours);
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker);
		// Only hour and minute are set, as the picker has no seconds.
		time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(when.get(Calendar.MINUTE));
		// Confirming the dialog saves the visit, and the save sets the alarm.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> !dialog.isShowing());
		shadowOf(activity).clickMenuItem(android.R.id.home);
	}

	/** Runs the service the way AlarmManager does when the alarm set by the save goes off. */
	private void alarmGoesOff(int reminders) {
		// The intent is taken from the pending intent of the next scheduled alarm, which is the
		// one the latest save set.
		Intent intent = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		// startCommand(0, 1) passes no flags and start id 1.
		final NotificationVisitService service = Robolectric.buildService(NotificationVisitService.class, intent)
				.create().startCommand(0, 1).get();
		// The service stops itself when done, so the row count is read only after that.
		TestSupport.waitUntil(() -> shadowOf(service).isStoppedBySelf());
		Cursor stored = context.getContentResolver().query(Moving.NotificationDB.getContentUri(context), null, null, null, null);
		// reminders is the total number of rows stored so far, not the number from this run.
		assertEquals(reminders, stored.getCount());
		stored.close();
	}

	@Test
	public void scheduledVisitIsRemindedOnceAndAgainWhenRescheduled() {
		Uri favorite = FavoritesActivityTest.favorite(2, 101, "Apartamento em Boa Viagem", 680000, 0, null);
		schedule(favorite, 2);
		TestSupport.waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		// With notifyVisit off, the alarm stores no reminder, and the visit can still be reminded
		// later.
		MovingPreferences.getInstance(context).getEditor().putBoolean("notifyVisit", false).commit();
		alarmGoesOff(0);
		MovingPreferences.getInstance(context).getEditor().putBoolean("notifyVisit", true).commit();
		// Turned back on, the same alarm stores the single reminder.
		alarmGoesOff(1);
		NotificationManager shown = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is tagged visit, and its id is the favorite's row id.
		String text = shadowOf(shadowOf(shown).getNotification("visit", (int) ContentUris.parseId(favorite))).getContentText().toString();
		assertTrue(text, text.contains("Apartamento em Boa Viagem"));

		// the same visit is not reminded twice; a visit rescheduled is reminded again
		alarmGoesOff(1);
		// Rescheduling 5 hours ahead sets a new alarm, and running it adds the second row.
		schedule(favorite, 5);
		alarmGoesOff(2);
	}
}
