/*
 * Screen where an agent enters an email and sends a password recovery request, with the network
 * call on a background thread. A click on the button hides the keyboard, checks that the field is
 * not blank, then starts a RecoverTask. The task is kept in recoverTask so that onDestroy and the
 * progress dialog's cancel listener can both cancel it. The task calls
 * MovingRest.agentForgotPassword and returns any exception as its result instead of throwing it.
 * On success a toast is shown and the screen closes; on failure the exception message appears in
 * an alert dialog. The typed email survives recreation under KEY_EMAIL.
 */
package br.com.cynorel.app.agent;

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

public class AgentRecoverPasswordActivity extends AppCompatActivity {

    private static final String KEY_EMAIL = "email";

    private RecoverTask recoverTask;

    private EditText emailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agent_recover_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.recoverButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (validateForm()) {
                    recoverTask = new RecoverTask();
                    recoverTask.execute();
                }
            }
        });
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        if (savedInstanceState != null) {
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        // A request still running goes with its screen: it is cancelled and its progress dialog closed.
        if (recoverTask != null) {
            recoverTask.cancel(true);
            // The dialog is never null here, because onPreExecute runs synchronously inside
            // execute() on the main thread, right after recoverTask is assigned.
            recoverTask.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EMAIL, emailEdit.getText().toString());
    }

    private boolean validateForm() {
        boolean validate = false;
        final String email = emailEdit.getText().toString();
        // Only empty or whitespace-only text is rejected and no format check is made; the
        // untrimmed text is what gets sent.
        if (email.trim().length() < 1) {
            final String message = getString(R.string.validate_not_empty, getText(R.string.Email));
            ToastHelper.show(this, message, Toast.LENGTH_LONG);
        } else {
            validate = true;
        }
        return validate;
    }

    private class RecoverTask extends AsyncTask<Void, Void, Object> {

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(AgentRecoverPasswordActivity.this);
            dialog.setMessage(getString(R.string.Wait_Sending_Request));
            // Touching outside does not close the dialog, but the back key still cancels it, which
            // fires the listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After cancel(true), AsyncTask delivers to onCancelled instead of
                    // onPostExecute, so the dialog is not dismissed again and no toast or error
                    // appears.
                    if (recoverTask != null) {
                        recoverTask.cancel(true);
                        recoverTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The email is read from the view when the background work starts, so later edits are
            // not sent.
            final String email = emailEdit.getEditableText().toString();
            Exception e = null;
            try {
                final Context context = getApplicationContext();
                MovingRest movingRest = MovingRest.getInstance(context);
                movingRest.agentForgotPassword(email);
            } catch (Exception ex) {
                e = ex;
            }
            // The result is null on success or the caught exception on failure; onPostExecute
            // tells the two apart with instanceof.
            return e;
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.dismiss();
            // Clearing the reference keeps onDestroy from cancelling a finished task or dismissing
            // its dialog a second time.
            recoverTask = null;
            if (!isCancelled()) {
                if (result instanceof Exception) {
                    final AlertSupportDialog dialog = new AlertSupportDialog();
                    dialog.setArguments(((Exception) result).getMessage());
                    dialog.show(getSupportFragmentManager(), "dialog");
                } else {
                    ToastHelper.show(AgentRecoverPasswordActivity.this, R.string.Your_request_has_been_sent, Toast.LENGTH_LONG);
                    // The screen closes only on success; after an error it stays open so the user
                    // can retry.
                    finish();
                }
            }
        }

    }
}
