/*
 * Stand-in for the Facebook SDK's AppEventsLogger: reports app events to Facebook. There is no
 * Facebook server here, so the activation is written to the log.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
		Log.i(TAG, "activate app " + context.getPackageName() + " for Facebook app " + applicationId);
	}
}
