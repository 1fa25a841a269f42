/*
 * Stand-in for Google Play services' GoogleAuthUtil: gives an OAuth 2.0 token for a Google account
 * of the device's AccountManager. The token names the account:
 * "google:<account name>:<hash of this install and the scope>".
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class GoogleAuthUtil {

	private static final String ACCOUNT_TYPE = "com.google";

	private static final String PREFERENCES = "auth_stand_in";

	private static final String KEY_INSTALL = "install";

	private GoogleAuthUtil() {
	}

	/**
	 * @throws AuthenticatorException when the device has no Google account of that name
	 */
	public static String getToken(Context context, String accountName, String scope) throws AuthenticatorException {
		for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return "google:" + accountName + ":" + sha256(installId(context) + " " + scope);
			}
		}
		// A missing account throws AuthenticatorException here. The real getToken throws
		// GoogleAuthException instead.
		throw new AuthenticatorException("Conta Google não encontrada neste aparelho: " + accountName);
	}

	/**
	 * A random id made on first use and kept in the app's preferences for this install.
	 */
	private static synchronized String installId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_INSTALL, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_INSTALL, id).commit();
		}
		return id;
	}

	private static String sha256(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
