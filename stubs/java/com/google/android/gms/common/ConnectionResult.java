/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of connecting a
 * GoogleApiClient, with the step the user can take to fix a failure (an Intent), if any.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private final int errorCode;

	private final Intent resolution;

	/**
	 * @param resolution the screen that lets the user fix the failure, or null when none can
	 */
	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	/**
	 * Opens the screen that fixes the failure; its result comes back to the activity with the
	 * request code.
	 *
	 * @throws IntentSender.SendIntentException when this result has no such screen
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution == null) {
			// Without a resolution this throws. The real method just returns.
			throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
		}
		activity.startActivityForResult(resolution, requestCode);
	}
}
