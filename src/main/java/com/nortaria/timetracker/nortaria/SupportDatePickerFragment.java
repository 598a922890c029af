/*
 * Date picker for the support fragment library. Its listener and context are handed in through
 * setters instead of being taken from the host activity, and the dialog starts at the "mDate"
 * argument in milliseconds, or at today.
 */
package com.nortaria.timetracker.nortaria;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.nortaria.timetracker.R;

import java.util.Calendar;

public class SupportDatePickerFragment extends android.support.v4.app.DialogFragment {
    private DatePickerDialog.OnDateSetListener listener;
    private Context context;

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays null unless both setOnDateSetListener and setContext were called before the dialog
        // is created.
        Dialog dlg = null;

        if (listener != null && context != null) {
            // Retaining the instance keeps the listener and context fields across a configuration
            // change, since they are not saved in the arguments.
            setRetainInstance(true);

            Calendar c = Calendar.getInstance();
            Bundle args = getArguments();

            if (args.containsKey("mDate")) {
                c.setTimeInMillis(args.getLong("mDate"));
            }

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            dlg = new DatePickerDialog(context, R.style.MyDialogTheme, listener, year, month, day);
        }

        return dlg;
    }
}
