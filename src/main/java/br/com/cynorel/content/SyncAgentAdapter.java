/*
 * Copies an agent account's contacts from the server into the local store. onPerformSync gets an
 * auth token for the account and asks the server for contacts, passing the largest stored remote
 * id. readJson then inserts each entry of the reply's data array through one batch. When new
 * contacts arrive, the user is notified and the table is trimmed, and then the unread count is
 * saved in preferences. Every step runs inside one try, so a failure skips the rest, is logged and
 * closes the server stream.
 */
package br.com.cynorel.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.app.agent.AgentContactActivity;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SyncAgentAdapter extends AbstractThreadedSyncAdapter {

	public SyncAgentAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	/**
	 * Expects a date and time followed by a numeric zone offset such as -0300, and the parsed
	 * instant is stored as epoch milliseconds; Locale.US keeps parsing independent of the device
	 * locale.
	 */
	private static final SimpleDateFormat UTC_FORMATTER;

	private static final String KEY_ID = "id";

	private static final String KEY_CONTACT_NAME = "contactName";

	private static final String KEY_ENTITY = "entity";

	private static final String KEY_ENTITY_ID = "entityId";

	private static final String KEY_VIEWED = "viewed";

	private static final String KEY_CREATED_DATE = "createdDate";

	private static final String KEY_DATA = "data";

	static {
		UTC_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		Log.i("Moving Lib", "Starting agent account sync.");
		InputStream is = null;
		try {
			Context context = getContext();
			AccountManager accountManager = AccountManager.get(context);
			// Blocks until a token is available; passing true lets the account manager notify the
			// user when credentials are needed instead of prompting here.
			String authToken = accountManager.blockingGetAuthToken(account, context.getString(R.string.authtoken_agent_type), true);
			Long minId = DatabaseFacade.getAgentContactMaxRemoteId(context);
			is = MovingRest.getInstance(context).agentListContact(authToken, minId, null);
			int count = readJson(context, is, context.getString(R.string.authority));
			// Notification and trimming happen only when at least one contact was read, while the
			// unread count below is refreshed on every sync that gets this far.
			if (count > 0) {
				boolean withSound = MovingPreferences.getInstance(context).getNotifySound();
				notityUser(context, count, withSound);
				deleteOldest(context);
			}
			count = DatabaseFacade.countUnreadAgentContacts(context);
			SharedPreferences.Editor editor = MovingPreferences.getInstance(context).getEditor();
			editor.putInt("countAgentContact", count);
			editor.commit();
		} catch (Exception e) {
			Log.e("Moving Lib", "Error synchronizing agent account.", e);
			try {
				// The stream is closed here only on failure; on success readJson has already
				// closed it through its reader.
				if (is != null)
					is.close();
			} catch (IOException ignored) {
				// the sync has failed already, and its error is the one logged
			}
		}
	}

	// keeps only the 20 contacts with the highest remote ids
	private void deleteOldest(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Moving.AgentContactDB.getContentUri(context);
		String[] projection = new String[] { "remoteId" };
		String sortOrder = "remoteId DESC";
		Cursor c = resolver.query(uri, projection, null, null, sortOrder);
		try {
			// The cursor starts before the first row, so move(20) lands on the twentieth row by
			// descending remote id. With ids 1 to 25 that row holds 6, and ids 1 to 5 are deleted.
			// With fewer than 20 rows the move fails and nothing is deleted.
			if (c.move(20)) {
				long id = c.getLong(0);
				String selection = "remoteId < ?";
				String[] selectionArgs = new String[] { String.valueOf(id) };
				resolver.delete(uri, selection, selectionArgs);
			}
		} finally {
			c.close();
		}
	}

	private void notityUser(Context context, int count, boolean withSound) {
		String title = context.getString(R.string.Agent_Contacts);
		// Chooses the plural form for count and also passes count as the format argument, so 3
		// selects the form for many with 3 filled in.
		String text = context.getResources().getQuantityString(R.plurals.received_n_new_contacts, count, count);
		// Tapping opens the contact screen with MovingActivity's parent stack behind it, so Back
		// returns through the app; FLAG_UPDATE_CURRENT reuses an earlier pending intent,
		// refreshing its extras.
		PendingIntent pendingIntent = TaskStackBuilder.create(context).addParentStack(MovingActivity.class)
				.addNextIntent(new Intent(context, AgentContactActivity.class)).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		// With sound, only the default sound is used; without it, every default except sound and
		// vibration remains, which leaves the default lights.
		int defaults = withSound ? NotificationCompat.DEFAULT_SOUND
				: NotificationCompat.DEFAULT_ALL & ~(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setSmallIcon(R.drawable.ic_stat_general);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(defaults);
		builder.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes each new notification replace the previous one rather than stack
		// beside it.
		nm.notify(1, builder.build());
	}

	private int readJson(Context context, InputStream is, String authority) throws Exception {
		String name;
		// count rises once per array element, before its fields are read, so it equals the number
		// of inserts added to the batch.
		int count = 0;
		Uri uri = Moving.AgentContactDB.getContentUri(context);
		JsonReader reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals(KEY_DATA)) {
				ContentResolver resolver = context.getContentResolver();
				BatchOperation batch = new BatchOperation(resolver, authority);
				reader.beginArray();
				while (reader.hasNext()) {
					ContentValues values = new ContentValues();
					count++;
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						// Server keys map to local columns: id becomes remoteId and viewed is
						// stored as 1 or 0. Unknown keys are skipped so the reader stays at the
						// next name.
						if (name.equals(KEY_ID))
							values.put("remoteId", reader.nextLong());
						else if (name.equals(KEY_CONTACT_NAME))
							values.put("contactName", reader.nextString());
						else if (name.equals(KEY_ENTITY))
							values.put("entity", reader.nextInt());
						else if (name.equals(KEY_ENTITY_ID))
							values.put("entityId", reader.nextLong());
						else if (name.equals(KEY_VIEWED))
							values.put("viewed", reader.nextBoolean() ? 1 : 0);
						else if (name.equals(KEY_CREATED_DATE)) {
							String date = reader.nextString();
							values.put("createdDate", UTC_FORMATTER.parse(date).getTime());
						} else
							reader.skipValue();
					}
					reader.endObject();
					// Each contact becomes one insert added to the batch, and execute runs once
					// after the whole array has been read.
					batch.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
				}
				reader.endArray();
				batch.execute();
			} else
				reader.skipValue();
		}
		reader.endObject();
		reader.close();
		return count;
	}

}
