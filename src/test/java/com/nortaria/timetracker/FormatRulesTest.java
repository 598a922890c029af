/*
 * Checks how durations and money are formatted under each preference value, and that the rate
 * field refuses digits beyond the currency's decimals. Preferences are changed in the middle of a
 * test, so each check relies on the formatting code reading the preference at the time of the
 * call.
 */
package com.nortaria.timetracker;

import android.widget.EditText;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;
import com.nortaria.timetracker.pricing.PriceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.nortaria.timetracker.AppFixture.setPref;
import static org.junit.Assert.assertEquals;

/** Format rules: each duration format; each currency's symbol and decimals. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Test
    public void eachDurationFormat() {
        // Never chosen: hours and minutes.
        assertEquals("02h 05m", Formats.formatDuration(125));
        // Hours are not wrapped at a day: 1500 minutes gives 25 hours.
        assertEquals("00h 00m", Formats.formatDuration(0));
        assertEquals("25h 00m", Formats.formatDuration(1500));

        setPref("pref_DurationFormat", "00h 00m");
        assertEquals("00h 59m", Formats.formatDuration(59));

        setPref("pref_DurationFormat", "0.0 h");
        // The decimal-hours format always shows two places: 125 / 60 = 2.0833 becomes "2.08", and
        // -30 minutes keeps its sign as "-0.50 h".
        assertEquals("2.08 h", Formats.formatDuration(125));
        assertEquals("0.00 h", Formats.formatDuration(0));
        assertEquals("1.50 h", Formats.formatDuration(90));
        assertEquals("-0.50 h", Formats.formatDuration(-30));
    }

    @Test
    public void eachCurrencySymbolAndDecimals() {
        // Never chosen: the device's currency.
        assertCurrency("$", 2, "$59.50", 59.46f);
        setPref("pref_Currency", "de_DE");
        // The German locale puts the symbol after the amount with a no-break space and uses a
        // decimal comma.
        assertCurrency("€", 2, "59,50\u00a0€", 59.46f);
        setPref("pref_Currency", "ja_JP");
        // With no decimals, 59.5 is formatted as 60 and 59.456 rounds to 59.
        assertCurrency("¥", 0, "￥60", 59f);
        setPref("pref_Currency", "en_GB");
        assertCurrency("£", 2, "£59.50", 59.46f);
        // A value no longer offered falls back to the device's currency.
        setPref("pref_Currency", "xx_YY");
        // An unknown locale code gives the same results as an unset preference.
        assertCurrency("$", 2, "$59.50", 59.46f);
    }

    @Test
    public void anAmountIsTypedUpToTheCurrencyDecimals() {
        // The field keeps two decimals: the leading "1" is accepted, but the trailing "5" would
        // make a third decimal and is refused, so "25.50" becomes "125.50".
        EditText rate = Robolectric.buildActivity(PriceActivity.class).setup().get().findViewById(R.id.rate_edit);
        rate.setText("25.50");
        rate.getText().insert(0, "1");
        rate.getText().append("5");
        assertEquals("125.50", rate.getText().toString());
    }

    /**
     * A new CurrencyInfo is built on each call so it reflects the preference just set. The
     * formatted amount is always of 59.5, and the rounded value is always that of 59.456, for
     * example 59.46 with two decimals.
     */
    private static void assertCurrency(String symbol, int decimals, String amount, float rounded) {
        CurrencyInfo currency = new CurrencyInfo();
        assertEquals(symbol, currency.getSymbol());
        assertEquals(decimals, currency.getFractionDigits());
        assertEquals(amount, AppUtils.formatCurrency(59.5f));
        assertEquals(rounded, AppUtils.roundToPrecision(59.456f), 0.0001f);
    }
}
