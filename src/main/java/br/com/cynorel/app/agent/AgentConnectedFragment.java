/*
 * Shows and edits the signed-in agent's profile: email, name, phone and birthday. An AgentLoader
 * fetches the agent while the switcher shows its first child with a progress bar. On success the
 * form child is shown and email, name and phone are copied into contact preferences, but only
 * where those are empty. An unauthorized error opens the auth screen, and the token it returns
 * restarts the loader. The save menu item checks the name, then a background task sends name,
 * phone and birthday with the stored token and, on success, refreshes the contact preferences.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.loader.AgentLoader;
import br.com.cynorel.content.model.Agent;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.content.preferences.ContactPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AgentConnectedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Agent>, DatePickerDialog.OnDateSetListener {

    /**
     * Request code for the auth screen started from onLoadFinished; onActivityResult acts only on
     * this code.
     */
    private static final int REQUEST_AUTH = 100;
    private ViewSwitcher switcher;
    private View progressBar;
    private View tryButton;
    private TextView errorText;

    private TextView emailText;
    private EditText nameEdit;
    private EditText phoneEdit;

    /**
     * Sent with every save; first read from the account manager's cache, then replaced by the
     * token the auth screen returns.
     */
    private String authToken;

    /**
     * Non-null only while a save is running; onDestroy and the progress dialog's cancel listener
     * rely on that to reach the running task.
     */
    private SaveTask saveTask;

    /**
     * Birthday as epoch milliseconds, with 0 meaning none chosen; it is kept across recreation and
     * becomes null on save when 0.
     */
    private long birthday = 0;
    private TextView birthdayText;

    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_BIRTHDAY = "birtday";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AccountManager manager = AccountManager.get(getActivity());
        // Needs at least one account of the agent type, since index 0 is read without a check;
        // peekAuthToken returns the cached token without prompting and may give null.
        Account account = manager.getAccountsByType(getString(R.string.account_agent_type))[0];
        authToken = manager.peekAuthToken(account, getString(R.string.authtoken_agent_type));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_AUTH:
                if (resultCode == Activity.RESULT_OK) {
                    tryButton.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Resets the screen to progress, as the retry button does, before loading
                    // again with the new token.
                    switcher.setDisplayedChild(0);
                    authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                    // restartLoader discards the previous result so a fresh load runs, where
                    // initLoader would hand back the failed result again.
                    getLoaderManager().restartLoader(0, null, this);
                }
                break;
        }
    }

    @Override
    public Loader<Agent> onCreateLoader(int id, Bundle args) {
        return new AgentLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agent_connected, container, false);
        switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        errorText = (TextView) view.findViewById(R.id.errorText);
        progressBar = view.findViewById(R.id.progressBar);
        tryButton = view.findViewById(R.id.tryButton);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Restarting rather than reusing the loader forces a new request after an error.
                getLoaderManager().restartLoader(0, null, AgentConnectedFragment.this);
            }
        });
        emailText = (TextView) view.findViewById(R.id.emailText);
        nameEdit = (EditText) view.findViewById(R.id.nameEdit);
        phoneEdit = (EditText) view.findViewById(R.id.phoneEdit);
        view.findViewById(R.id.changePasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, AgentChangePasswordActivity.class);
                // Setting the package keeps the intent inside this app.
                intent.setPackage(context.getPackageName());
                startActivity(intent);
            }
        });

        birthdayText = (TextView) view.findViewById(R.id.birthdayText);
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBirthdayPicker();
            }
        });

        // Restores what the user typed before the fragment was recreated; a birthday of 0 leaves
        // the birthday text untouched.
        if (savedInstanceState != null) {
            nameEdit.setText(savedInstanceState.getString(KEY_NAME));
            phoneEdit.setText(savedInstanceState.getString(KEY_PHONE));
            birthday = savedInstanceState.getLong(KEY_BIRTHDAY);
            if (birthday != 0)
                showBirthday();
        }

        return view;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Builds local midnight of the picked day; the month is zero-based as in Calendar, so
        // (1990, 0, 15) gives 15 January 1990 00:00 in the default time zone.
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        birthday = calendar.getTimeInMillis();
        showBirthday();
    }

    @Override
    public void onLoadFinished(Loader<Agent> loader, Agent data) {
        // The loader reports failure through getException, so data is read only when no exception
        // is set.
        Exception e = ((AgentLoader) loader).getException();
        if (e != null) {
            progressBar.setVisibility(View.GONE);
            tryButton.setVisibility(View.VISIBLE);
            errorText.setText(e.getMessage());
            errorText.setVisibility(View.VISIBLE);
            // An unauthorized error keeps the retry button and message on screen and also opens
            // the auth screen; its result comes back through onActivityResult.
            if (e instanceof UnauthorizedException) {
                Intent intent = new Intent(getActivity(), AgentAuthActivity.class);
                startActivityForResult(intent, REQUEST_AUTH);
            }
        } else {
            emailText.setText(data.email);
            nameEdit.setText(data.name);
            phoneEdit.setText(data.phone);
            // A null birthday from the server leaves the current value as it is.
            if (data.birthday != null) {
                birthday = data.birthday.getTime();
                showBirthday();
            }
            // Moves from the progress child to the form.
            switcher.showNext();

            // Runs after the fields are filled, because updateContactData reads the values back
            // from the views.
            updateContactData();
        }
    }

    @Override
    public void onLoaderReset(Loader<Agent> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.menu_save) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard first so it does not cover the validation toast or the progress
            // dialog.
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            if (validateForm()) {
                // A fresh task is made for every save, as an AsyncTask can run only once.
                saveTask = new SaveTask();
                saveTask.execute();
            }
            // The save item counts as handled even when the form is not valid.
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onDestroy() {
        // A save still running goes with the screen: it is cancelled and its progress dialog closed.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NAME, nameEdit.getText().toString());
        outState.putString(KEY_PHONE, phoneEdit.getText().toString());
        outState.putLong(KEY_BIRTHDAY, birthday);
    }

    private void openBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        // Opens at the stored birthday when one is set; a value of 0 or below opens at today's
        // date.
        if (birthday > 0) {
            calendar.setTimeInMillis(birthday);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        dialog.show();
    }

    private void showBirthday() {
        // Shows date and year without a time, in the device's locale.
        String formatedDate = DateUtils.formatDateTime(getActivity(), birthday, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE);
        birthdayText.setText(formatedDate);
    }

    // Fills in the stored contact data only where it is still empty
    private void updateContactData() {
        String email = emailText.getText().toString();
        String name = nameEdit.getEditableText().toString();
        String phone = phoneEdit.getEditableText().toString();
        ContactPreferences preferences = ContactPreferences.getInstance(getActivity());
        SharedPreferences.Editor editor = preferences.getEditor();
        if (TextUtils.isEmpty(preferences.getEmail())) {
            editor.putString("email", email);
        }
        if (TextUtils.isEmpty(preferences.getName())) {
            editor.putString("name", name);
        }
        if (TextUtils.isEmpty(preferences.getPhone())) {
            editor.putString("phone", phone);
        }
        // commit writes synchronously, so the values are stored once this returns.
        editor.commit();
    }

    private boolean validateForm() {
        boolean valid = false;
        String name = nameEdit.getText().toString();
        // Trimming makes a name of only spaces, such as "  ", count as empty and block the save.
        if (name.trim().length() < 1) {
            String message = getString(R.string.validate_not_empty, getText(R.string.Name));
            ToastHelper.show(getActivity(), message, Toast.LENGTH_LONG);
        } else {
            valid = true;
        }
        return valid;
    }

    private class SaveTask extends AsyncTask<Void, Void, Object> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute or by onDestroy.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.Wait_Saving_Update));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            // Pressing back closes the dialog; the listener then cancels the task and clears the
            // field so onDestroy does not touch it again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (saveTask != null) {
                        saveTask.cancel(true);
                        saveTask = null;
                    }
                }
            });
            dialog.show();
        }

        // Returns the exception thrown by the update, or null on success
        @Override
        protected Object doInBackground(Void... params) {
            Object result = null;
            String name = nameEdit.getEditableText().toString();
            String phone = phoneEdit.getEditableText().toString();
            // A birthday of 0 is sent as null so the server gets no date.
            Date birthdayValue = null;
            if (birthday != 0) {
                birthdayValue = new Date(birthday);
            }
            try {
                // Any exception is caught and returned as the result, so the UI thread decides how
                // to report it.
                MovingRest.getInstance(getActivity()).agentUpdateAccount(authToken, name, phone, birthdayValue);
            } catch (Exception e) {
                result = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.dismiss();
            // Clears the reference first so a later onDestroy does not try to cancel a finished
            // task.
            saveTask = null;
            // After a cancel, neither an error dialog nor a success toast is shown.
            if (!isCancelled()) {
                if (result instanceof Exception) {
                    AlertSupportDialog dialog = new AlertSupportDialog();
                    // The exception message is what the alert dialog shows.
                    dialog.setArguments(((Exception) result).getMessage());
                    dialog.show(getFragmentManager(), "dialog");
                } else {
                    ToastHelper.show(getActivity(), R.string.Your_account_has_been_updated, Toast.LENGTH_LONG);
                    // Refills any contact preference that is still empty with the values just
                    // saved.
                    updateContactData();
                }
            }
        }

    }

}
