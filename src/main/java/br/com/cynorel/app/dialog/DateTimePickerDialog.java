/*
 * Abstract dialog fragment that lets the user pick a date and a time and hands the choice to
 * subclasses as epoch milliseconds in the local time zone. Callers must store a title resource and
 * an initial timestamp through setArguments(int, long) before the dialog is shown. onCreateDialog
 * reads them, inflates the picker layout and fills both pickers. Set builds a Calendar from the
 * picker values and passes its millis to onSet. No calls onNo, which by default only dismisses the
 * dialog.
 */
package br.com.cynorel.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import br.com.cynorel.lib.R;

import java.util.Calendar;

public abstract class DateTimePickerDialog extends DialogFragment {

    protected static final String ARG_TITLE_ID = "titleId";
    protected static final String ARG_TIMESTAMP = "timestamp";
    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a prior setArguments call getArguments() returns null and the getInt below
        // throws.
        final Bundle args = getArguments();
        final int titleId = args.getInt(ARG_TITLE_ID);
        final long timestamp = args.getLong(ARG_TIMESTAMP);
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_date_time, null);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        // The 12- or 24-hour display comes from a boolean resource, so it can differ by resource
        // configuration.
        timePicker.setIs24HourView(getResources().getBoolean(R.bool.hour24));
        setTimestamp(timestamp);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId).setView(view)
                .setPositiveButton(R.string.Set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final Calendar calendar = Calendar.getInstance();
                        // Seconds and milliseconds are not set here, so they keep the current
                        // time's values from getInstance. DatePicker months are zero-based, like
                        // Calendar's.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        final long timestamp = calendar.getTimeInMillis();
                        onSet(dialog, whichButton, timestamp);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                onNo(dialog, whichButton);
            }
        });
        return builder.create();
    }

    public void setArguments(int titleId, long timestamp) {
        final Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleId);
        args.putLong(ARG_TIMESTAMP, timestamp);
        setArguments(args);
    }

    public abstract void onSet(DialogInterface dialog, int whichButton, long timestamp);

    public void onNo(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    private void setTimestamp(long timestamp) {
        final Calendar calendar = Calendar.getInstance();
        // Zero, which is also what a missing timestamp argument yields, or any negative value,
        // selects the default. For example, at 14:30 on Jan 31 the pickers show Feb 1 at 08:00,
        // since add rolls the month over.
        if (timestamp > 0) {
            calendar.setTimeInMillis(timestamp);
        } else {
            // Default datetime is tomorrow morning
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
        }
        // Calendar.MONTH is zero-based, as updateDate expects, so no adjustment is needed.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }
}
