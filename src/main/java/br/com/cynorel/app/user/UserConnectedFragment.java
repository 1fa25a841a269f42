/*
 * Shows and edits the signed-in user's account: a loader fetches the account, and the ViewSwitcher
 * moves from its loading child to the form once data arrives. A load error shows its message with
 * a retry button. An UnauthorizedException also opens UserAuthActivity, and the token it returns
 * restarts the loader. The save menu item checks the name, then SaveTask sends name, phone,
 * gender, birthday and agent flag through MovingRest with the stored auth token. After a load or a
 * successful save, contact preferences that are still empty are filled from the form. The birthday
 * is kept as one millis field in which 0 means unset.
 */
package br.com.cynorel.app.user;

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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.loader.UserAccountLoader;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.content.model.UserAccount;
import br.com.cynorel.content.preferences.ContactPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as the callback for the single loader with id 0 and as the listener of the birthday date
 * picker.
 */
public class UserConnectedFragment extends Fragment implements LoaderManager.LoaderCallbacks<UserAccount>, DatePickerDialog.OnDateSetListener{
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_BIRTHDAY = "birtday";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_AGENT = "agent";
    /**
     * Request code for UserAuthActivity; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_AUTH = 100;
    /**
     * Token passed to userUpdateAccount on save; set in onCreate and replaced after a successful
     * re-login.
     */
    private String authToken;
    /**
     * Birthday as epoch millis from Calendar; 0 means none chosen, so nothing is displayed for it
     * and the save sends a null date.
     */
    private long birthday = 0;
    private CheckBox agentCheckbox;
    private ViewSwitcher switcher;
    private TextView errorText;
    private TextView emailText;
    private EditText nameEdit;
    private View tryButton;
    /**
     * Non-null only while a save is running; cleared in onPostExecute or when its dialog is
     * cancelled, and checked in onDestroy.
     */
    private SaveTask saveTask;
    private View progressBar;
    private EditText phoneEdit;
    private TextView birthdayText;
    private Spinner genderSpinner;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AccountManager accountManager = AccountManager.get(getActivity());
        // Expects at least one account of the user type and uses the first one returned.
        Account account = accountManager.getAccountsByType(getString(R.string.account_user_type))[0];
        // Only a cached token is read here, so it may be null; a new login replaces it.
        authToken = accountManager.peekAuthToken(account, getString(R.string.authtoken_user_type));
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 is the only loader; retry and re-login restart this same id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_AUTH:
                if(resultCode == Activity.RESULT_OK){
                    tryButton.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // Makes sure the loading child is the one showing while the reload runs.
                    switcher.setDisplayedChild(0);
                    // data is read only on RESULT_OK; the new token comes back under
                    // AccountManager.KEY_AUTHTOKEN.
                    authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                    getLoaderManager().restartLoader(0, null, this);
                }
                break;
        }
    }

    @Override public Loader<UserAccount> onCreateLoader(int id, Bundle args) {
        // Every load or restart gets a new UserAccountLoader; onLoadFinished asks it for any
        // failure rather than receiving one as data.
        return new UserAccountLoader(getActivity());
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_connected, container, false);
        switcher = (ViewSwitcher) view.findViewById(R.id.switcher);
        errorText = (TextView) view.findViewById(R.id.errorText);
        progressBar = view.findViewById(R.id.progressBar);
        tryButton = view.findViewById(R.id.tryButton);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the retry button while the restarted load runs; a new failure shows it
                // again.
                v.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                getLoaderManager().restartLoader(0, null, UserConnectedFragment.this);
            }
        });

        emailText = (TextView) view.findViewById(R.id.emailText);
        nameEdit = (EditText) view.findViewById(R.id.nameEdit);
        phoneEdit = (EditText) view.findViewById(R.id.phoneEdit);
        agentCheckbox = (CheckBox) view.findViewById(R.id.agentCheckbox);

        View button = view.findViewById(R.id.changePasswordButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent it = new Intent(context, UserChangePasswordActivity.class);
                // Pins the intent to this app's own package.
                it.setPackage(context.getPackageName());
                startActivity(it);
            }
        });

        birthdayText = (TextView) view.findViewById(R.id.birthdayText);
        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBirthdayPicker();
            }
        });

        // Gender choices come from the gender_options array; spinner positions are the values
        // exchanged with the server, and position 0 means no gender.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.gender_options, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        genderSpinner = (Spinner)view.findViewById(R.id.genderSpinner);
        genderSpinner.setAdapter(adapter);

        // Restores unsaved edits after recreation; the birthday is displayed only when a nonzero
        // value was kept.
        if(savedInstanceState != null){
            nameEdit.setText(savedInstanceState.getString(KEY_NAME));
            phoneEdit.setText(savedInstanceState.getString(KEY_PHONE));
            genderSpinner.setSelection(savedInstanceState.getInt(KEY_GENDER));
            agentCheckbox.setChecked(savedInstanceState.getBoolean(KEY_AGENT));
            birthday = savedInstanceState.getLong(KEY_BIRTHDAY);
            if(birthday != 0){
                showBirthday();
            }
        }
        return view;
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Months are zero-based, so year 1990, monthOfYear 0, dayOfMonth 15 gives 15 January 1990
        // at local midnight, stored as its millis.
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        birthday = calendar.getTimeInMillis();
        showBirthday();
    }

    @Override public void onLoadFinished(Loader<UserAccount> loader, UserAccount data) {
        // The loader reports failures through getException, and data is ignored when one is set.
        Exception exception = ((UserAccountLoader) loader).getException();
        if(exception != null){
            // Show error message
            progressBar.setVisibility(View.GONE);
            tryButton.setVisibility(View.VISIBLE);
            errorText.setText(exception.getMessage());
            errorText.setVisibility(View.VISIBLE);

            // An authorization failure also starts the login screen; on RESULT_OK,
            // onActivityResult reloads with the new token.
            if(exception instanceof UnauthorizedException){
                Intent intent = new Intent(getActivity(), UserAuthActivity.class);
                startActivityForResult(intent, REQUEST_AUTH);
            }
        } else {
            emailText.setText(data.email);
            nameEdit.setText(data.name);
            phoneEdit.setText(data.phone);
            agentCheckbox.setChecked(data.agent);
            // A null birthday or gender from the server leaves the current field value in place.
            if(data.birthday != null){
                birthday = data.birthday.getTime();
                showBirthday();
            }

            if(data.gender != null){
                genderSpinner.setSelection(data.gender);
            }

            // Moves from the loading child to the form, then copies the loaded email, name and
            // phone into any empty contact preferences.
            switcher.showNext();
            updateContactData();
        }
    }

    @Override public void onLoaderReset(Loader<UserAccount> loader) {
        // No reset needed
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.menu_save){
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard whether or not validation passes.
            inputManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

            if(validateForm()) {
                saveTask = new SaveTask();
                saveTask.execute();
            }
            // The item counts as handled even when validation fails and nothing is saved.
            consumed = true;
        }
        return consumed;
    }

    @Override public void onDestroy() {
        // A save still running goes with the screen: it is cancelled and its progress dialog closed.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_NAME, nameEdit.getText().toString());
        outState.putString(KEY_PHONE, phoneEdit.getText().toString());
        outState.putLong(KEY_BIRTHDAY, birthday);
        // Gender is kept as a spinner position, matching how setSelection restores it.
        outState.putInt(KEY_GENDER, genderSpinner.getSelectedItemPosition());
        outState.putBoolean(KEY_AGENT, agentCheckbox.isChecked());
    }

    private void openBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        // With no birthday stored (0), the picker opens on today's date.
        if(birthday > 0){
            calendar.setTimeInMillis(birthday);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog date = new DatePickerDialog(getActivity(), this, year, month, day);
        date.show();
    }

    private void showBirthday() {
        // Shows only the date and year of the stored millis.
        String formato = DateUtils.formatDateTime(getActivity(), birthday, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        birthdayText.setText(formato);
    }

    /**
     * Writes a contact field only when its stored value is empty, so values already stored are not
     * overwritten; commit writes the changes synchronously.
     */
    private void updateContactData() {
        String email = emailText.getText().toString();
        String name = nameEdit.getEditableText().toString();
        String phone = phoneEdit.getEditableText().toString();
        ContactPreferences contacts = ContactPreferences.getInstance(getActivity());
        SharedPreferences.Editor editor = contacts.getEditor();
        if(TextUtils.isEmpty(contacts.getEmail())) {
            editor.putString("email", email);
        }
        if(TextUtils.isEmpty(contacts.getName())) {
            editor.putString("name", name);
        }
        if(TextUtils.isEmpty(contacts.getPhone())) {
            editor.putString("phone", phone);
        }
        editor.commit();
    }

    private class SaveTask extends AsyncTask<Void, Void, Object>{
        /**
         * Created in onPreExecute; dismissed in onPostExecute or by onDestroy.
         */
        ProgressDialog dialog;

        @Override protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.Wait_Saving_Update));
            // Only touches outside are blocked; a back press still cancels the dialog, and the
            // listener below then cancels the task.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(saveTask != null){
                        saveTask.cancel(true);
                        // Clearing the field keeps onDestroy from acting on a task that is already
                        // cancelled.
                        saveTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override protected Object doInBackground(Void... args) {
            Object result = null;
            String name = nameEdit.getEditableText().toString();
            String phone = phoneEdit.getEditableText().toString();
            Integer gender = genderSpinner.getSelectedItemPosition();
            // Spinner position 0 is sent as null and any other position as is, so position 2 sends
            // 2.
            if(gender == 0){
                gender = null;
            }
            // 0 means no birthday and is sent as null; any other value becomes a java.sql.Date
            // with the same millis.
            Date birthd = birthday == 0 ? null : new Date(birthday);
            boolean agent = agentCheckbox.isChecked();
            try {
                MovingRest.getInstance(getActivity()).userUpdateAccount(authToken, name, phone, gender, birthd, agent);
            } catch (Exception exception){
                // Failures are returned as the result instead of thrown, so onPostExecute can show
                // the message; success returns null.
                result = exception;
            }
            return result;
        }

        @Override protected void onPostExecute(Object result) {
            dialog.dismiss();
            saveTask = null;
            if(!isCancelled()){
                // An exception result opens AlertSupportDialog with its message; a null result
                // toasts success and fills empty contact preferences.
                if(result instanceof Exception){
                    AlertSupportDialog dialog = new AlertSupportDialog();
                    dialog.setArguments(((Exception) result).getMessage());
                    dialog.show(getFragmentManager(), "dialog");
                } else {
                    ToastHelper.show(getActivity(), R.string.Your_account_has_been_updated, Toast.LENGTH_LONG);
                    updateContactData();
                }
            }
        }
    }

    private boolean validateForm() {
        boolean validated = false;

        String name = nameEdit.getText().toString();
        // Only the name is required; text that is only whitespace counts as empty and shows the
        // not-empty toast.
        if (name.trim().length() < 1) {
            String message = getString(R.string.validate_not_empty, getText(R.string.Name));
            ToastHelper.show(getActivity(), message, Toast.LENGTH_LONG);
        } else {
            validated = true;
        }
        return validated;
    }
}
