/*
 * Collects the contact details for the last step of a realty register form and sends the whole
 * register from a background task. On first creation the fields are filled from the register
 * preferences, or from the contact preferences when those are empty. After recreation they are
 * filled from the saved instance state. The send button hides the keyboard and checks name, phone
 * and email; it then writes the four fields to the register preferences and starts a
 * SendContactTask. That task shows a progress dialog and calls MovingRest.sendRegister off the UI
 * thread. On success it finishes the activity and sends one analytics event per company; on
 * failure it shows an AlertSupportDialog.
 */
package br.com.cynorel.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.cynorel.app.MovingApplication;
import br.com.cynorel.app.RegisterRealtyActivity;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.RegisterRealty;
import br.com.cynorel.content.preferences.ContactPreferences;
import br.com.cynorel.content.preferences.RegisterRealtyPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/*
 * Step 4 - Basic info
 */
public class RegisterRealtyStep4Fragment extends Fragment {

    /**
     * These keys serve both the instance-state bundle and the register preferences editor, so each
     * field is stored under the same name in both stores.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MESSAGE = "message";

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText messageEdit;

    /**
     * Holds the task that is currently sending. A new one is assigned on each valid send click,
     * and it is set back to null when its progress dialog is cancelled.
     */
    private SendContactTask sendContactTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();

