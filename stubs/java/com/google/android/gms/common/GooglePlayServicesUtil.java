/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: the device here counts as a phone
 * with Google Play services installed and up to date.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(android.content.Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Services missing (1), needing an update (2), disabled (3) or invalid (9) are problems the
	 * user can fix.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Always a dialog here. The real method gives null for codes the user cannot fix.
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("O Google Play services não está disponível neste aparelho (erro " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
