/*
 * Two-way sync of favorites between the local favorites table and a remote service, run by the
 * Android sync framework. onPerformSync gets an auth token, and writeFavoriteJson dumps locally
 * pending deletions, updates and insertions to a JSON file while collecting their row ids. The
 * file goes to MovingRest, and readFavoriteJson applies the server's insert, update and delete
 * arrays to the provider in batches and returns the server timestamp. Only after all of that
 * succeeds are the collected rows deleted or marked synchronized locally, so a failure anywhere
 * leaves them pending for the next run.
 */
package br.com.cynorel.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class SyncUserAdapter extends AbstractThreadedSyncAdapter {
	
	/**
	 * Indexes into both projections: PROJECTION and PROJECTION_DELETE share their first three
	 * columns, with "_id" at index 0 read directly as getLong(0).
	 */
	private static final int COLUMN_INDEX_ENTITY_ID = 2;
	private static final int COLUMN_INDEX_ENTITY = 1;
	private static final String[] PROJECTION_DELETE = {
		"_id", 
		"entity", 
		"entityId"};
	/**
	 * Column order here fixes the COLUMN_* indexes below; reordering it requires updating
	 * COLUMN_VISITED and the COLUMN_VISIT_* constants.
	 */
	private static final String[] PROJECTION = {
		"_id", 
        "entity", 
        "entityId", 
        "visited", 
        "visitSchedule", 
        "visitEvaluation", 
        "visitNotes"};
	private static final int COLUMN_VISITED = 3;
	
	/**
	 * JSON field names, used both when writing the request file and when parsing the server
	 * response.
	 */
	private static final String KEY_VISIT_SCHEDULE = "visitSchedule";
	private static final String KEY_VISIT_EVALUATION = "visitEvaluation";
	private static final String KEY_VISIT_NOTES = "visitNotes";
	private static final String KEY_VISITED = "visited";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_ENTITY = "entity";
	private static final String KEY_ENTITY_ID = "entityId";
	private static final String KEY_TITLE = "title";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_NEIGHBORHOOD = "neighborhood";
	private static final String KEY_CITY = "city";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_PRICE = "price";
	private static final String KEY_AREA = "area";
	private static final String KEY_BEDROOMS = "bedrooms";
	private static final String KEY_VACANCIES = "vacancies";
    private static final String KEY_DATA = "data";
    private static final String KEY_INSERT = "insert";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_DELETE = "delete";
	
	private static final int COLUMN_VISIT_NOTES = 6;
	private static final int COLUMN_VISIT_EVALUATION = 5;
	private static final int COLUMN_VISIT_SCHEDULE = 4;
	/**
	 * Formats and parses visit schedules with a numeric zone offset (pattern letter Z, e.g.
	 * "-0300"); the formatting side uses the JVM default time zone.
	 */
	private static final SimpleDateFormat UTC_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	public SyncUserAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		
	}

	/**
	 * Steps run in a fixed order: token, request file, server call, apply response, save
	 * timestamp, then finalize local rows. Any exception skips the remaining steps, so rows still
	 * carry their pending syncStatus and are sent again next time.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		MovingPreferences preferences = MovingPreferences.getInstance(context);
		// Passed to the server so it can return only changes made after this point; the value is
		// produced by the previous run's readFavoriteJson.
		String lastSync = preferences.getLastSync();
		Log.i("Moving Lib", "Starting user account sync. Last sync: " + lastSync);

		AccountManager accountManager = AccountManager.get(context);
		String token = null;
		InputStream inputStream = null;
		try {
			
			// notifyAuthFailure is true, so if no valid credentials exist the account manager may
			// show the user a notification instead of returning a token.
			token = accountManager.blockingGetAuthToken(account, context.getString(R.string.authtoken_user_type), true);
			ArrayList<Long> idsSync = new ArrayList<Long>();
			ArrayList<Long> idsDelete = new ArrayList<Long>();
			// The two lists are filled as a side effect: idsDelete gets rows pending deletion,
			// idsSync gets rows pending update or insert.
			File file = writeFavoriteJson(context, resolver, idsSync, idsDelete);
			inputStream = MovingRest.getInstance(context).syncFavorites(token, lastSync, file);
			// Server changes are written to the provider here, before any local pending rows are
			// finalized below.
			lastSync = readFavoriteJson(context, inputStream, resolver, context.getString(R.string.authority));
			
			// The server timestamp is saved only after the whole response has been applied without
			// error.
			preferences.getEditor().putString("lastSync2", lastSync).commit();
			
			// Rows marked for deletion are removed only now that the server has received them;
			// they were kept until this point so a failed upload could resend them.
			for (Long id : idsDelete) {
				Uri uri = ContentUris.withAppendedId(Moving.FavoriteDB.getContentUri(context), id);
				resolver.delete(uri, null, null);
			}
			// One shared ContentValues is reused for every update, since each row gets the same
			// status.
			ContentValues contentValues = new ContentValues();
			contentValues.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_SYNCHORNIZED);
			for (Long id : idsSync) {
				Uri uri = ContentUris.withAppendedId(Moving.FavoriteDB.getContentUri(context), id);
				resolver.update(uri, contentValues, null, null);
			}


		} catch (Exception e) {
			// An expired token (401) is dropped, so that the next sync asks the authenticator again.
			if (e instanceof UnauthorizedException)
				accountManager.invalidateAuthToken(account.type, token);
			// The stream is closed only on failure, because on success readFavoriteJson closes it
			// through its reader.
			Log.e("Moving Lib", "Error synchronizing user account.", e);
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ignored) {
				// the sync has failed already, and its error is the one logged
			}
		}
		
	}
	
	/**
	 * Expects a top-level object; only its "data" member is read, and other members are skipped.
	 * Each of the "insert", "update" and "delete" arrays is applied as its own batch as soon as it
	 * ends, so the arrays take effect in the order the server sends them. Returns null if no
	 * "timestamp" is present.
	 */
	private String readFavoriteJson(Context context, InputStream in, ContentResolver resolver, String authority) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(in, Charset.forName("UTF-8")));
		String timestamp = null;
		reader.beginObject();
		while(reader.hasNext()) {
			if (reader.nextName().equals(KEY_DATA)) {
				reader.beginObject();
				while(reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(KEY_TIMESTAMP)) {
						// The string is returned as is and later sent back as lastSync.
						timestamp = reader.nextString();
					} else if (name.equals(KEY_INSERT)) {
						
						// A fresh batch per array, so a failure in a later array does not undo one
						// already executed.
						BatchOperation batchOperation = new BatchOperation(resolver, authority);
						reader.beginArray();
						while(reader.hasNext()) {
							// Slot 0 holds the entity and slot 1 the entityId, matching the two
							// placeholders of the selection built below.
							String[] selectionArgs = new String[2];
							ContentValues values = new ContentValues();
							// Rows coming from the server are stored as already synchronized so
							// the next writeFavoriteJson does not send them back.
							values.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_SYNCHORNIZED);
							reader.beginObject();
							while(reader.hasNext()) {
								name = reader.nextName();
								if (name.equals(KEY_ENTITY)) {
									int entity = reader.nextInt();
									selectionArgs[0] = String.valueOf(entity);
									values.put("entity", entity);
								} else if (name.equals(KEY_ENTITY_ID)) {
									long entityId = reader.nextLong();
									selectionArgs[1] = String.valueOf(entityId);
									values.put("entityId", entityId);
								} else if (name.equals(KEY_TITLE)) {
									values.put("title", reader.nextString());
								} else if (name.equals(KEY_THUMB_URL)) {
									values.put("thumbUrl", reader.nextString());
								} else if (name.equals(KEY_NEIGHBORHOOD)) {
									values.put("neighborhood", reader.nextString());
								} else if (name.equals(KEY_CITY)) {
									values.put("city", reader.nextString());
								} else if (name.equals(KEY_LATITUDE)) {
									values.put("latitude", reader.nextDouble());
								} else if (name.equals(KEY_LONGITUDE)) {
									values.put("longitude", reader.nextDouble());
								} else if (name.equals(KEY_PRICE)) {
									values.put("price", reader.nextDouble());
								} else if (name.equals(KEY_AREA)) {
									values.put("area", reader.nextString());
								} else if (name.equals(KEY_BEDROOMS)) {
									values.put("bedrooms", reader.nextString());
								} else if (name.equals(KEY_VACANCIES)) {
									values.put("vacancies", reader.nextString());
								} else if (name.equals(KEY_VISITED)) {
									// Booleans are stored as 1/0 integers, which writeFavoriteJson
									// reverses with getInt(...) > 0.
									values.put("visited", reader.nextBoolean() ? 1 : 0);
								} else if (name.equals(KEY_VISIT_SCHEDULE)) {
									String date = reader.nextString();
									// Stored as epoch milliseconds; a string not matching
									// UTC_FORMATTER throws ParseException, which aborts the whole
									// sync in onPerformSync.
									values.put("visitSchedule", UTC_FORMATTER.parse(date).getTime());
								} else if (name.equals(KEY_VISIT_EVALUATION)) {
									values.put("visitEvaluation", reader.nextDouble());
								} else if (name.equals(KEY_VISIT_NOTES)) {
									values.put("visitNotes", reader.nextString());
								} else {
									// Unknown fields are skipped so new server fields do not break
									// parsing.
									reader.skipValue();
								}
							}
							reader.endObject();
							
							// replace any existing local row for the same entity
							batchOperation.add(
									ContentProviderOperation.newDelete(Moving.FavoriteDB.getContentUri(context))
									.withSelection("entity=? and entityId=?", selectionArgs)
									.build());
							// Queued right after the delete for the same entity and entityId, so
							// the pair acts as an upsert: an existing local row is replaced and a
							// missing one is simply created.
							batchOperation.add(
									ContentProviderOperation.newInsert(Moving.FavoriteDB.getContentUri(context))
									.withValues(values)
									.build());
						}
						reader.endArray();
						
						// Runs every queued operation of this array through the given authority.
						batchOperation.execute();
					} else if (name.equals(KEY_UPDATE)) {
						BatchOperation batchOperation = new BatchOperation(resolver, authority);
						reader.beginArray();
						while(reader.hasNext()) {
							String[] selectionArgs = new String[2];
							ContentValues values = new ContentValues();
							values.put("syncStatus", Moving.FavoriteDB.SYNC_STATUS_SYNCHORNIZED);
							reader.beginObject();
							while(reader.hasNext()) {
								name = reader.nextName();
								if (name.equals(KEY_ENTITY)) {
									int entity = reader.nextInt();
									selectionArgs[0] = String.valueOf(entity);
									values.put("entity", entity);
								} else if (name.equals(KEY_ENTITY_ID)) {
									long entityId = reader.nextLong();
									selectionArgs[1] = String.valueOf(entityId);
									values.put("entityId", entityId);
								} else if (name.equals(KEY_TITLE)) {
									values.put("title", reader.nextString());
								} else if (name.equals(KEY_THUMB_URL)) {
									values.put("thumbUrl", reader.nextString());
								} else if (name.equals(KEY_NEIGHBORHOOD)) {
									values.put("neighborhood", reader.nextString());
								} else if (name.equals(KEY_CITY)) {
									values.put("city", reader.nextString());
								} else if (name.equals(KEY_LATITUDE)) {
									values.put("latitude", reader.nextDouble());
								} else if (name.equals(KEY_LONGITUDE)) {
									values.put("longitude", reader.nextDouble());
								} else if (name.equals(KEY_PRICE)) {
									values.put("price", reader.nextDouble());
								} else if (name.equals(KEY_AREA)) {
									values.put("area", reader.nextString());
								} else if (name.equals(KEY_BEDROOMS)) {
									values.put("bedrooms", reader.nextString());
								} else if (name.equals(KEY_VACANCIES)) {
									values.put("vacancies", reader.nextString());
								} else if (name.equals(KEY_VISITED)) {
									values.put("visited", reader.nextBoolean() ? 1 : 0);
								} else if (name.equals(KEY_VISIT_SCHEDULE)) {
									String date = reader.nextString();
									values.put("visitSchedule", UTC_FORMATTER.parse(date).getTime());
								} else if (name.equals(KEY_VISIT_EVALUATION)) {
									values.put("visitEvaluation", reader.nextDouble());
								} else if (name.equals(KEY_VISIT_NOTES)) {
									values.put("visitNotes", reader.nextString());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
							// Updates any local row matching entity and entityId with only the
							// fields the server sent; if none matches, nothing is inserted.
							batchOperation.add(
									ContentProviderOperation.newUpdate(Moving.FavoriteDB.getContentUri(context))
									.withValues(values)
									.withSelection("entity=? and entityId=?", selectionArgs)
									.build());

						}
						reader.endArray();
						batchOperation.execute();
					} else if (name.equals(KEY_DELETE)) {
						// Only entity and entityId are read from each deleted object; all other
						// fields are skipped.
						BatchOperation batchOperation = new BatchOperation(resolver, authority);
						reader.beginArray();
						while (reader.hasNext()) {
							String[] selectionArgs = new String[2];
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if (name.equals(KEY_ENTITY)) {
									selectionArgs[0] = String.valueOf(reader.nextInt());
								} else if (name.equals(KEY_ENTITY_ID)) {
									selectionArgs[1] = String.valueOf(reader.nextLong());
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
							batchOperation.add(
									ContentProviderOperation.newDelete(Moving.FavoriteDB.getContentUri(context))
									.withSelection("entity=? and entityId=?", selectionArgs)
									.build());
						}
						reader.endArray();
						batchOperation.execute();
					} else {
						reader.skipValue();
					}
				}
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		// Callers persist this value as the next lastSync.
		return timestamp;
	}
	
	
	/**
	 * Builds {"data":{"delete":[...],"update":[...],"insert":[...]}} in the app's files directory,
	 * writing each array only if its query returns rows. Each query is ordered by _id, and every
	 * row written is recorded in idsDelete or idsSync so onPerformSync can finalize it after a
	 * successful upload.
	 */
	private File writeFavoriteJson(Context context, ContentResolver resolver, ArrayList<Long> idsSync, ArrayList<Long> idsDelete) throws IOException {
		File file = new File(context.getFilesDir(), "favorites.json");
		// append is false, so each sync overwrites the previous request file instead of adding to
		// it.
		FileWriter fwriter = new FileWriter(file, false);
		JsonWriter json = new JsonWriter(fwriter);
		
		json.beginObject()
			.name(KEY_DATA).beginObject();

		// syncStatus 3: rows pending deletion
		final Cursor cursorDelete = resolver.query(Moving.FavoriteDB.getContentUri(context), PROJECTION_DELETE, "syncStatus = ?", 
				new String[]{ String.valueOf(Moving.FavoriteDB.SYNC_STATUS_DELETED) }, "_id");
		try {
			// moveToFirst returns false on an empty result, and then the "delete" key is omitted
			// entirely rather than written as an empty array.
			if(cursorDelete.moveToFirst()) {
				json.name(KEY_DELETE).beginArray();
	            do {
	            	// Column 0 is _id, used later to delete this exact local row.
	            	idsDelete.add(cursorDelete.getLong(0));
	            	json.beginObject()
	            		.name(KEY_ENTITY).value(cursorDelete.getInt(COLUMN_INDEX_ENTITY))
	            		.name(KEY_ENTITY_ID).value(cursorDelete.getLong(COLUMN_INDEX_ENTITY_ID))
	            	.endObject();
	            } while(cursorDelete.moveToNext());
				json.endArray();
	        }
		} finally {
			cursorDelete.close();
		}
		
		// syncStatus 2: rows pending update
		final Cursor cursorUpdate = resolver.query(Moving.FavoriteDB.getContentUri(context), PROJECTION, "syncStatus = ?", 
				new String[]{ String.valueOf(Moving.FavoriteDB.SYNC_STATUS_UPDATED) }, "_id");
		
		try {
			if(cursorUpdate.moveToFirst()) {
				json.name(KEY_UPDATE).beginArray();
	            do {
	            	// Updated rows share idsSync with inserted rows because both end up marked
	            	// synchronized.
	            	idsSync.add(cursorUpdate.getLong(0));
	            	long visitSchedule = cursorUpdate.getLong(COLUMN_VISIT_SCHEDULE);
	            	float visitEvaluation = cursorUpdate.getFloat(COLUMN_VISIT_EVALUATION);
	            	String visitNotes = cursorUpdate.getString(COLUMN_VISIT_NOTES);
	            	json.beginObject()
	            		.name(KEY_ENTITY).value(cursorUpdate.getInt(COLUMN_INDEX_ENTITY))
	            		.name(KEY_ENTITY_ID).value(cursorUpdate.getLong(COLUMN_INDEX_ENTITY_ID))
	            		.name(KEY_VISITED).value(cursorUpdate.getInt(COLUMN_VISITED) > 0);
	            	// Zero or empty values are treated as unset and left out of the object; e.g. a
	            	// visitEvaluation of 0.0 is never sent.
	            	if (visitSchedule > 0) json.name(KEY_VISIT_SCHEDULE).value(UTC_FORMATTER.format(new Date(visitSchedule)));
	            	if (visitEvaluation > 0) json.name(KEY_VISIT_EVALUATION).value(visitEvaluation);
					if (visitNotes != null && visitNotes.length() > 0) json.name(KEY_VISIT_NOTES).value(visitNotes);
	            	json.endObject();
	            } while(cursorUpdate.moveToNext());
				json.endArray();
	        }
		} finally {
			cursorUpdate.close();
		}
		
		// syncStatus 1: rows pending insertion
		final Cursor cursorInsert = resolver.query(Moving.FavoriteDB.getContentUri(context), PROJECTION, "syncStatus = ?", 
				new String[]{ String.valueOf(Moving.FavoriteDB.SYNC_STATUS_INSERTED) }, "_id");
		
		try {
			if(cursorInsert.moveToFirst()) {
				json.name(KEY_INSERT).beginArray();
	            do {
	            	idsSync.add(cursorInsert.getLong(0));
	            	long visitSchedule = cursorInsert.getLong(COLUMN_VISIT_SCHEDULE);
	            	float visitEvaluation = cursorInsert.getFloat(COLUMN_VISIT_EVALUATION);
	            	String visitNotes = cursorInsert.getString(COLUMN_VISIT_NOTES);
	            	json.beginObject()
	            		.name(KEY_ENTITY).value(cursorInsert.getInt(COLUMN_INDEX_ENTITY))
	            		.name(KEY_ENTITY_ID).value(cursorInsert.getLong(COLUMN_INDEX_ENTITY_ID))
	            		.name(KEY_VISITED).value(cursorInsert.getInt(COLUMN_VISITED) > 0);
	            	if (visitSchedule > 0) json.name(KEY_VISIT_SCHEDULE).value(UTC_FORMATTER.format(new Date(visitSchedule)));
	            	if (visitEvaluation > 0) json.name(KEY_VISIT_EVALUATION).value(visitEvaluation);
					if (visitNotes != null && visitNotes.length() > 0) json.name(KEY_VISIT_NOTES).value(visitNotes);
	            	json.endObject();
	            } while(cursorInsert.moveToNext());
				json.endArray();
	        }
		} finally {
			cursorInsert.close();
		}
		// Closes the "data" object, then the top-level object, before flushing the writer so the
		// file is complete when uploaded.
		json.endObject().endObject();
		json.close();
		fwriter.close();
		
		return file;
	}
}
