/*
 * Change-password screen for the signed-in user. onCreate reads the first account of the
 * configured type and its cached auth token, and closes at once with a toast when no account
 * exists. The form needs a non-blank current password, a new password, and a confirmation equal to
 * the new one. A ChangeTask then sends the token, current password and new password to the REST
 * service in the background. On success only the account's stored password is updated; the token
 * is left unchanged. The changeTask field is shared by the button, the dialog's cancel listener,
 * onDestroy and the task itself.
 */
package br.com.cynorel.app.user;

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

public class UserChangePasswordActivity extends AppCompatActivity {

    private static final String KEY_CURRENT = "current";
    private static final String KEY_NEW = "new";
    private static final String KEY_CONFIRM = "confirm";

    private EditText currentEdit;
    private EditText newEdit;
    private EditText confirmEdit;
    /**
     * The running request, or null. The change button sets it; onPostExecute or a cancelled
     * progress dialog clears it.
     */
    private ChangeTask changeTask;
    private Account account;
    /**
     * Read with peekAuthToken, so it is only the cached value and may be null if none is stored.
     * It is passed to the service as it is.
     */
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_change_password);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Change button listener
        findViewById(R.id.changeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide keyboard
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
                Intent intent = new Intent(getApplicationContext(), UserRecoverPasswordActivity.class);
                intent.setPackage(getPackageName());
                startActivity(intent);
            }

        });

        // Get views
        currentEdit = (EditText) findViewById(R.id.currentEdit);
        newEdit = (EditText) findViewById(R.id.newEdit);
        confirmEdit = (EditText) findViewById(R.id.confirmEdit);

        // Setup texts
        if (savedInstanceState != null) {
            // Restores typed values after a configuration change, including all three password
            // fields.
            currentEdit.setText(savedInstanceState.getString(KEY_CURRENT));
            newEdit.setText(savedInstanceState.getString(KEY_NEW));
            confirmEdit.setText(savedInstanceState.getString(KEY_CONFIRM));
        }

        // Get user account
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_user_type));
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
            authToken = accountManager.peekAuthToken(account, getString(R.string.authtoken_user_type));
            TextView textView = (TextView) findViewById(R.id.emailText);
            textView.setText(account.name);
        } else {
            // Without an account there is no token to authorize the change, so the screen closes.
            ToastHelper.show(this, R.string.error_user_not_authenticated, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // A request still running goes with its screen: it is cancelled and its progress dialog closed.
        if (changeTask != null) {
            changeTask.cancel(true);
            // dialog is set in onPreExecute, which execute() runs before it returns, so the dialog
            // exists whenever changeTask is non-null.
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

    /**
     * Checks the current, new and confirmation fields in that order and stops at the first blank
     * one. Only when all three are non-blank are the new password and confirmation compared,
     * exactly and untrimmed. For example, a new password of "abc" and a confirmation of "abc "
     * both pass the blank test but fail equals, which shows the mismatch toast.
     */
    private boolean validateForm() {
        boolean result = false;

        // Validate current password
        String text = currentEdit.getText().toString();
        if (text.trim().length() < 1) {
            text = getString(R.string.validate_not_empty, getText(R.string.Current_password));
            ToastHelper.show(this, text, Toast.LENGTH_LONG);
        } else {
            // Validate new password
            text = newEdit.getText().toString();
            if (text.trim().length() < 1) {
                text = getString(R.string.validate_not_empty, getText(R.string.New_password));
                ToastHelper.show(this, text, Toast.LENGTH_LONG);
            } else {
                // Validate confirmation
                String confirmTxt = confirmEdit.getText().toString();
                if (confirmTxt.trim().length() < 1) {
                    confirmTxt = getString(R.string.validate_not_empty, getText(R.string.Password_confirmation));
                    ToastHelper.show(this, confirmTxt, Toast.LENGTH_LONG);
                } else {
                    // Compare passwords
                    if (confirmTxt.equals(text)) {
                        result = true;
                    } else {
                        ToastHelper.show(this, R.string.error_password_not_match, Toast.LENGTH_LONG);
                    }
                }
            }

        }

        return result;
    }

    private class ChangeTask extends AsyncTask<Void, Void, Object> {
        String newPassword;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Setup new password
            newPassword = newEdit.getEditableText().toString();

            // Create progress dialog
            dialog = new ProgressDialog(UserChangePasswordActivity.this);
            dialog.setMessage(getString(R.string.Wait_Changing_Password));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            // Cancelling the dialog, for example with Back, cancels the task and clears the field,
            // so onDestroy finds nothing left to cancel.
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
        protected Object doInBackground(Void... params) {
            // Stays null on success, since nothing userChangePassword returns is used here. An
            // exception replaces it so that onPostExecute can tell the two outcomes apart.
            Object result = null;

            String currentPassword = currentEdit.getEditableText().toString();
            try {
                MovingRest service = MovingRest.getInstance(getApplicationContext());
                service.userChangePassword(authToken, currentPassword, newPassword);
            } catch (Exception e) {
                result = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.dismiss();
            // The dialog is closed and the field cleared before branching, so a later onDestroy
            // never touches a finished task.
            changeTask = null;

            // Check if the request was cancelled
            if (isCancelled()) {
                // Nothing to do
            } else if (result instanceof Exception) {
                // Show error message in dialog
                AlertSupportDialog dialog = new AlertSupportDialog();
                // The error text goes to an AlertSupportDialog fragment shown through the support
                // fragment manager. This local dialog hides the task's progress dialog field.
                dialog.setArguments(((Exception) result).getMessage());
                dialog.show(getSupportFragmentManager(), "dialog");
            } else {
                // Set new password in account manager
                AccountManager accountManager = AccountManager.get(getApplicationContext());
                // Keeps the password stored with the account in step with the server. The cached
                // token is not changed, so later requests go on using it.
                accountManager.setPassword(account, newPassword);

                ToastHelper.show(UserChangePasswordActivity.this, R.string.Your_password_has_been_changed,
                        Toast.LENGTH_LONG);

                // Closes the screen without setting a result.
                finish();
            }
        }

    }

}
