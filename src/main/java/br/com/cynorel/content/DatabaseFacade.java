/*
 * Static helpers that each run one query or delete against the notification, agent contact or
 * favorite URIs through the Context's ContentResolver, closing the cursor in a finally block
 * before returning. Counts come from the cursor's row count, and maximum ids come from the first
 * row of a descending sort. Favorite lookups go through the private getId, whose
 * EntityNotFoundException getFavoriteByEntity turns into a null result.
 */
package br.com.cynorel.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class DatabaseFacade {
	
	private final static String[] PROJECTION_ID = new String[] { BaseColumns._ID };
	/**
	 * hasFavoriteVisitData reads this projection by index 1 to 4, so reordering these entries
	 * changes what it reads.
	 */
	private final static String[] PROJECTION_FAVORITE_VISIT = new String[] { 
		BaseColumns._ID,
		Moving.FavoriteDB.VISITED,
		Moving.FavoriteDB.VISIT_SCHEDULE,
		Moving.FavoriteDB.VISIT_EVALUATION,
		Moving.FavoriteDB.VISIT_NOTES
	};
	
	/**
	 * Counts only rows whose viewed value is exactly 0; rows with NULL or any nonzero value are
	 * not counted.
	 */
	public static int countUnreadAgentContacts(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Moving.AgentContactDB.getContentUri(context),
				PROJECTION_ID, Moving.AgentContactDB.VIEWED + "=0", null, null);
		
		try {
			return cursor.getCount();
		}  
		
		finally {
			cursor.close();
		}
	}
	
	public static int countUnviewedNotifications(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Moving.NotificationDB.getContentUri(context),
				PROJECTION_ID, Moving.NotificationDB.VIEWED + "=0", null, null);
		
		try {
			return cursor.getCount();
		}  
		
		finally {
			cursor.close();
		}		
	}
	
	/**
	 * Keeps only the newest ids. With a maximum _id of 100 the cutoff is 60, so rows below 60 are
	 * deleted and ids 60 to 100 remain. Does nothing when the table is empty.
	 */
	public static void deleteOldestNotifications(Context context) {
		Long maxId = getNotificationMaxId(context);
		if (maxId != null) {
			int id = maxId.intValue() - 40;
			String where = Moving.NotificationDB._ID + " < ?";
			String[] arrayArgs = new String[] { String.valueOf(id) };	
			ContentResolver resolver = context.getContentResolver();
			resolver.delete(Moving.NotificationDB.getContentUri(context), where, arrayArgs);
		}
	}

	/**
	 * Sorting remoteId in descending order puts the largest value in the first row; returns null
	 * when the table has no rows.
	 */
	public static Long getAgentContactMaxRemoteId(Context context) {
		String[] projection = new String[] { Moving.AgentContactDB.REMOTE_ID };
		Cursor cursor = context.getContentResolver().query(
				Moving.AgentContactDB.getContentUri(context), projection, null,
				null, Moving.AgentContactDB.REMOTE_ID + " desc");

		try {
			return (cursor.moveToFirst()) ? cursor.getLong(0) : null;
		} 
		
		finally {
			cursor.close();
		}
	}

	/**
	 * Returns the content URI of the first matching favorite whose sync status is not deleted, or
	 * null when no row matches.
	 */
	public static Uri getFavoriteByEntity(Context context, int entity, long entityId) {
		String selection = Moving.FavoriteDB.ENTITY + "=? and " + Moving.FavoriteDB.ENTITY_ID + "=? and " + Moving.FavoriteDB.SYNC_STATUS + " <>?";
		String[] selectionArgs = new String[] { String.valueOf(entity), String.valueOf(entityId), String.valueOf(Moving.FavoriteDB.SYNC_STATUS_DELETED) };
		Uri uri = null;
		
		try {
			long id = getId(context, Moving.FavoriteDB.getContentUri(context),
					selection, selectionArgs, null);
			uri = ContentUris.withAppendedId(
					Moving.FavoriteDB.getContentUri(context), id);
		} 
		
		catch (EntityNotFoundException e) {
		}

		return uri;
	}

	public static Long getNotificationMaxId(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Moving.NotificationDB.getContentUri(context), PROJECTION_ID,
				null, null, Moving.NotificationDB._ID + " desc");

		try {
			return (cursor.moveToFirst()) ? cursor.getLong(0) : null;
		} 
		
		finally {
			cursor.close();
		}
	}
	
	/**
	 * True when the row at uri has any visit data: visited, schedule or evaluation above 0, or
	 * non-empty notes. Returns false when the URI yields no row.
	 */
	public static boolean hasFavoriteVisitData(Context context, Uri uri) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver
				.query(uri, PROJECTION_FAVORITE_VISIT, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				int visited = cursor.getInt(1);
				long visitSchedule = cursor.getLong(2);
				float visitEvaluation = cursor.getFloat(3);
				String visitNotes = cursor.getString(4);
				return visited > 0 || visitSchedule > 0
						|| visitEvaluation > 0
						|| !TextUtils.isEmpty(visitNotes);
			}
		} 
		
		finally {
			cursor.close();
		}

		return false;
	}
	
	/**
	 * Returns the _id of the first row in sortOrder. Throws EntityNotFoundException when nothing
	 * matches, after the finally block has closed the cursor.
	 */
	private static long getId(Context context, Uri uri, String selection, 
			String[] selectionArgs, String sortOrder) throws EntityNotFoundException {
		Cursor cursor = context.getContentResolver().query(uri,
				PROJECTION_ID, selection,
				selectionArgs, sortOrder);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}

		throw new EntityNotFoundException();
	}

}
