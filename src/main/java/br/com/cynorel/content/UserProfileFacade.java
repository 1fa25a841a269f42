/*
 * Builds a UserProfile for the device owner from the Contacts profile data rows, reading email,
 * structured name, phone and photo rows in one query. Each row is dispatched by its mimetype into
 * the matching field; rows are ordered with primary entries first.
 */
package br.com.cynorel.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts.Data;
import android.provider.ContactsContract.Profile;

@SuppressLint("NewApi")
public class UserProfileFacade {
	
	
	/**
	 * Positions in PROJECTION; each row kind reads only its own columns, and the others are
	 * ignored.
	 */
	private static final int COLUMN_IS_PRIMARY_PHONE_NUMBER = 5;
	private static final int COLUMN_PHONE_NUMBER = 4;
	private static final int COLUMN_GIVEN_NAME = 3;
	private static final int COLUMN_FAMILY_NAME = 2;
	private static final int COLUMN_IS_PRIMARY_EMAIL = 1;
	private static final int COLUMN_EMAIL = 0;
	private static final int COLUMN_MIME_TYPE = 7;
	private static final int COLUMN_PHOTO = 6;
	private static final String[] PROJECTION = { Email.DATA, Email.IS_PRIMARY, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
		Phone.NUMBER, Phone.IS_PRIMARY, Photo.PHOTO_URI, Data.MIMETYPE };
	
	@SuppressLint("NewApi")
	public static UserProfile get(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// Sorting by is_primary descending puts primary rows ahead of non-primary ones across all
		// four kinds.
		Cursor cursor = contentResolver.query(Uri.withAppendedPath(Profile.CONTENT_URI, Data.CONTENT_DIRECTORY), PROJECTION, "mimetype=? OR mimetype=? OR mimetype=? OR mimetype=?", 
				new String[] { Email.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE }, "is_primary DESC");
		UserProfile user = new UserProfile();
		
		while(cursor.moveToNext()) {
			String mimeType = cursor.getString(COLUMN_MIME_TYPE);
			if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
				// The first email seen is kept, and a later one replaces it only if flagged
				// primary; with primary rows sorted first, a non-primary address never overrides a
				// primary one.
				if (user.email == null || cursor.getInt(COLUMN_IS_PRIMARY_EMAIL) > 0) {
					user.email = cursor.getString(COLUMN_EMAIL);
				}
			} else if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
				// A missing component is left out. With several name rows the last one wins.
				String given = cursor.getString(COLUMN_GIVEN_NAME), family = cursor.getString(COLUMN_FAMILY_NAME);
				user.displayName = given == null ? family : family == null ? given : given + " " + family;
			} else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
				// Same rule as email: first phone wins unless a later row is flagged primary.
				if (user.phone == null || cursor.getInt(COLUMN_IS_PRIMARY_PHONE_NUMBER) > 0) {
					user.phone = cursor.getString(COLUMN_PHONE_NUMBER);
				}
			} else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
				String photoUri = cursor.getString(COLUMN_PHOTO);
				// Rows without a photo URI leave photoUri unchanged.
				if (photoUri != null) {
					user.photoUri = Uri.parse(photoUri);
				}
			}
		}

		cursor.close();
		return user;
	}
	
	/**
	 * Plain holder; any field stays null when the profile has no matching row.
	 */
	public static class UserProfile {
		public String phone;
		public String email;
		public String displayName;
		public Uri photoUri;
	}

}
