/*
 * Signs an agent in and keeps the result in the system account store, serving as the
 * authenticator's login screen. onCreate looks up accounts of the agent type. If one exists, its
 * name is locked into the email field and only the password is asked; otherwise a new account will
 * be created. The login button validates both fields and starts an AuthenticatorTask, which shows
 * a progress dialog, calls the REST client in the background and yields a token string or the
 * exception. On success the password and token are stored, sync is set up for a new account, and
 * name, type and token go back to the caller.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.cynorel.app.MovingApplication;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AgentAuthActivity extends AccountAuthenticatorActivity {
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSWORD = "password";

	private EditText emailEdit;
	private EditText passwordEdit;
	private String accountAgentType;
	/**
	 * True when no agent account existed at onCreate. In onPostExecute it decides between adding
	 * the account and updating it.
	 */
	private boolean requestNewAccount;
	/**
	 * Holds the running login request, or null. It is shared with the dialog's cancel listener and
	 * onDestroy.
	 */
	private AuthenticatorTask authTask;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agent_login);

		accountAgentType = getString(R.string.account_agent_type);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.User_Account);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if (validateForm()) {
					authTask = new AuthenticatorTask();
					authTask.execute();
				}
			}
		});

		findViewById(R.id.forgotText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AgentRecoverPasswordActivity.class);
				// setPackage restricts the intent to this app's own package. The login screen
				// stays open beneath the recovery screen.
				intent.setPackage(getPackageName());
				startActivity(intent);
			}
		});

		emailEdit = (EditText) findViewById(R.id.emailEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		if (savedInstanceState != null) {
			emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
			passwordEdit.setText(savedInstanceState.getString(KEY_PASSWORD));
		}
		
		// This lookup runs after state is restored, so an existing account's name overrides any
		// saved email.
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(accountAgentType);
		if (accounts != null && accounts.length > 0) {
        	// Only the first account of the type is used; with two stored, the second is ignored.
        	emailEdit.setText(accounts[0].name);
        	emailEdit.setEnabled(false);
        	passwordEdit.requestFocus();
        	requestNewAccount = false;
		} else {
			requestNewAccount = true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemFound = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				itemFound = true;

				finish();
			break;
		}
		return itemFound;
	}

	@Override
	protected void onDestroy() {
		// A request still running goes with its screen: it is cancelled and its progress dialog closed.
		if (authTask != null) {
			authTask.cancel(true);
			authTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_EMAIL, emailEdit.getText().toString());
		outState.putString(KEY_PASSWORD, passwordEdit.getText().toString());
	}

	@Override
	protected void onStart() {
		super.onStart();

		Tracker tracker = ((MovingApplication)getApplication()).getTracker();
		tracker.setScreenName("Agent authentication");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	private boolean validateForm() {
		boolean validated = false;

		String login = emailEdit.getText().toString();
		// Email is checked before password and a failure stops there, so at most one toast appears
		// per attempt. With both fields empty, only the Email message is shown.
		if (login.trim().length() < 1) {
			String msg = getString(R.string.validate_not_empty, getText(R.string.Email));
			ToastHelper.show(this, msg, Toast.LENGTH_LONG);
		} else {
			String password = passwordEdit.getText().toString();
			if (password.trim().length() < 1) {
				String msg = getString(R.string.validate_not_empty, getText(R.string.Password));
				ToastHelper.show(this, msg, Toast.LENGTH_LONG);
			} else {
				validated = true;
			}
		}

		// TODO Validate email address

		return validated;
	}

	private class AuthenticatorTask extends AsyncTask<Void, Void, Object> {
		ProgressDialog dialog;

		String email;
		String password;

		@Override
		protected void onPreExecute() {
			// Both values are copied on the UI thread so the background call and the later account
			// writes use the same text.
			email = emailEdit.getEditableText().toString();
			password = passwordEdit.getEditableText().toString();

			dialog = new ProgressDialog(AgentAuthActivity.this);
			dialog.setMessage(getString(R.string.Wait_Authenticating_Account));
			
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
		        public void onCancel(DialogInterface dialog) {
					if (authTask != null) {
						authTask.cancel(true);
						authTask = null;					
					}
				}
			});

			dialog.show();
		}
		
		@Override
		protected Object doInBackground(Void...params) {
			// The result is either the token from agentAuthenticate or the thrown exception.
			// onPostExecute casts any non-exception to String.
			Object result = null;

			try {
				result = MovingRest.getInstance(getApplicationContext()).agentAuthenticate(email, password);
			} catch (Exception ex) {
				result = ex;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			dialog.dismiss();
			
			authTask = null;
			
			if (!isCancelled()) {
				if (result instanceof Exception) {
					String errorMessage = ((Exception)result).getMessage();
	
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AgentAuthActivity.this);
					alertBuilder.setTitle(android.R.string.dialog_alert_title).setMessage(errorMessage)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
	
					Dialog alertDialog = alertBuilder.create();
					alertDialog.show();
				} else {
					Context context = getApplicationContext();
					// A null return from agentAuthenticate is not an Exception, so it also reaches
					// this branch and is stored as a null token.
					String authtoken = (String)result;

					// The account is named by the email that was sent. For an existing account,
					// that is the locked first-account name.
					Account account = new Account(email, accountAgentType);
					
					AccountManager accountManager = AccountManager.get(context);
					if (requestNewAccount) {
						String authority = getString(R.string.authority);
						
						// A new account stores the password, caches the token and gets sync set
						// up; an existing account gets its password and token replaced.
						accountManager.addAccountExplicitly(account, password, null);
						accountManager.setAuthToken(account, getString(R.string.authtoken_agent_type), authtoken);

						ContentResolver.setIsSyncable(account, authority, 1);
						ContentResolver.setSyncAutomatically(account, authority, true);
						// 86400 seconds gives one periodic sync a day, with empty extras.
						ContentResolver.addPeriodicSync(account, authority, new Bundle(), 86400);
						
						// A manual sync is also requested at once, so data arrives without waiting
						// for the first period.
						Bundle extras = new Bundle();
						extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
						ContentResolver.requestSync(account, authority, extras);
					} else {
						accountManager.setPassword(account, password);
						accountManager.setAuthToken(account, getString(R.string.authtoken_agent_type), authtoken);
					}
					
					ToastHelper.show(AgentAuthActivity.this, R.string.Agent_authenticated, Toast.LENGTH_LONG);
					
					final Intent intent = new Intent();
		            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
		            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountAgentType);
		            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);

		            // Hands the bundle to the AccountManager response that launched this activity,
		            // if there is one. AccountAuthenticatorActivity delivers it when finish runs.
		            AgentAuthActivity.this.setAccountAuthenticatorResult(intent.getExtras());
		            AgentAuthActivity.this.setResult(RESULT_OK, intent);
		            AgentAuthActivity.this.finish();
				}
			}
		}
	}
}
