package com.nortaria.timetracker.nortaria;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.d;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timetracker.R;

public class ProgressDialogFragment extends DialogFragment {
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        d.a_2 builder = new d.a_2(
                getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With a null root, the layout's own root layout parameters are ignored.
        View view = inflater.inflate(R.layout.nortaria_progress_dialog, null);
        builder.b(view);

        TextView txt = (TextView) view.findViewById(R.id.action);
        // The tag given when the fragment is shown becomes the displayed text.
        txt.setText(getTag());

        return builder.b();
    }
}
