/*
 * Saves the name, email, phone and message of a property registration form in a private
 * preferences file through one lazily created instance, and its getters return null for unsaved
 * keys. Writes go through the editor from getEditor.
 */
package br.com.cynorel.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class RegisterRealtyPreferences {
	private static RegisterRealtyPreferences me;

	private SharedPreferences preferences;

	/**
	 * These are the same key strings as the contact preferences; the file named in PREFS_REALTY
	 * keeps the two apart.
	 */
	public static final String PREF_EMAIL = "email";
	public static final String PREF_MESSAGE = "message";
	public static final String PREF_NAME = "name";
	public static final String PREF_PHONE = "phone";

	private static final String PREFS_REALTY = "RegisterRealty";

	/**
	 * Built once from the first context passed; later contexts are ignored.
	 */
	public static RegisterRealtyPreferences getInstance(Context context) {
		if (me == null) {
			me = new RegisterRealtyPreferences(context);
		}
		return me;
	}

	private RegisterRealtyPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_REALTY,
				Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	/**
	 * Only the name key decides: a saved email or phone with no name still counts as empty.
	 */
	public boolean isEmpty() {
		return !preferences.contains(PREF_NAME);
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
