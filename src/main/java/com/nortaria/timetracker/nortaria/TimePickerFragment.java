/*
 * Opens a time picker preset to the "mDate" argument or to the current time, using the device's
 * 12- or 24-hour setting. It reports the choice to the host activity, which must implement
 * OnTimeSetListener.
 */
package com.nortaria.timetracker.nortaria;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.nortaria.timetracker.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        boolean is24Hours = DateFormat.is24HourFormat(getActivity());
        Bundle args = getArguments();

        if (args.containsKey("mDate")) {
            c.setTimeInMillis(args.getLong("mDate"));
        }

        // HOUR_OF_DAY gives 0 to 23, the range the dialog takes whatever the display format.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), R.style.MyDialogTheme, (TimePickerDialog.OnTimeSetListener) getActivity(), hour, minute, is24Hours);
    }
}
