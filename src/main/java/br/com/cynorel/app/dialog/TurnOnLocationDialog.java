/*
 * Asks the user to turn on location and, on Yes, opens the system location settings; No only
 * closes the dialog. The dialog tells its host nothing about the choice, so whether location is
 * now on has to be checked again once the user comes back.
 */
package br.com.cynorel.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import br.com.cynorel.lib.R;

/**
 * Suggests turning on the location; Yes opens the location settings of the device.
 */
public class TurnOnLocationDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Turn_on_location).setMessage(R.string.Turn_on_location_message)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intent names only a settings action and no component, so the device resolves
                // which settings screen opens.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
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
