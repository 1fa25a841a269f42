/*
 * Changes the signed-in agent's password. onCreate takes the first agent account and its cached
 * auth token and shows the account name; with no account it shows an error toast and closes. The
 * change button checks that all three fields are filled and that the new password equals the
 * confirmation, then starts a ChangeTask. The task sends the token, current and new passwords to
 * the REST client in the background. On success the new password is written to the stored account
 * and the screen closes; on failure the exception message is shown in an alert. The changeTask
 * field links the button, the dialog's cancel listener, the task and onDestroy.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

public class AgentChangePasswordActivity extends AppCompatActivity {
	private static final String KEY_CURRENT = "current";
	private static final String KEY_NEW = "new";
	private static final String KEY_CONFIRM = "confirm";

	private EditText currentEdit;
	private EditText newEdit;
	private EditText confirmEdit;
	private ChangeTask changeTask;
	/**
	 * Holds the first agent account found in onCreate. It stays null when the activity closes for
	 * lack of one.
	 */
	private Account account;
	/**
	 * Read with peekAuthToken, which only returns a cached token and gives null when none is
	 * cached.
	 */
	private String authToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_change_password);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		findViewById(R.id.changeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if (validateForm()) {
					changeTask = new ChangeTask();
					changeTask.execute();
				}
			}
		});

		findViewById(R.id.forgotText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), AgentRecoverPasswordActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			}
		});

		currentEdit = (EditText) findViewById(R.id.currentEdit);
		newEdit = (EditText) findViewById(R.id.newEdit);
		confirmEdit = (EditText) findViewById(R.id.confirmEdit);
		
		// Restores all three fields after the activity is recreated. A first launch has a null
		// bundle.
		if (savedInstanceState != null) {
			currentEdit.setText(savedInstanceState.getString(KEY_CURRENT));
			newEdit.setText(savedInstanceState.getString(KEY_NEW));
			confirmEdit.setText(savedInstanceState.getString(KEY_CONFIRM));
		}

		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_agent_type));
		if (accounts != null && accounts.length > 0) {
			account = accounts[0];
			authToken = accountManager.peekAuthToken(account, getString(R.string.authtoken_agent_type));
			
			TextView emailText = (TextView) findViewById(R.id.emailText);
			emailText.setText(account.name);
		} else {
			// With no stored agent account there is no token to send, so the screen closes
			// straight away.
			ToastHelper.show(this, R.string.error_user_not_authenticated, Toast.LENGTH_LONG);

			finish();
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
		if (changeTask != null) {
			changeTask.cancel(true);
			changeTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CURRENT, currentEdit.getText().toString());
		outState.putString(KEY_NEW, newEdit.getText().toString());
		outState.putString(KEY_CONFIRM, confirmEdit.getText().toString());
	}

	private boolean validateForm() {
		boolean validated = false;

		String current = currentEdit.getText().toString();
		// Checks run in order: current, new, confirmation, then the match. The first failure shows
		// one toast and returns false. Blank checks trim, but the match compares raw text, so "abc
		// " and "abc" differ.
		if (current.trim().length() < 1) {
			String msg = getString(R.string.validate_not_empty, getText(R.string.Current_password));
			ToastHelper.show(this, msg, Toast.LENGTH_LONG);
		} else {
			String password = newEdit.getText().toString();
			if (password.trim().length() < 1) {
				String msg = getString(R.string.validate_not_empty, getText(R.string.New_password));
				ToastHelper.show(this, msg, Toast.LENGTH_LONG);
			} else {
				String confirm = confirmEdit.getText().toString();
				if (confirm.trim().length() < 1) {
					String msg = getString(R.string.validate_not_empty, getText(R.string.Password_confirmation));
					ToastHelper.show(this, msg, Toast.LENGTH_LONG);
				} else {
					String newPasswd = newEdit.getText().toString();
					if (!confirm.equals(newPasswd)) {
						ToastHelper.show(this, R.string.error_password_not_match, Toast.LENGTH_LONG);
					} else {
						validated = true;
					}
				}
			}
		}

		return validated;
	}
	
	private class ChangeTask extends AsyncTask<Void, Void, Object> {
		ProgressDialog dialog;
		
		String newPassword;

		@Override
		protected void onPreExecute() {
			// The new password is captured on the UI thread, and after success the same value is
			// written to the account store.
			newPassword = newEdit.getEditableText().toString();			
			
			dialog = new ProgressDialog(AgentChangePasswordActivity.this);
			dialog.setMessage(getString(R.string.Wait_Changing_Password));
			
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
		        public void onCancel(DialogInterface dialog) {
					if (changeTask != null) {
						changeTask.cancel(true);
						changeTask = null;					
					}
				}
			});

			dialog.show();
		}
		
		@Override
		protected Object doInBackground(Void...params) {
			// The current password is read here on the background thread, while the new one was
			// taken in onPreExecute.
			String currentPassword = currentEdit.getEditableText().toString();

			// Stays null on success and holds the caught exception on failure, which onPostExecute
			// checks with instanceof.
			Exception exception = null;
			
			try {
				MovingRest.getInstance(getApplicationContext()).agentChangePassword(authToken, currentPassword, newPassword);
			} catch (Exception ex) {
				exception = ex;
			}

			return exception;
		}

		@Override
		protected void onPostExecute(Object result) {
			dialog.dismiss();
			
			// Cleared before finish so onDestroy finds no task to cancel.
			changeTask = null;
			
			if (!isCancelled()) {
				if (result instanceof Exception) {
					AlertSupportDialog newFragment = new AlertSupportDialog();
					newFragment.setArguments(((Exception)result).getMessage());
					newFragment.show(getSupportFragmentManager(), "dialog");
				} else {
					AccountManager accountManager = AccountManager.get(getApplicationContext());
					// Only the stored password is updated; the cached token is left as it was.
					accountManager.setPassword(account, newPassword);
					
					ToastHelper.show(AgentChangePasswordActivity.this, R.string.Your_password_has_been_changed, Toast.LENGTH_LONG);
										
					finish();					
				}
			}
		}
	}
}
