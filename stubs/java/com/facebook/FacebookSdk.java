/*
 * Stand-in for the Facebook SDK's FacebookSdk: the SDK's start. There is no Facebook app or server
 * here, so it only remembers the application context.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}
}
