/*
 * Stand-in for Google Play services' GoogleApiClient: the connection to Google services for
 * sign-in. It signs in the Google account ("com.google") of the device's AccountManager; with no
 * such account the connection fails with the step that adds one (the system's add-account screen).
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

	private static final String ACCOUNT_TYPE = "com.google";

	/** The error code of a connection that needs the user to sign in. */
	private static final int SIGN_IN_REQUIRED = 4;

	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;

	private final List<ConnectionCallbacks> connectionCallbacks;

	private final List<OnConnectionFailedListener> failedListeners;

	private volatile Account account;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
		failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
	}

	/**
	 * Connects with the device's first Google account. The callbacks run later on the main thread:
	 * onConnected, or onConnectionFailed when the device has no Google account.
	 */
	public void connect() {
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		Handler handler = new Handler(Looper.getMainLooper());
		if (accounts.length > 0) {
			account = accounts[0];
			handler.post(new Runnable() {

				@Override
				public void run() {
					for (ConnectionCallbacks callbacks : connectionCallbacks) {
						callbacks.onConnected(null);
					}
				}
			});
		} else {
			account = null;
			Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT);
			addAccount.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
			final ConnectionResult result = new ConnectionResult(SIGN_IN_REQUIRED, addAccount);
			handler.post(new Runnable() {

				@Override
				public void run() {
					for (OnConnectionFailedListener listener : failedListeners) {
						listener.onConnectionFailed(result);
					}
				}
			});
		}
	}

	/**
	 * The name of the signed-in account, or null when not connected. For the Plus stand-in
	 * (Plus.AccountApi); the app does not call it.
	 */
	public String getAccountName() {
		Account connected = account;
		return connected != null ? connected.name : null;
	}

	public static final class Builder {
		private final Context context;

		private final List<Api> apis = new ArrayList<Api>();

		private final List<Scope> scopes = new ArrayList<Scope>();

		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			// Apis and scopes are only kept here; the real client uses them to pick services and
			// ask the user's consent.
			apis.add(api);
			return this;
		}

		public Builder addScope(Scope scope) {
			scopes.add(scope);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
