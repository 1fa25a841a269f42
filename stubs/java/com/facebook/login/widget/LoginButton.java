/*
 * Stand-in for the Facebook SDK's LoginButton: the "log in with Facebook" button, declared in
 * layouts. There is no Facebook app or server here: a click signs in the Facebook account
 * ("com.facebook.auth.login") of the device's AccountManager and returns the result the way the
 * Facebook login screen would, as an activity result with the registered request code to the
 * fragment set with setFragment (or straight to the CallbackManager without one). The access token
 * names the account: "facebook:<account name>:<hash of this install and the permissions>". With no
 * such account the result is an error.
 */
package com.facebook.login.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {

	private static final String ACCOUNT_TYPE = "com.facebook.auth.login";

	private static final String PREFERENCES = "facebook_stand_in";

	private static final String KEY_INSTALL = "install";

	private List<String> readPermissions = new ArrayList<String>();

	private Fragment fragment;

	private CallbackManager callbackManager;

	private int requestCode;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The label is fixed to "Facebook". The SDK's button sets its own localized log-in and
		// log-out text.
		setText("Facebook");
		super.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logIn();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}

	/**
	 * The fragment that receives the login result in its onActivityResult.
	 */
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback, int requestCode) {
		this.callbackManager = callbackManager;
		this.requestCode = requestCode;
		callbackManager.registerLoginCallback(requestCode, callback);
	}

	private void logIn() {
		if (callbackManager == null) {
			return;
		}
		Context context = getContext();
		final Intent data = new Intent();
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length > 0) {
			String name = accounts[0].name;
			String token = "facebook:" + name + ":" + sha256(installId(context) + " " + readPermissions);
			data.putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, token);
		} else {
			data.putExtra(CallbackManager.EXTRA_ERROR, "Nenhuma conta do Facebook neste aparelho");
		}

		// The result comes back after the click, as it would from the login screen.
		final Fragment target = fragment;
		final CallbackManager manager = callbackManager;
		final int code = requestCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (target != null) {
					target.onActivityResult(code, Activity.RESULT_OK, data);
				} else {
					manager.onActivityResult(code, Activity.RESULT_OK, data);
				}
			}
		});
	}

	/**
	 * A random id made on first use and kept in the app's preferences for this install.
	 */
	private static String installId(Context context) {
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
