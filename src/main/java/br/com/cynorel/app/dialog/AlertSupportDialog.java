/*
 * Shows a one-button alert whose text travels through the fragment arguments: setArguments(String)
 * packs the message under ARG_MESSAGE, and onCreateDialog reads it back each time the dialog is
 * built, so the text is still there when the system re-creates the fragment.
 */
package br.com.cynorel.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Alert with a message and an OK button; the message comes from arguments and may be null.
 */
public class AlertSupportDialog extends DialogFragment {

    protected static final String ARG_MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // getArguments() is only non-null after setArguments has run, so the message must be set
        // before the dialog is shown.
        final String message = args.getString(ARG_MESSAGE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    public void setArguments(String message) {
        final Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

}
