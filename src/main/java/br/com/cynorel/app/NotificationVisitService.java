package br.com.cynorel.app;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Started by the alarm of NotificationStarterReceiver about every 8 hours. Reminds of the visits
 * scheduled on favorites: each favorite whose visit is within the next day, or already past, and
 * not visited is notified once, stored in the notification list and marked visitNotified.
 */
public class NotificationVisitService extends IntentService {
	/**
	 * Notifications are posted with this tag and the favorite id, so each visit has its own.
	 */
	private static final String NOTIFICATION_TAG = "visit";

	/**
	 * How long before the scheduled time the reminder may be given.
	 */
	private static final long NOTICE_BEFORE = AlarmManager.INTERVAL_DAY;

	/**
	 * The order here must match the COLUMN_INDEX constants below; inserting or moving a column
	 * shifts every index read in onHandleIntent.
	 */
	private static final String[] PROJECTION = new String[] {
		Moving.FavoriteDB._ID,              // 0
		Moving.FavoriteDB.ENTITY,           // 1
		Moving.FavoriteDB.ENTITY_ID,        // 2
		Moving.FavoriteDB.TITLE,            // 3
		Moving.FavoriteDB.LATITUDE,         // 4
		Moving.FavoriteDB.LONGITUDE,        // 5
		Moving.FavoriteDB.VISIT_SCHEDULE    // 6
	};

	private static final int COLUMN_INDEX_ID = 0;
	private static final int COLUMN_INDEX_ENTITY = 1;
	private static final int COLUMN_INDEX_ENTITY_ID = 2;
	private static final int COLUMN_INDEX_TITLE = 3;
	private static final int COLUMN_INDEX_LATITUDE = 4;
	private static final int COLUMN_INDEX_LONGITUDE = 5;
	private static final int COLUMN_INDEX_VISIT_SCHEDULE = 6;

	/**
	 * Scheduled (above 0) up to the limit, not yet notified, not visited and not deleted. Rows
	 * that came from sync may hold null in visitNotified and visited.
	 */
	private static final String SELECTION = Moving.FavoriteDB.VISIT_SCHEDULE + " > 0 and "
			+ Moving.FavoriteDB.VISIT_SCHEDULE + " <= ? and ("
			+ Moving.FavoriteDB.VISIT_NOTIFIED + " is null or " + Moving.FavoriteDB.VISIT_NOTIFIED + " = 0) and ("
			+ Moving.FavoriteDB.VISITED + " is null or " + Moving.FavoriteDB.VISITED + " = 0) and "
			+ Moving.FavoriteDB.SYNC_STATUS + " <> ?";

	public NotificationVisitService() {
		super("NotificationVisitService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MovingPreferences prefs = MovingPreferences.getInstance(this);

		// When visit reminders are off nothing is marked, so pending and past visits are all
		// notified on the first run after the setting is turned back on.
		if (!prefs.getNotifyVisit())
			return;

		ContentResolver resolver = getContentResolver();
		long now = System.currentTimeMillis();
		// Only an upper limit of now plus one day is given, and the lower bound in SELECTION is 0,
		// so overdue visits are picked up too. With now = 1,000,000 ms the limit is 1,000,000 +
		// 86,400,000 = 87,400,000.
		String[] selectionArgs = new String[] {
				String.valueOf(now + NOTICE_BEFORE),
				String.valueOf(Moving.FavoriteDB.SYNC_STATUS_DELETED) };
		int notified = 0;

		// Sorted by visit time, so the earliest visits are stored and posted first.
		Cursor cursor = resolver.query(Moving.FavoriteDB.getContentUri(this), PROJECTION, SELECTION,
				selectionArgs, Moving.FavoriteDB.VISIT_SCHEDULE);

		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(COLUMN_INDEX_ID);
				String title = cursor.getString(COLUMN_INDEX_TITLE);
				long schedule = cursor.getLong(COLUMN_INDEX_VISIT_SCHEDULE);

				// The pattern comes from format_timestamp, so the shown date follows the string
				// resource rather than the default date format.
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
				df.applyPattern(getString(R.string.format_timestamp));
				String message = getString(R.string.format_visit_message, title, df.format(new Date(schedule)));

				// The row keeps entity and entityId, so a tap in the notification list opens the
				// realty.
				ContentValues values = new ContentValues();
				values.put(Moving.NotificationDB.TITLE, getString(R.string.Visit_scheduled));
				values.put(Moving.NotificationDB.MESSAGE, message);
				values.put(Moving.NotificationDB.CATEGORY, Moving.NotificationDB.CATEGORY_VISIT);
				values.put(Moving.NotificationDB.ENTITY, cursor.getInt(COLUMN_INDEX_ENTITY));
				values.put(Moving.NotificationDB.ENTITY_ID, cursor.getLong(COLUMN_INDEX_ENTITY_ID));
				values.put(Moving.NotificationDB.LATITUDE, cursor.getDouble(COLUMN_INDEX_LATITUDE));
				values.put(Moving.NotificationDB.LONGITUDE, cursor.getDouble(COLUMN_INDEX_LONGITUDE));
				values.put(Moving.NotificationDB.VIEWED, 0);
				values.put(Moving.NotificationDB.CREATED_DATE, now);
				resolver.insert(Moving.NotificationDB.getContentUri(this), values);

				Uri favoriteUri = ContentUris.withAppendedId(Moving.FavoriteDB.getContentUri(this), id);
				// The notification is posted before the row is marked; if the process stops in
				// between, the next run notifies this visit again.
				sendNotification(favoriteUri, (int) id, message, prefs.getNotifySound());

				// Marked so that the same visit is not notified again.
				values = new ContentValues();
				values.put(Moving.FavoriteDB.VISIT_NOTIFIED, 1);
				resolver.update(favoriteUri, values, null, null);

				notified++;
			}
		} finally {
			cursor.close();
		}

		// Trimming and the recount happen once per run, and only when at least one row was added.
		if (notified > 0) {
			// Old rows are trimmed before counting, so the stored count covers only the
			// notifications that remain.
			DatabaseFacade.deleteOldestNotifications(this);

			// The drawer shows this count on the Notifications item.
			SharedPreferences.Editor editor = prefs.getEditor();
			editor.putInt(MovingPreferences.PREF_COUNT_USER_NOTIFICATION, DatabaseFacade.countUnviewedNotifications(this));
			editor.commit();
		}
	}

	/**
	 * Posts a notification that opens the favorite.
	 */
	private void sendNotification(Uri favoriteUri, int id, String msg, boolean notifySound) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, FavoritesActivity.class);
		intent.setData(favoriteUri);

		// The request code is the favorite id, so each notification keeps its own intent.
		PendingIntent contentIntent = TaskStackBuilder.create(this)
			.addParentStack(FavoritesActivity.class)
			.addNextIntent(intent)
			.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

		int notifyDefaults;

		// With sound on, only the default sound is used. With it off, every other default still
		// applies, so neither sound nor vibration is played.
		if (notifySound)
			notifyDefaults = Notification.DEFAULT_SOUND;
		else
			// Todos os padrões, exceto som e vibração
			notifyDefaults = ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setContentIntent(contentIntent).setContentTitle(getString(R.string.Visit_scheduled)).setContentText(msg)
			.setSmallIcon(R.drawable.ic_stat_general).setWhen(System.currentTimeMillis()).setDefaults(notifyDefaults)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		// A later notification for the same favorite replaces this one, since tag and id are the
		// same.
		notificationManager.notify(NOTIFICATION_TAG, id, builder.build());
	}
}
