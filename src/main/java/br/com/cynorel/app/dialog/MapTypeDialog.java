/*
 * Abstract dialog listing the map types from R.array.map_types with the stored preference
 * pre-checked. A tap saves the choice at once, then notifies the subclass and closes the dialog.
 */
package br.com.cynorel.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

public abstract class MapTypeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MovingPreferences prefs = MovingPreferences.getInstance(getActivity());
        // Stored map types are 1-based while list rows are 0-based. For example, a stored 2 checks
        // row 1, and a stored 0 gives -1, which checks no row.
        final int itemChecked = prefs.getMapType() - 1;
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Map_type)
                .setSingleChoiceItems(R.array.map_types, itemChecked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int map_type = which + 1;
                final MovingPreferences prefs = MovingPreferences.getInstance(getActivity());
                SharedPreferences.Editor editor = prefs.getEditor();
                editor.putInt("mapType", map_type);
                // commit writes synchronously, so the new value is already stored when onSelected
                // runs.
                editor.commit();
                // The subclass receives the 1-based map type, not the row index.
                MapTypeDialog.this.onSelected(dialog, map_type);
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    protected abstract void onSelected(DialogInterface dialog, int which);
}
