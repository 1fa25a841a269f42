/*
 * Login screen for the account authenticator. It collects an email and password, checks that
 * neither is blank, and runs an AuthenticatorTask that calls the REST service off the UI thread.
 * If an account of the configured type already exists, the email is locked to that account's name
 * and a successful login only refreshes its password and token. Otherwise a new account is added,
 * made syncable with a daily periodic sync, and synced once right away. The authTask field is
 * shared by the login button, the progress dialog's cancel listener, onDestroy and the task
 * itself.
 */
package br.com.cynorel.app.user;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

public class UserAuthActivity extends AccountAuthenticatorActivity {

    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    private String accountUserType;
    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * The running login request, or null. The login button sets it; onPostExecute or the dialog's
     * cancel listener clears it.
     */
    private AuthenticatorTask authTask;
    /**
     * True when no account of this type existed at onCreate. onPostExecute uses it to choose
     * between adding a new account and updating the existing one.
     */
    private boolean requestNewAccount;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);

        // Set account user type
        accountUserType = getString(R.string.account_user_type);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.User_Account);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Login button listener
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (validateForm()) {
                    authTask = new AuthenticatorTask();
                    authTask.execute();
                }
            }

        });

        // Forgot hyper text listener
        findViewById(R.id.forgotText).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UserRecoverPasswordActivity.class);
                intent.setPackage(getPackageName());
                startActivity(intent);
            }

        });

        // Get text views
        emailEdit = (EditText) findViewById(R.id.emailEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);

        // Setup texts
        if (savedInstanceState != null) {
            // Restores text typed before a configuration change. This runs before the account
            // lookup below, so an existing account's name then overwrites the restored email.
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
            passwordEdit.setText(savedInstanceState.getString(KEY_PASSWORD));
        }

        // Check if the user already has an account
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(accountUserType);
        if (accounts != null && accounts.length > 0) {
            // Only the first account of the type is used, as in SyncUserUtils. Disabling the field
            // means a login can only refresh that account.
            emailEdit.setText(accounts[0].name);
            emailEdit.setEnabled(false);
            requestNewAccount = false;
            passwordEdit.requestFocus();
        } else {
            requestNewAccount = true;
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
        if (authTask != null) {
            authTask.cancel(true);
            // dialog is non-null here because execute() runs onPreExecute on the UI thread before
            // it returns.
            authTask.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EMAIL, emailEdit.getText().toString());
        // The password is saved too, so it survives rotation along with the email.
        outState.putString(KEY_PASSWORD, passwordEdit.getText().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sends a screen-view hit each time the screen becomes visible, not only when it is first
        // created.
        Tracker tracker = ((MovingApplication) getApplication()).getTracker();
        tracker.setScreenName("User authentication");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Checks the email first, then the password, and stops at the first field that is blank after
     * trimming, with a toast naming that field. For example, an email of spaces shows the
     * empty-field message for Email and the password is never checked. Only emptiness is tested;
     * the untrimmed text is what gets sent.
     */
    private boolean validateForm() {
        boolean result = false;

        // Validate email
        String text = emailEdit.getText().toString();
        if (text.trim().length() < 1) {
            text = getString(R.string.validate_not_empty, getText(R.string.Email));
            ToastHelper.show(this, text, Toast.LENGTH_LONG);
        } else {
            // Validate password
            text = passwordEdit.getText().toString();
            if (text.trim().length() < 1) {
                text = getString(R.string.validate_not_empty, getText(R.string.Password));
                ToastHelper.show(this, text, Toast.LENGTH_LONG);
            } else {
                result = true;
            }

        }

        return result;
    }

    private class AuthenticatorTask extends AsyncTask<Void, Void, Object> {
        String email;
        String password;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // Setup users credencials
            email = emailEdit.getEditableText().toString();
            // Both values are copied on the UI thread so that doInBackground does not touch the
            // views.
            password = passwordEdit.getEditableText().toString();

            // Create progress dialog
            dialog = new ProgressDialog(UserAuthActivity.this);
            dialog.setMessage(getString(R.string.Wait_Authenticating_Account));
            // Only touches outside the dialog are ignored; Back can still cancel it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task and clears the field, so onDestroy
                    // finds nothing left to cancel.
                    if (authTask != null) {
                        authTask.cancel(true);
                        authTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Holds either the token from the service or the exception it threw. onPostExecute,
            // back on the UI thread, branches on its type.
            Object result;
            try {
                MovingRest service = MovingRest.getInstance(getApplicationContext());
                result = service.userAuthenticate(email, password);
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
            authTask = null;

            // Check if the request was cancelled
            if (isCancelled()) {
                // Nothing to do
            } else if (result instanceof Exception) {
                // Show error message in dialog
                String message = ((Exception) result).getMessage();
                AlertDialog.Builder alert = new AlertDialog.Builder(UserAuthActivity.this);
                alert.setTitle(android.R.string.dialog_alert_title).setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                alert.create().show();
            } else {
                Context context = getApplicationContext();

                // Result is a user authentication token
                String authtoken = (String) result;

                // Create account of authenticate user
                Account account = new Account(email, accountUserType);

                // Get account manager
                AccountManager accountManager = AccountManager.get(context);
                if (requestNewAccount) {
                    // Add account explicitly with no user data
                    String authority = getString(R.string.authority);
                    // The token is stored right after the account is added. This matters because
                    // SyncUserUtils.requestSync removes any account that has no cached token.
                    accountManager.addAccountExplicitly(account, password, null);
                    // Add authentication token
                    accountManager.setAuthToken(account, getString(R.string.authtoken_user_type), authtoken);
                    // Setup authority to sync
                    ContentResolver.setIsSyncable(account, authority, 1);
                    ContentResolver.setSyncAutomatically(account, authority, true);
                    // Add periodic sync request of one day (86400 seconds)
                    ContentResolver.addPeriodicSync(account, authority, new Bundle(), 86400);
                    // Set manual sync request
                    Bundle settingsBundle = new Bundle();
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    // The manual request starts the first sync at once instead of waiting a day
                    // for the periodic one.
                    ContentResolver.requestSync(account, authority, settingsBundle);
                } else {
                    // Update account password and the token the new login gives
                    accountManager.setPassword(account, password);
                    accountManager.setAuthToken(account, getString(R.string.authtoken_user_type), authtoken);
                }

                ToastHelper.show(UserAuthActivity.this, R.string.User_authenticated, Toast.LENGTH_LONG);

                // Send result to authenticator
                Intent intent = new Intent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountUserType);
                intent.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);
                // AccountAuthenticatorActivity passes this bundle to the pending account-manager
                // request when the activity finishes. setResult gives the same extras to a caller
                // that started the activity for a result.
                setAccountAuthenticatorResult(intent.getExtras());
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }

}
