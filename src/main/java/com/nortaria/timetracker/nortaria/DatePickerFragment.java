/*
 * Opens a date picker preset to the millisecond time in the "mDate" argument, or to today, and
 * reports the chosen date to the host activity.
 */
package com.nortaria.timetracker.nortaria;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.nortaria.timetracker.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        // Arguments must be set before showing, or containsKey below is called on null.
        Bundle args = getArguments();

        if (args.containsKey("mDate")) {
            c.setTimeInMillis(args.getLong("mDate"));
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The host activity must implement OnDateSetListener; Calendar's months start at 0, as the
        // dialog expects.
        return new DatePickerDialog(getActivity(), R.style.MyDialogTheme, (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
    }
}
