/*
 * Stand-in for Google Play services' GoogleCloudMessaging: registers this install for push
 * messages and reads the type of a received message. There is no push service here: the
 * registration id is made for this install (sender id plus a random id kept in the app's
 * preferences), and messages arrive as the broadcast com.google.android.c2dm.intent.RECEIVE that a
 * run or test sends, with an optional "message_type" extra.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String PREFERENCES = "gcm_stand_in";

	private static final String KEY_INSTALL = "install";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * The registration id of this install for the sender; the same on every call until the app's
	 * data is cleared.
	 */
	public String register(String senderId) throws IOException {
		// Never throws and makes no network call, unlike the real register, which blocks on the
		// GCM server and may throw IOException.
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			String install = prefs.getString(KEY_INSTALL, null);
			if (install == null) {
				install = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_INSTALL, install).commit();
			}
			return senderId + ":" + install;
		}
	}

	/**
	 * The "message_type" extra of a received message; a plain message when it has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
