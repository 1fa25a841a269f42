/*
 * Abstract single-choice dialog whose title, item array and preselected row all come from
 * arguments stored through setArguments(int, int, int), which must be called before the dialog is
 * shown. Each tap passes the 0-based row index to onSelected. The dialog is not dismissed here, so
 * the subclass decides whether to close it.
 */
package br.com.cynorel.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class SingleChoiceDialog extends DialogFragment {

    protected static final String ARG_TITLE_ID = "titleId";
    protected static final String ARG_ITEMS_ID = "itemsId";
    protected static final String ARG_ITEM_CHECKED = "item";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int titleId = args.getInt(ARG_TITLE_ID);
        final int itemsId = args.getInt(ARG_ITEMS_ID);
        // A missing value reads as 0, which checks the first row; -1 would check none.
        final int itemChecked = args.getInt(ARG_ITEM_CHECKED);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId).setSingleChoiceItems(itemsId, itemChecked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SingleChoiceDialog.this.onSelected(dialog, which);
            }
        });
        return builder.create();
    }

    @SuppressWarnings("unused")
    public void setArguments(int titleId, int itemsId, int itemChecked) {
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_ITEMS_ID, itemsId);
        args.putInt(ARG_ITEM_CHECKED, itemChecked);
        setArguments(args);
    }

    /**
     * Called on every tap, including a tap on the already-checked row.
     */
    public abstract void onSelected(DialogInterface dialog, int which);

}
