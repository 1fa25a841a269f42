/*
 * Lets an agent ask for account activation by email. The send button hides the keyboard, checks
 * that the email field is not blank and starts an ActivationTask. The task copies the email and
 * shows a modal progress dialog on the UI thread, then calls the REST client's activation request
 * in the background. Back on the UI thread, a failure shows its message in an alert; success shows
 * a toast, returns RESULT_OK and closes the screen. The activeTask field is shared by the button,
 * the dialog's cancel listener, the task itself and onDestroy.
 */
package br.com.cynorel.app.agent;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.cynorel.app.MovingApplication;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AgentActivateActivity extends AppCompatActivity {
	private static final String KEY_EMAIL = "email";

	private EditText emailEdit;
	/**
	 * Holds the request in flight, or null. It is set on send and cleared in onPostExecute or by
	 * the dialog's cancel listener.
	 */
	private ActivationTask activeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agent_activation);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is closed on every press, before validation, whether or not a
				// request then starts.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if (validateForm()) {
					activeTask = new ActivationTask();
					activeTask.execute();
				}
			}
		});

		emailEdit = (EditText) findViewById(R.id.emailEdit);
		// Restores the typed email after the activity is recreated. On a first launch the bundle
		// is null and the field keeps its layout value.
		if (savedInstanceState != null) {
			emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the toolbar's home item is handled, by closing the screen. Any other item returns
		// false.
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
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_EMAIL, emailEdit.getText().toString());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Records one screen view with the application's tracker on each start, including a return
		// from another screen.
		Tracker tracker = ((MovingApplication)getApplication()).getTracker();
		tracker.setScreenName("Agent activation");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	private boolean validateForm() {
		boolean validated = false;

		String login = emailEdit.getText().toString();
		// Whitespace-only input fails too: "  " trims to length 0, so a toast naming the Email
		// field is shown and false is returned.
		if (login.trim().length() < 1) {
			String msg = getString(R.string.validate_not_empty, getText(R.string.Email));
			ToastHelper.show(this, msg, Toast.LENGTH_LONG);
		} else {
			validated = true;
		}

		// TODO Validate email address

		return validated;
	}

	private class ActivationTask extends AsyncTask<Void, Void, Object> {
		ProgressDialog dialog;

		String email;

		@Override
		protected void onPreExecute() {
			// The email is copied here on the UI thread, so the background step works on a fixed
			// value.
			email = emailEdit.getEditableText().toString();

			dialog = new ProgressDialog(AgentActivateActivity.this);
			dialog.setMessage(getString(R.string.Wait_Sending_Request));
			
			// Outside touches do not dismiss the dialog, but a back press still cancels it and
			// runs the listener below.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
		        public void onCancel(DialogInterface dialog) {
					// Cancels the request and clears the field so onDestroy skips it. AsyncTask
					// then skips onPostExecute and calls onCancelled instead.
					if (activeTask != null) {
						activeTask.cancel(true);
						activeTask = null;					
					}
				}
			});

			dialog.show();
		}
		
		@Override
		protected Object doInBackground(Void...params) {
			// Success returns null and any failure returns the caught exception, so onPostExecute
			// tells them apart with instanceof.
			Exception exception = null;
			
			try {
				MovingRest.getInstance(getApplicationContext()).agentActivateAccount(email);
			} catch (Exception ex) {
				exception = ex;
			}

			return exception;
		}

		@Override
		protected void onPostExecute(Object result) {
			dialog.dismiss();
			
			// Cleared before finish so onDestroy finds no task to cancel or dialog to dismiss.
			activeTask = null;
			
			if (!isCancelled()) {
				if (result instanceof Exception) {
					AlertSupportDialog newFragment = new AlertSupportDialog();
					newFragment.setArguments(((Exception)result).getMessage());
					newFragment.show(getSupportFragmentManager(), "dialog");
				} else {
					ToastHelper.show(AgentActivateActivity.this, R.string.Your_request_has_been_sent, Toast.LENGTH_LONG);
					setResult(RESULT_OK);
					finish();					
				}
			}
		}
	}
}
