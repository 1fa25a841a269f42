/*
 * Base for confirmation dialogs whose title and message are string resource ids kept in the
 * fragment arguments. A caller creates a subclass, calls setArguments(titleId, messageId) before
 * showing it, and onCreateDialog reads both ids back; a Yes tap goes to the subclass's onYes,
 * while No only dismisses.
 */
package br.com.cynorel.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import br.com.cynorel.lib.R;

/**
 * Confirmation dialog with title, message and Yes/No buttons; Yes is handed to the subclass, No
 * just closes the dialog.
 */
public abstract class YesNoDialog extends DialogFragment {

    protected static final String ARG_TITLE_ID = "titleId";
    protected static final String ARG_MESSAGE_ID = "messageId";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Ids rather than strings are stored, so the texts are looked up again in the current
        // locale whenever the dialog is rebuilt.
        final int titleId = args.getInt(ARG_TITLE_ID);
        final int messageId = args.getInt(ARG_MESSAGE_ID);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId).setMessage(messageId)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The qualified call reaches the fragment's onYes, passing on the same dialog and
                // button index.
                YesNoDialog.this.onYes(dialog, which);
            }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    public void setArguments(int titleId, int messageId) {
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        setArguments(args);
    }

    public abstract void onYes(DialogInterface dialog, int whichButton);

}
