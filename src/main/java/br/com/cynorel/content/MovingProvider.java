/*
 * SQLite-backed ContentProvider serving the favorite, notification and agent_contact tables under
 * the authority read from resources. onCreate registers a collection path and a numeric item path
 * per table in a UriMatcher. query, getType, insert, delete and update switch on the matched code
 * to choose the table, projection map and, for item URIs, an _id filter from the second path
 * segment. Every write notifies observers of the URI, so cursors that query registered for
 * notification can refresh. DatabaseHelper owns the schema and its version upgrades.
 */
package br.com.cynorel.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import br.com.cynorel.lib.R;

import java.util.HashMap;

public class MovingProvider extends ContentProvider {
	
	private static final String DATABASE_NAME = "moving.db";
	/**
	 * SQLiteOpenHelper compares this to the version stored in the database file. Raising it makes
	 * onUpgrade run on existing installs, so DatabaseHelper.onUpgrade must handle the new pair.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String FAVORITE_TABLE_NAME = "favorite";
	private static final String NOTIFICATION_TABLE_NAME = "notification";
	private static final String AGENT_CONTACT_TABLE_NAME = "agent_contact";

	/**
	 * Identity maps from requested column to real column, given to SQLiteQueryBuilder. A null
	 * projection selects every mapped column, and a requested column missing from its table's map
	 * is rejected.
	 */
	private static HashMap<String, String> favoriteMap;
	private static HashMap<String, String> notificationMap;
	private static HashMap<String, String> agentContactMap;

	/**
	 * Match codes for UriMatcher; each table has a collection code and an item code, and all six
	 * must stay distinct for the switches below.
	 */
	private static final int FAVORITE = 1;
	private static final int FAVORITE_ID = 2;

	private static final int NOTIFICATION = 3;
	private static final int NOTIFICATION_ID = 4;
	
	private static final int AGENT_CONTACT = 5;
	private static final int AGENT_CONTACT_ID = 6;
	
	/**
	 * Built per instance in onCreate, because the authority comes from the Context's resources.
	 */
	private UriMatcher uriMatcher;
	private DatabaseHelper databaseHelper;

	// Favorite
	static {
		// Every FavoriteDB column must appear here; a column added to the schema without an entry
		// cannot be requested through query.
		favoriteMap = new HashMap<String, String>();
		favoriteMap.put(Moving.FavoriteDB._ID, Moving.FavoriteDB._ID);
		favoriteMap.put(Moving.FavoriteDB.ENTITY, Moving.FavoriteDB.ENTITY);
		favoriteMap.put(Moving.FavoriteDB.ENTITY_ID, Moving.FavoriteDB.ENTITY_ID);
		favoriteMap.put(Moving.FavoriteDB.TITLE, Moving.FavoriteDB.TITLE);
		favoriteMap.put(Moving.FavoriteDB.THUMB_URL, Moving.FavoriteDB.THUMB_URL);
		favoriteMap.put(Moving.FavoriteDB.NEIGHBORHOOD, Moving.FavoriteDB.NEIGHBORHOOD);
		favoriteMap.put(Moving.FavoriteDB.CITY, Moving.FavoriteDB.CITY);
		favoriteMap.put(Moving.FavoriteDB.LATITUDE, Moving.FavoriteDB.LATITUDE);
		favoriteMap.put(Moving.FavoriteDB.LONGITUDE, Moving.FavoriteDB.LONGITUDE);
		favoriteMap.put(Moving.FavoriteDB.PRICE, Moving.FavoriteDB.PRICE);
		favoriteMap.put(Moving.FavoriteDB.AREA, Moving.FavoriteDB.AREA);
		favoriteMap.put(Moving.FavoriteDB.BEDROOMS, Moving.FavoriteDB.BEDROOMS);
		favoriteMap.put(Moving.FavoriteDB.VACANCIES, Moving.FavoriteDB.VACANCIES);
		favoriteMap.put(Moving.FavoriteDB.VISITED, Moving.FavoriteDB.VISITED);
		favoriteMap.put(Moving.FavoriteDB.VISIT_SCHEDULE, Moving.FavoriteDB.VISIT_SCHEDULE);
		favoriteMap.put(Moving.FavoriteDB.VISIT_EVALUATION, Moving.FavoriteDB.VISIT_EVALUATION);
		favoriteMap.put(Moving.FavoriteDB.VISIT_NOTES, Moving.FavoriteDB.VISIT_NOTES);
		favoriteMap.put(Moving.FavoriteDB.VISIT_NOTIFIED, Moving.FavoriteDB.VISIT_NOTIFIED);
		favoriteMap.put(Moving.FavoriteDB.SYNC_STATUS, Moving.FavoriteDB.SYNC_STATUS);
	}

