/*
 * Lets the user ask the back end to start password recovery for an email address. The Recover
 * button hides the keyboard, checks that the email field is not blank and starts RecoverTask,
 * which calls MovingRest off the UI thread behind a cancellable progress dialog. On success a
 * toast is shown and the screen closes; on failure the exception message appears in an
 * AlertSupportDialog and the user can try again. The recoverTask field holds the running task so
 * that the dialog and onDestroy can cancel it, and the typed email survives recreation through the
 * saved instance state.
 */
package br.com.cynorel.app.user;

import android.app.ProgressDialog;
import android.content.Context;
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

import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

public class UserRecoverPasswordActivity extends AppCompatActivity {
	private static final String KEY_EMAIL = "email";
	
	/**
	 * Non-null only while a request runs; it is cleared in onPostExecute or when the dialog is
	 * cancelled.
	 */
	private RecoverTask recoverTask;
	private EditText emailEdit;
	
	private class RecoverTask extends AsyncTask<Void, Void, Object> {
		ProgressDialog dialog;
		String email;

		@Override
		protected void onPreExecute() {
			// The email is captured on the UI thread before the request starts.
			email = emailEdit.getEditableText().toString();
			dialog = new ProgressDialog(UserRecoverPasswordActivity.this);
			dialog.setMessage(getString(R.string.Wait_Sending_Request));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (recoverTask != null) {
						recoverTask.cancel(true);
						recoverTask = null;
					}//if
				}//onCancel
			});
			dialog.show();
		}//onPreExecute

		@Override
		protected Object doInBackground(Void... params) {
			// null means success; an Exception is passed back for onPostExecute to show.
			Object rc;
			try {
				// The reply is not read; only whether the call throws matters.
				MovingRest.getInstance(getApplicationContext()).userForgotPassword(email);
				rc = null;
			}//try
			catch (Exception ex) {
				rc = ex;
			}//catch

			return rc;
		}//doInBackground

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(Object result) {

			// dismiss the dialog once got all details
			dialog.dismiss();
			recoverTask = null;
			
			// A cancelled task shows nothing and leaves the screen open.
			if (!isCancelled()) {
				if (result instanceof Exception) {
					AlertSupportDialog dialog = new AlertSupportDialog();
					dialog.setArguments(((Exception)result).getMessage());
					dialog.show(getSupportFragmentManager(), "dialog");
				}//if
				else {
					ToastHelper.show(
						UserRecoverPasswordActivity.this, 
						R.string.Your_request_has_been_sent, 
						Toast.LENGTH_LONG);
					finish();
				}//else
			}//if
		}//onPostExecute

	}//RecoverTask
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_recover_password);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
				
		findViewById(R.id.recoverButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// A blank email shows a toast and sends nothing.
				if (validateForm()) {
					recoverTask = new RecoverTask();
					recoverTask.execute();
				}//if
			}//onClick
		});//setOnClickListener
		
		emailEdit = (EditText)findViewById(R.id.emailEdit);
		if (savedInstanceState != null) {
			// Restores the email saved in onSaveInstanceState.
			emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
		}//if
	}//onCreate
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// The toolbar's home button closes the screen; any other item returns false so it can
			// be handled elsewhere.
			finish();
			break;
		default:
			rc = false;
			break;
		}//switch
		
		return rc;
	}//onOptionsItemSelected

	@Override
	protected void onDestroy() {
		// A request still running goes with its screen: it is cancelled and its progress dialog closed.
		if (recoverTask != null) {
			recoverTask.cancel(true);
			recoverTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_EMAIL, emailEdit.getText().toString());
	}//onSaveInstanceState
	
	private boolean validateForm() {
		boolean valid = false;
		
		String email = emailEdit.getText().toString();
		// The text is trimmed only for this check, so an email of just spaces such as "   " is
		// rejected, while the untrimmed text is what gets sent.
		if (email.trim().length() < 1) {
			String msg = getString(R.string.validate_not_empty, getText(R.string.Email));
			ToastHelper.show(this, msg, Toast.LENGTH_LONG);
		}//if
		else {
			valid = true;
		}//else
		
		return valid;
	}//validateForm
	
}//UserRecoverPasswordActivity
