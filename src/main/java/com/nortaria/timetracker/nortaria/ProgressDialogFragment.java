/*
 * Builds a dialog from the progress layout, showing the fragment's tag as its message text.
 */
package com.nortaria.timetracker.nortaria;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timetracker.R;

public class ProgressDialogFragment extends DialogFragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent; the AlertDialog supplies the container.
        View view = inflater.inflate(R.layout.nortaria_progress_dialog, null);
        builder.setView(view);

        TextView txt = (TextView) view.findViewById(R.id.action);
        // The tag passed to show() is the text displayed, so a null tag leaves the field empty.
        txt.setText(getTag());

        return builder.create();
    }
}
