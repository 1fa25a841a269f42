package br.com.cynorel.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import br.com.cynorel.app.user.UserViewActivity;
import br.com.cynorel.lib.R;

/**
 * Offers to connect a user account, so that favorites are kept on the server; Yes opens the user
 * account screen, where one can sign in or create an account.
 */
public class AccountConnectDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Connect_yourself).setMessage(R.string.Account_connect_message)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is read at click time, while the dialog is attached to it.
                Context context = getActivity();
                Intent intent = new Intent(context, UserViewActivity.class);
                // Limits the intent to this app's own package, in addition to naming the class.
                intent.setPackage(context.getPackageName());
                startActivity(intent);
                // The dialog is closed after the user screen is started, so going back returns to
                // the caller's screen.
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

}
