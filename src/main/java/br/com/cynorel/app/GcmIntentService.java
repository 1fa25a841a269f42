/*
 * Handles incoming cloud messages on a background worker thread. For a data message it stores the
 * "msg" text as an unviewed broadcast notification row through the content resolver, refreshes the
 * stored unviewed count, and posts a status-bar notification when the user's preferences allow it.
 * Send-error and deleted message types are recognised, but nothing is done for them. Every intent,
 * whatever its type, ends with a call to completeWakefulIntent on GcmBroadcastReceiver.
 */
package br.com.cynorel.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
	/**
	 * Every posted notification uses this one ID, so each new message replaces the previous one in
	 * the status bar instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// getMessageType classifies the intent, and the branches below compare the result against
		// the library's message-type constants.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String msg = extras.getString("msg");

				// Aqui sim, salva no banco e tenta disparar o aviso visual

				ContentValues values = new ContentValues();

				values.put("title", getString(R.string.News_and_promotions));
				values.put("message", msg);
				values.put("category", Moving.NotificationDB.CATEGORY_BROADCAST);
				values.put("viewed", 0);
				values.put("createdDate", System.currentTimeMillis());

				ContentResolver resolver = getContentResolver();

				// The row is inserted before the count is read below, so the stored count already
				// includes this message.
				resolver.insert(Moving.NotificationDB.getContentUri(this), values);

				MovingPreferences movingPreferences = MovingPreferences.getInstance(this);

				// The drawer shows this count on the Notifications item.
				movingPreferences.getEditor().putInt(MovingPreferences.PREF_COUNT_USER_NOTIFICATION,
						DatabaseFacade.countUnviewedNotifications(this)).commit();

				if (movingPreferences.getNotifyBroadcast())
					sendNotification(msg, movingPreferences.getNotifySound());
			}
		}

		// This runs for every intent, including empty extras and ignored types, so the receiver is
		// told that each delivery is finished.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg, boolean notifySound) {
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Building the back stack from NotificationActivity's declared parent means Back from the
		// opened screen returns into the app. FLAG_UPDATE_CURRENT reuses the pending intent for
		// request code 0 rather than creating another.
		PendingIntent contentIntent = TaskStackBuilder.create(this)
			.addParentStack(NotificationActivity.class)
			.addNextIntent(new Intent(this, NotificationActivity.class))
			.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		int notifyDefaults;

		// With sound on, the defaults are sound and lights only, so there is no vibration. With
		// sound off, the bitwise complement keeps every other default flag.
		if (notifySound)
			notifyDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		else
			// Todos os padrões, exceto som e vibração
			notifyDefaults = ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setContentIntent(contentIntent).setContentTitle(getString(R.string.app_name)).setContentText(msg)
			.setSmallIcon(R.drawable.ic_stat_general).setWhen(System.currentTimeMillis()).setDefaults(notifyDefaults)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