        View view = inflater.inflate(R.layout.register_realty_4, container, false);
        view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden on every click, even when validation then fails and shows
                // a toast.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Preferences are written only after validation passes and before the task starts,
                // so the typed values are kept even if sending fails or is cancelled.
                if (validateForm()) {
                    savePreferences();

                    // A new task is built for each send because an AsyncTask instance can be
                    // executed only once.
                    sendContactTask = new SendContactTask();
                    sendContactTask.execute();
                }
            }
        });

        nameEdit = (EditText) view.findViewById(R.id.nameEdit);
        phoneEdit = (EditText) view.findViewById(R.id.phoneEdit);
        emailEdit = (EditText) view.findViewById(R.id.emailEdit);
        messageEdit = (EditText) view.findViewById(R.id.messageEdit);

        if (savedInstanceState == null) {

            RegisterRealtyPreferences prefs = RegisterRealtyPreferences.getInstance(activity);
            // When register preferences exist, all four fields come from them. Otherwise only
            // name, phone and email come from the contact preferences, and the message is left
            // empty.
            if (!prefs.isEmpty()) {
                nameEdit.setText(prefs.getName());
                phoneEdit.setText(prefs.getPhone());
                emailEdit.setText(prefs.getEmail());
                messageEdit.setText(prefs.getMessage());

            } else {
                ContactPreferences contact = ContactPreferences.getInstance(activity);
                nameEdit.setText(contact.getName());
                phoneEdit.setText(contact.getPhone());
                emailEdit.setText(contact.getEmail());
            }
        } else {
            // After recreation the bundle takes precedence over both preference stores, so unsent
            // edits survive a configuration change.
            nameEdit.setText(savedInstanceState.getString(KEY_NAME));
            phoneEdit.setText(savedInstanceState.getString(KEY_PHONE));
            emailEdit.setText(savedInstanceState.getString(KEY_EMAIL));
            messageEdit.setText(savedInstanceState.getString(KEY_MESSAGE));
        }

        return view;
    }

    /**
     * A register still being sent is cancelled with its dialog, so the task does not end on a
     * screen that is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sendContactTask != null) {
            sendContactTask.cancel(true);
            sendContactTask.dialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The text is written under the same keys that are read back when the view is recreated.
        outState.putString(KEY_NAME, nameEdit.getText().toString());
        outState.putString(KEY_PHONE, phoneEdit.getText().toString());
        outState.putString(KEY_EMAIL, emailEdit.getText().toString());
        outState.putString(KEY_MESSAGE, messageEdit.getText().toString());
    }

    private void savePreferences() {

        RegisterRealtyPreferences prefs = RegisterRealtyPreferences.getInstance(getActivity());
        // clear() drops every entry in this preferences store before the four fields are put, so
        // after commit only these keys remain.
        SharedPreferences.Editor editor = prefs.getEditor().clear();

        editor.putString(KEY_NAME, nameEdit.getText().toString());
        editor.putString(KEY_PHONE, phoneEdit.getText().toString());
        editor.putString(KEY_EMAIL, emailEdit.getText().toString());
        editor.putString(KEY_MESSAGE, messageEdit.getText().toString());

        // commit() writes synchronously on the UI thread, so the values are stored before the send
        // task starts.
        editor.commit();
    }

    /**
     * Checks name, then phone, then email, and stops at the first empty one with a single toast
     * naming it; the message is optional. Text is trimmed first, so a name of "  " counts as
     * empty, shows the Name toast and returns false without checking phone.
     */
    private boolean validateForm() {

        boolean result = false;
        Activity activity = getActivity();
        String text = nameEdit.getText().toString();

        if (text.trim().length() < 1) {
            String message = getString(R.string.validate_not_empty, getText(R.string.Name));
            ToastHelper.show(activity, message, Toast.LENGTH_LONG);

        } else if (phoneEdit.getText().toString().trim().length() < 1) {
            String message = getString(R.string.validate_not_empty, getText(R.string.Phone));
            ToastHelper.show(activity, message, Toast.LENGTH_LONG);

        } else if (emailEdit.getText().toString().trim().length() < 1) {
            String message = getString(R.string.validate_not_empty, getText(R.string.Email));
            ToastHelper.show(activity, message, Toast.LENGTH_LONG);

        } else {
            result = true;
        }

        return result;
    }

    /**
     * AsyncTask for sending register starts here
     */
    private class SendContactTask extends AsyncTask<Void, Void, Object> {

        /**
         * Created in onPreExecute. It is not private, so onDestroy can dismiss it through the
         * task.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.Wait_Sending_Register));
            // A touch outside does not close the dialog, but the back key still cancels it and
            // runs the listener below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the task and clears the field, so onDestroy
                    // later has nothing to stop.
                    if (sendContactTask != null) {
                        sendContactTask.cancel(true);
                        sendContactTask = null;
                    }
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(Void... params) {

            // The register object comes from the hosting activity, which must be a
            // RegisterRealtyActivity. The field texts are read again here rather than taken from
            // what savePreferences wrote.
            RegisterRealtyActivity activity = (RegisterRealtyActivity) getActivity();
            RegisterRealty register = activity.register;
            String name = nameEdit.getEditableText().toString();
            String phone = phoneEdit.getEditableText().toString();
            String email = emailEdit.getEditableText().toString();
            String message = messageEdit.getEditableText().toString();

            // Null means success. Any exception from sendRegister is returned instead of thrown,
            // so onPostExecute can report it on the UI thread.
            Object result = null;

            try {
                MovingRest mr = MovingRest.getInstance(activity);
                mr.sendRegister(register, name, phone, email, message);

            } catch (Exception e) {
                result = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            // The progress dialog is dismissed before any branch, so it closes whether the task
            // failed, succeeded or was cancelled.
            dialog.dismiss();
            if (isCancelled()) {
                // The task has been cancelled, so no more callbacks needed

            } else if (result instanceof Exception) {

                // This local dialog shadows the progress dialog field within the error branch
                // only.
                AlertSupportDialog dialog = new AlertSupportDialog();
                dialog.setArguments(((Exception) result).getMessage());
                dialog.show(getChildFragmentManager(), "dialog");

            } else {
                // The activity is finished right after the success toast; the analytics events
                // below still read from it.
                RegisterRealtyActivity activity = (RegisterRealtyActivity) getActivity();
                ToastHelper.show(activity, R.string.Your_request_has_been_sent, Toast.LENGTH_LONG);
                activity.finish();

                String labelEmail = emailEdit.getEditableText().toString();
                RegisterRealty register = activity.register;
                Tracker t = ((MovingApplication) getActivity().getApplication()).getTracker();
                // Sends one event per company name, each with category "Register", the company as
                // action and the email as label. For example, two companies give two hits that
                // share the same label.
                for (String company : register.companyNames) {
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Register")
                            .setAction(company)
                            .setLabel(labelEmail)
                            .build());
                }
            }
        }

    }
}
