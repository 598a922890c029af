package com.nortaria.timetracker.nortaria;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    Pattern pattern;

    public DecimalInputFilter(int digits, int decimals) {
        // digits and decimals must be at least 1. For example, 5 and 3 give {0,4} and {0,2}, while
        // 0 yields {0,-1}, which fails to compile.
        pattern = Pattern.compile("[0-9]{0," + (digits - 1) + "}+((\\.[0-9]{0," + (decimals - 1) + "})?)||(\\.)?");
    }

    // Rejects the input when the current text no longer fits the pattern
    @SuppressWarnings("RedundantStringToString")
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.toString();
        Matcher matcher = pattern.matcher(result);

        if (!matcher.matches()) return "";

        return null;
    }
}