	// Notification
	static {
		// Mirrors the notification table created in DatabaseHelper; keep it in step with that
		// schema.
		notificationMap = new HashMap<String, String>();
		notificationMap.put(Moving.NotificationDB._ID, Moving.NotificationDB._ID);
		notificationMap.put(Moving.NotificationDB.REMOTE_ID, Moving.NotificationDB.REMOTE_ID);
		notificationMap.put(Moving.NotificationDB.TITLE, Moving.NotificationDB.TITLE);
		notificationMap.put(Moving.NotificationDB.MESSAGE, Moving.NotificationDB.MESSAGE);
		notificationMap.put(Moving.NotificationDB.CATEGORY, Moving.NotificationDB.CATEGORY);
		notificationMap.put(Moving.NotificationDB.TARGET_URI, Moving.NotificationDB.TARGET_URI);
		notificationMap.put(Moving.NotificationDB.ENTITY, Moving.NotificationDB.ENTITY);
		notificationMap.put(Moving.NotificationDB.ENTITY_ID, Moving.NotificationDB.ENTITY_ID);
		notificationMap.put(Moving.NotificationDB.LATITUDE, Moving.NotificationDB.LATITUDE);
		notificationMap.put(Moving.NotificationDB.LONGITUDE, Moving.NotificationDB.LONGITUDE);
		notificationMap.put(Moving.NotificationDB.VIEWED, Moving.NotificationDB.VIEWED);
		notificationMap.put(Moving.NotificationDB.CREATED_DATE, Moving.NotificationDB.CREATED_DATE);
	}	
	
	// Agent Contact
	static {
		// Mirrors the agent_contact table; keep it in step with that schema.
		agentContactMap = new HashMap<String, String>();
		agentContactMap.put(Moving.AgentContactDB._ID, Moving.AgentContactDB._ID);
		agentContactMap.put(Moving.AgentContactDB.REMOTE_ID, Moving.AgentContactDB.REMOTE_ID);
		agentContactMap.put(Moving.AgentContactDB.CONTACT_NAME, Moving.AgentContactDB.CONTACT_NAME);
		agentContactMap.put(Moving.AgentContactDB.ENTITY, Moving.AgentContactDB.ENTITY);
		agentContactMap.put(Moving.AgentContactDB.ENTITY_ID, Moving.AgentContactDB.ENTITY_ID);
		agentContactMap.put(Moving.AgentContactDB.VIEWED, Moving.AgentContactDB.VIEWED);
		agentContactMap.put(Moving.AgentContactDB.CREATED_DATE, Moving.AgentContactDB.CREATED_DATE);
	}

