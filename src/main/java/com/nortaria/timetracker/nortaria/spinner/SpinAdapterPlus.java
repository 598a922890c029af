/*
 * Backs a spinner with string labels, inflating the given layout for every row and writing into
 * its TextView with id spinTextView. The drop-down list shows the plain strings. The closed
 * spinner instead shows, for position 9, the start and end stored by setRange, formatted on two
 * lines in the device's date format. setRange must be called before that item is shown, or both
 * values are 0 and format as the epoch date.
 */
package com.nortaria.timetracker.nortaria.spinner;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;

import java.util.ArrayList;

public class SpinAdapterPlus extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> values;
    private int textId;
    /**
     * Milliseconds since the epoch; a boxed Long passed to DateFormat.format is read as a time in
     * milliseconds.
     */
    private long startDate, endDate;

    public SpinAdapterPlus(Context context, int textViewResourceId, ArrayList<String> values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
        this.textId = textViewResourceId;
    }

    public int getCount(){
        return values.size();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. Every layout passed as textId must contain
        // spinTextView, or label is null and setText throws.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(textId, null);
        }

        final TextView label = (TextView) convertView.findViewById(R.id.spinTextView);

        label.setText(values.get(position));

        return convertView;
    }

    public String getItem(int position){
        return values.get(position);
    }

    public long getItemId(int position){
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(textId, null);
        }

        final TextView label = (TextView) convertView.findViewById(R.id.spinTextView);

        // position 9 shows the range set through setRange
        if (position == 9) {
            label.setText(DateFormat.getDateFormat(App.getAppContext()).format(startDate) + "\n"
                    + DateFormat.getDateFormat(App.getAppContext()).format(endDate));
            label.setTextSize(16);
        } else {
            label.setText(values.get(position));
        }

        return convertView;
    }

    /**
     * Only stores the two values; nothing here redraws the spinner, so the new range appears the
     * next time getView runs.
     */
    public void setRange(long startDate, long endDate){
        this.startDate = startDate;

        this.endDate = endDate;
    }
}
