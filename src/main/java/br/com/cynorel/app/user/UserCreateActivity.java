/*
 * Creates a new user account from a form asking for email, name, password and confirmation,
 * prefilled from the device profile on a fresh start. After validation, AuthenticatorTask calls
 * MovingRest.userCreateAccount, whose result on success is used as the auth token. The activity
 * then registers an Android account with the entered email and password, stores the token, turns
 * on automatic sync for the app authority, and finishes with RESULT_OK. Failures show their
 * message in AlertSupportDialog and leave the form open.
 */
package br.com.cynorel.app.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.cynorel.app.MovingApplication;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.UserProfileFacade;
import br.com.cynorel.content.loader.UserProfileLoader;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Serves as the callback for a single UserProfileLoader, which is used only to prefill the form.
 */
public class UserCreateActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<UserProfileFacade.UserProfile> {
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NAME = "name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_CONFIRM = "confirm";
    /**
     * Non-null only while creation runs; cleared in onPostExecute or when its dialog is cancelled,
     * and checked in onDestroy.
     */
    private AuthenticatorTask authTask;

    private EditText emailEdit;
    private EditText nameEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_create);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.createButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v){
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // A task starts only when every field passes validateForm.
                if(validateForm()) {
                    authTask = new AuthenticatorTask();
                    authTask.execute();
                }
            }
        });

        emailEdit = (EditText) findViewById(R.id.emailEdit);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        confirmEdit = (EditText) findViewById(R.id.confirmEdit);

        // Saved text takes priority over the profile, so the loader runs only on a fresh start
        // and, per the check below, only from Ice Cream Sandwich on.
        if(savedInstanceState != null){
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
            nameEdit.setText(savedInstanceState.getString(KEY_NAME));
            passwordEdit.setText(savedInstanceState.getString(KEY_PASSWORD));
            confirmEdit.setText(savedInstanceState.getString(KEY_CONFIRM));
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // Prefill from the user profile
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override public Loader<UserProfileFacade.UserProfile> onCreateLoader(int id, Bundle args) {
        return new UserProfileLoader(this);
    }

    @Override public void onLoadFinished(Loader<UserProfileFacade.UserProfile> loader, UserProfileFacade.UserProfile data) {
        // With no profile data the fields stay as they are; otherwise the profile's display name
        // and email replace them.
        if(data != null){
            nameEdit.setText(data.displayName);
            emailEdit.setText(data.email);
        }
    }

    @Override public void onLoaderReset(Loader<UserProfileFacade.UserProfile> loader) {
        // No reset needed
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()){
            // The toolbar's up button closes this screen without setting a result.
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

    @Override protected void onDestroy() {
        // A request still running goes with its screen: it is cancelled and its progress dialog closed.
        if (authTask != null) {
            authTask.cancel(true);
            authTask.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_EMAIL, emailEdit.getText().toString());
        outState.putString(KEY_NAME, nameEdit.getText().toString());
        outState.putString(KEY_PASSWORD, passwordEdit.getText().toString());
        outState.putString(KEY_CONFIRM, confirmEdit.getText().toString());
    }

    @Override protected void onStart() {
        super.onStart();
        // Sends one screen-view hit to the application's tracker each time the screen starts.
        Tracker tracker = ((MovingApplication) getApplication()).getTracker();
        tracker.setScreenName("User creation");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Checks email, name, password and confirmation in that order, then the match; the first
     * failure shows a single toast and returns false.
     */
    private boolean validateForm() {
        boolean validated = false;

        String email = emailEdit.getText().toString();
        if (email.trim().length() < 1) {
            String message = getString(R.string.validate_not_empty, getText(R.string.Email));
            ToastHelper.show(this, message, Toast.LENGTH_LONG);

        } else {

            String name = nameEdit.getText().toString();
            if (name.trim().length() < 1) {
                String message = getString(R.string.validate_not_empty, getText(R.string.Name));
                ToastHelper.show(this, message, Toast.LENGTH_LONG);

            } else {

                String password = passwordEdit.getText().toString();
                if (password.trim().length() < 1){
                    String message = getString(R.string.validate_not_empty, getText(R.string.Password));
                    ToastHelper.show(this, message, Toast.LENGTH_LONG);

                } else {

                    String confirm = confirmEdit.getText().toString();
                    if (confirm.trim().length() < 1) {
                        String message = getString(R.string.validate_not_empty, getText(R.string.Password_confirmation));
                        ToastHelper.show(this, message, Toast.LENGTH_LONG);

                    } else if (!confirm.equals(passwordEdit.getText().toString())) {
                        ToastHelper.show(this, R.string.error_password_not_match, Toast.LENGTH_LONG);

                    } else {
                        validated = true;
                    }
                }
            }
        }

        return validated;
    }

    private class AuthenticatorTask extends AsyncTask<Void, Void, Object>{
        String email;
        String password;

        @Override protected void onPreExecute() {
            // Email and password are captured on the UI thread before the request, so the request
            // and the account added afterwards use the same values.
            email = emailEdit.getEditableText().toString();
            password = passwordEdit.getEditableText().toString();
            dialog = new ProgressDialog(UserCreateActivity.this);
            dialog.setMessage(getString(R.string.Wait_Creating_Account));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            // A back press cancels the dialog, which cancels the task and clears the field so
            // onDestroy skips it.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(authTask != null){
                        authTask.cancel(true);
                        authTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override protected Object doInBackground(Void... args) {
            Object result = null;
            String name = nameEdit.getEditableText().toString();
            try {
                // On success the result is later cast to String as the auth token.
                result = MovingRest.getInstance(getApplicationContext()).userCreateAccount(email, name, password, null, null);
            } catch (Exception exception){
                // Exceptions become the result so onPostExecute can show their message.
                result = exception;
            }
            return result;
        }

        ProgressDialog dialog;
        @Override protected void onPostExecute(Object result) {
            dialog.dismiss();
            authTask = null;
            if(!isCancelled()){
                if(result instanceof Exception){
                    AlertSupportDialog dialog = new AlertSupportDialog();
                    dialog.setArguments(((Exception) result).getMessage());
                    dialog.show(getSupportFragmentManager(), "dialog");
                } else {
                    // Any non-exception result is taken as the token; the account is named by the
                    // entered email and holds the entered password.
                    String authtoken = (String) result;
                    Account account = new Account(email, getString(R.string.account_user_type));
                    AccountManager accountManager = AccountManager.get(getApplicationContext());
                    accountManager.addAccountExplicitly(account, password, null);
                    accountManager.setAuthToken(account, getString(R.string.authtoken_user_type), authtoken);
                    // Turns on automatic sync for the new account on the app's authority.
                    ContentResolver.setSyncAutomatically(account, getString(R.string.authority), true);
                    ToastHelper.show(UserCreateActivity.this, R.string.Your_account_has_been_created, Toast.LENGTH_LONG);
                    // RESULT_OK tells the caller that an account now exists.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }
}