	/**
	 * Creating the helper does not open the database; the file is created or upgraded on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		String authority = getContext().getString(R.string.authority);

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "favorite", FAVORITE);
		uriMatcher.addURI(authority, "favorite/#", FAVORITE_ID);
		uriMatcher.addURI(authority, "notification", NOTIFICATION);
		uriMatcher.addURI(authority, "notification/#", NOTIFICATION_ID);
		uriMatcher.addURI(authority, "agentContact", AGENT_CONTACT);
		uriMatcher.addURI(authority, "agentContact/#", AGENT_CONTACT_ID);

		databaseHelper = new DatabaseHelper(getContext());

		return true;
	}

	/**
	 * Collection URIs get a default order and no row filter; item URIs are filtered to one _id and
	 * have no default order. A caller's non-empty sortOrder replaces either.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String orderBy = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();		
		
		switch (uriMatcher.match(uri)) {
		case FAVORITE:
			qb.setTables(FAVORITE_TABLE_NAME);
			qb.setProjectionMap(favoriteMap);
			orderBy = Moving.FavoriteDB.DEFAULT_SORT_ORDER;
			break;

		case FAVORITE_ID:
			qb.setTables(FAVORITE_TABLE_NAME);
			qb.setProjectionMap(favoriteMap);
			// For favorite/7 the segments are favorite and 7, giving _id=7, which the builder ANDs
			// with the caller's selection. The "#" pattern guarantees only digits are concatenated
			// here.
			qb.appendWhere(Moving.FavoriteDB._ID + "="
					+ uri.getPathSegments().get(1));
			break;

		case NOTIFICATION:
			qb.setTables(NOTIFICATION_TABLE_NAME);
			qb.setProjectionMap(notificationMap);
			orderBy = Moving.NotificationDB.DEFAULT_SORT_ORDER;
			break;

		case NOTIFICATION_ID:
			qb.setTables(NOTIFICATION_TABLE_NAME);
			qb.setProjectionMap(notificationMap);
			qb.appendWhere(Moving.NotificationDB._ID + "="
					+ uri.getPathSegments().get(1));			
			break;
			
		case AGENT_CONTACT:
			qb.setTables(AGENT_CONTACT_TABLE_NAME);
			qb.setProjectionMap(agentContactMap);
			orderBy = Moving.AgentContactDB.DEFAULT_SORT_ORDER;
			break;

		case AGENT_CONTACT_ID:
			qb.setTables(AGENT_CONTACT_TABLE_NAME);
			qb.setProjectionMap(agentContactMap);
			qb.appendWhere(Moving.AgentContactDB._ID + "="
					+ uri.getPathSegments().get(1));
			break;			

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		if (!TextUtils.isEmpty(sortOrder)) {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// No grouping or having clause is ever applied.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	/**
	 * Maps each match code to the MIME type from the contract classes; unknown URIs throw instead
	 * of returning null.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;

		switch (uriMatcher.match(uri)) {
		case FAVORITE:
			type = Moving.FavoriteDB.CONTENT_TYPE;
			break;
		case FAVORITE_ID:
			type = Moving.FavoriteDB.CONTENT_ITEM_TYPE;
			break;
		case NOTIFICATION:
			type = Moving.NotificationDB.CONTENT_TYPE;
			break;
		case NOTIFICATION_ID:
			type = Moving.NotificationDB.CONTENT_ITEM_TYPE;
			break;
		case AGENT_CONTACT:
			type = Moving.AgentContactDB.CONTENT_TYPE;
			break;			
		case AGENT_CONTACT_ID:
			type = Moving.AgentContactDB.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// The values are copied, so the caller's ContentValues object is not modified; a null
		// argument becomes an empty set.
		ContentValues values;

		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		long rowId;

		// Only collection URIs accept inserts; an item URI such as favorite/7 reaches the default
		// branch and throws.
		switch (uriMatcher.match(uri)) {
		case FAVORITE:
			// Insert the new row, will return the row number if successful
			rowId = db.insert(FAVORITE_TABLE_NAME, null, values);
			if (rowId > 0) {
				// _id is INTEGER PRIMARY KEY, so the returned rowId equals _id, and rowId 12
				// becomes the contract URI .../favorite/12, which observers are then notified of.
				Uri favoriteUri = ContentUris.withAppendedId(
						Moving.FavoriteDB.getContentUri(getContext()), rowId);
				getContext().getContentResolver().notifyChange(favoriteUri,
						null);
				return favoriteUri;
			}
			break;
		case NOTIFICATION:
			// Insert the new row, will return the row number if successful
			rowId = db.insert(NOTIFICATION_TABLE_NAME, null, values);
			if (rowId > 0) {
				Uri notificationUri = ContentUris.withAppendedId(
						Moving.NotificationDB.getContentUri(getContext()), rowId);
				getContext().getContentResolver().notifyChange(notificationUri,
						null);
				return notificationUri;
			}
			break;
		case AGENT_CONTACT:
			// Insert the new row, will return the row number if successful
			rowId = db.insert(AGENT_CONTACT_TABLE_NAME, null, values);
			if (rowId > 0) {
				Uri agentContactUri = ContentUris.withAppendedId(
						Moving.AgentContactDB.getContentUri(getContext()), rowId);
				getContext().getContentResolver().notifyChange(agentContactUri,
						null);
				return agentContactUri;
			}
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached when db.insert returned -1 for failure, or any other value not above 0.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		String id;

		switch (uriMatcher.match(uri)) {
		case FAVORITE:
			count = db.delete(FAVORITE_TABLE_NAME, where, whereArgs);
			break;
		case FAVORITE_ID:
			// For favorite/7 with where "syncStatus=?", the clause becomes "_id=7 AND
			// (syncStatus=?)". The parentheses keep an OR inside the caller's clause from escaping
			// the _id filter.
			id = uri.getPathSegments().get(1);
			count = db
					.delete(FAVORITE_TABLE_NAME, Moving.FavoriteDB._ID
							+ "="
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case NOTIFICATION:
			count = db.delete(NOTIFICATION_TABLE_NAME, where, whereArgs);
			break;
		case NOTIFICATION_ID:
			id = uri.getPathSegments().get(1);
			count = db
					.delete(NOTIFICATION_TABLE_NAME, Moving.NotificationDB._ID
							+ "="
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case AGENT_CONTACT:
			count = db.delete(AGENT_CONTACT_TABLE_NAME, where, whereArgs);
			break;
		case AGENT_CONTACT_ID:
			id = uri.getPathSegments().get(1);
			count = db
					.delete(AGENT_CONTACT_TABLE_NAME, Moving.AgentContactDB._ID
							+ "="
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the incoming URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count;
		String id;

		switch (uriMatcher.match(uri)) {
		case FAVORITE:
			count = db.update(FAVORITE_TABLE_NAME, values, where, whereArgs);
			break;
		case FAVORITE_ID:
			id = uri.getPathSegments().get(1);
			count = db
					.update(FAVORITE_TABLE_NAME, values, Moving.FavoriteDB._ID
							+ "="
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		case NOTIFICATION:
			count = db.update(NOTIFICATION_TABLE_NAME, values, where, whereArgs);
			break;
		case NOTIFICATION_ID:
			id = uri.getPathSegments().get(1);
			count = db.update(NOTIFICATION_TABLE_NAME, values, Moving.NotificationDB._ID + "="
					+ id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case AGENT_CONTACT:
			count = db.update(AGENT_CONTACT_TABLE_NAME, values, where, whereArgs);
			break;
		case AGENT_CONTACT_ID:
			id = uri.getPathSegments().get(1);
			count = db.update(AGENT_CONTACT_TABLE_NAME, values, Moving.AgentContactDB._ID + "="
					+ id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the incoming URI whatever the count, so observers of the collection or of
		// the single row are told.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Owns the schema. Its table and column names must match the contract classes and projection
	 * maps, or queries through the provider fail.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// %s is replaced with the table name. _id INTEGER PRIMARY KEY makes _id the SQLite
			// rowid, which insert relies on to build item URIs.
			String fmt = "CREATE TABLE %s (" + "_id INTEGER PRIMARY KEY,"
					+ "entity INTEGER,"		
					+ "entityId INTEGER," 
					+ "title TEXT,"
					+ "thumbUrl TEXT,"
					+ "neighborhood TEXT,"
					+ "city TEXT," 
					+ "latitude DOUBLE," 
					+ "longitude DOUBLE,"
					+ "price DOUBLE,"
					+ "area TEXT," 
					+ "bedrooms TEXT,"
					+ "vacancies TEXT," 
					+ "visited INTEGER," 
					+ "visitSchedule INTEGER," 
					+ "visitEvaluation DOUBLE," 
					+ "visitNotes TEXT," 
					+ "visitNotified INTEGER," 
					+ "syncStatus INTEGER" 
					+ ");";

			db.execSQL(String.format(fmt, FAVORITE_TABLE_NAME));
			
			// Notification schema; the version 2 to 3 migration repeats it and must stay
			// identical.
			fmt = "CREATE TABLE %s (" + "_id INTEGER PRIMARY KEY,"
					+ "remoteId INTEGER,"		
					+ "title TEXT,"
					+ "message TEXT," 
					+ "category INTEGER,"
					+ "targetUri TEXT,"
					+ "entity INTEGER," 
					+ "entityId INTEGER," 
					+ "latitude DOUBLE,"
					+ "longitude DOUBLE,"
					+ "viewed INTEGER," 
					+ "createdDate INTEGER" 
					+ ");";
			
			db.execSQL(String.format(fmt, NOTIFICATION_TABLE_NAME));
			
			// Agent contact schema; the migration below repeats it and must stay identical.
			fmt = "CREATE TABLE %s (" + "_id INTEGER PRIMARY KEY,"
					+ "remoteId INTEGER,"		
					+ "contactName TEXT,"
					+ "entity INTEGER,"
					+ "entityId INTEGER," 
					+ "viewed INTEGER," 
					+ "createdDate INTEGER" 
					+ ");";
			
			db.execSQL(String.format(fmt, AGENT_CONTACT_TABLE_NAME));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Migration
			if (oldVersion == 2 && newVersion == 3) {
				// Also removes a table named history, which the current schema no longer creates.
				String cmd = "DROP TABLE IF EXISTS history";
				db.execSQL(cmd);
				
				cmd = "DROP TABLE IF EXISTS " + AGENT_CONTACT_TABLE_NAME;
				db.execSQL(cmd);
				
				cmd = "DROP TABLE IF EXISTS " + NOTIFICATION_TABLE_NAME;
				db.execSQL(cmd);				
				
				// Must match the agent_contact definition in onCreate, or upgraded and fresh
				// installs would have different tables.
				String fmt = "CREATE TABLE %s (" + "_id INTEGER PRIMARY KEY,"
						+ "remoteId INTEGER,"		
						+ "contactName TEXT,"
						+ "entity INTEGER,"
						+ "entityId INTEGER," 
						+ "viewed INTEGER," 
						+ "createdDate INTEGER" 
						+ ");";
				
				db.execSQL(String.format(fmt, AGENT_CONTACT_TABLE_NAME));
				
				fmt = "CREATE TABLE %s (" + "_id INTEGER PRIMARY KEY,"
						+ "remoteId INTEGER,"		
						+ "title TEXT,"
						+ "message TEXT," 
						+ "category INTEGER,"
						+ "targetUri TEXT,"
						+ "entity INTEGER," 
						+ "entityId INTEGER," 
						+ "latitude DOUBLE,"
						+ "longitude DOUBLE,"
						+ "viewed INTEGER," 
						+ "createdDate INTEGER" 
						+ ");";
				
				db.execSQL(String.format(fmt, NOTIFICATION_TABLE_NAME));
			}
			
			// Default
			else {
				// Any other pair, for example 1 to 3, drops all three tables, losing favorites
				// too, before onCreate recreates them empty.
				String fmt = "DROP TABLE IF EXISTS %s";
				db.execSQL(String.format(fmt, FAVORITE_TABLE_NAME));
				
				fmt = "DROP TABLE IF EXISTS %s";
				db.execSQL(String.format(fmt, NOTIFICATION_TABLE_NAME));
				
				fmt = "DROP TABLE IF EXISTS %s";
				db.execSQL(String.format(fmt, AGENT_CONTACT_TABLE_NAME));
				
				onCreate(db);
			}
		}
	}

}
