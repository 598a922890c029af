package com.nortaria.timetracker.nortaria;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int digits, int decimals) {
        // For example, 5 and 3 give {0,5} and {0,3}: at most 5 digits before the point and 3 after.
        pattern = Pattern.compile("[0-9]{0," + digits + "}+((\\.[0-9]{0," + decimals + "})?)||(\\.)?");
    }

    // Rejects the input when the text it would make no longer fits the pattern; an empty field,
    // as setText passes it, takes any text, so a stored amount is always shown
    @SuppressWarnings("RedundantStringToString")
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.length() == 0 ? "" : dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
        Matcher matcher = pattern.matcher(result);

        if (!matcher.matches()) return "";

        return null;
    }
}
