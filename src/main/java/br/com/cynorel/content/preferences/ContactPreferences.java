/*
 * Stores a contact form's email, message, name and phone as strings in a private preferences file,
 * reached through one lazily created shared instance. Callers write through the editor from
 * getEditor and read through the getters, which return null until a key has been saved.
 */
package br.com.cynorel.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class ContactPreferences {
	private static ContactPreferences me;

	private SharedPreferences preferences;

	public static final String PREF_EMAIL = "email";
	public static final String PREF_MESSAGE = "message";
	public static final String PREF_NAME = "name";
	public static final String PREF_PHONE = "phone";

	private static final String PREFS_CONTACT = "Contact";

	/**
	 * The first call's context opens the file; later calls return that same instance and ignore
	 * their argument.
	 */
	public static ContactPreferences getInstance(Context context) {
		if (me == null) {
			me = new ContactPreferences(context);
		}
		return me;
	}

	private ContactPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_CONTACT,
				Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	public String getEmail() {
		return preferences.getString(PREF_EMAIL, null);
	}

	public String getMessage() {
		return preferences.getString(PREF_MESSAGE, null);
	}

	public String getName() {
		return preferences.getString(PREF_NAME, null);
	}

	public String getPhone() {
		return preferences.getString(PREF_PHONE, null);
	}

}
