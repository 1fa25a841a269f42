/*
 * Stand-in for the Facebook SDK's CallbackManager: turns the activity result of the Facebook login
 * screen into a call of the FacebookCallback registered for its request code. The result holds an
 * "access_token" extra on success or an "error" extra on failure; RESULT_CANCELED means the user
 * gave up.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

	/** The extra of a successful login result that holds the access token. */
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	/** The extra of a failed login result that holds the error message. */
	public static final String EXTRA_ERROR = "error";

	private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<Integer, FacebookCallback<LoginResult>>();

	private CallbackManager() {
	}

	public static class Factory {

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/**
	 * Sets the callback for the login results of a request code. For the LoginButton stand-in;
	 * the app does not call it.
	 */
	public void registerLoginCallback(int requestCode, FacebookCallback<LoginResult> callback) {
		callbacks.put(requestCode, callback);
	}

	/**
	 * @return true when the request code has a callback, which has then been called
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED || data == null) {
			callback.onCancel();
		} else if (data.hasExtra(EXTRA_ERROR)) {
			callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
		} else {
			callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN))));
		}
		return true;
	}
}
