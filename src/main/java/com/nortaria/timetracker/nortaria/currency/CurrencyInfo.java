/*
 * Resolves the currency used for display. initCurrencies builds a static sorted map from
 * language_COUNTRY keys to locales. Each constructor reads the saved "pref_Currency" key from the
 * default shared preferences and looks it up in that map. If the map has not been built, or the
 * key is empty or not in the map, the device's default locale is used instead. The currency comes
 * from the chosen locale, with USD as the fallback, and the getters fall back to "$" and 2
 * fraction digits when no currency could be resolved at all.
 */
package com.nortaria.timetracker.nortaria.currency;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.nortaria.NamedEntry;

import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class CurrencyInfo extends NamedEntry {

    private Currency currency;
    private Locale locale;
    /**
     * Shared by every instance and null until initCurrencies runs, so a saved choice is ignored
     * before then and getCurrencies returns null.
     */
    static private SortedMap<String, Locale> currencies; // maps locale name to locale

    public CurrencyInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

        String localeName = prefs.getString("pref_Currency", "");

        // Example: a saved "fr_FR" selects the map's France locale only if initCurrencies kept
        // that key; otherwise locale stays null and the default branch below runs.
        if (localeName != null && !localeName.isEmpty() && currencies != null) {
            locale = currencies.get(localeName);
        }

        if (locale == null) {
            locale = Locale.getDefault();
            if (locale == null)
                locale = Locale.US;
        }

        // Currency.getInstance(Locale) throws for a country with no ISO 4217 entry and can return
        // null for one without a currency; both cases end with USD. If even that lookup throws,
        // currency stays null and the getters use fixed defaults.
        try {
            currency = Currency.getInstance(locale);
            if (currency == null)
                currency = Currency.getInstance("USD");
        } catch (Exception e) {
            try {
                currency = Currency.getInstance("USD");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds a map keyed and sorted by language_COUNTRY (for example en_US), holding only locales
     * with both a language and a country whose currency lookup does not throw; the first locale
     * found for a key is kept.
     */
    static public void initCurrencies() {

        // Plain String ordering sorts by language first, so "de_AT" comes before "en_GB", which
        // comes before "en_US".
        currencies = new TreeMap<String, Locale>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

        for (Locale locale : Locale.getAvailableLocales())
            try {
                // throws for locales without a usable country
                Currency.getInstance(locale);

                // Locales that differ only in variant or script share one key, and containsKey
                // keeps whichever getAvailableLocales lists first.
                if (!locale.getLanguage().isEmpty() && !locale.getCountry().isEmpty()) {
                    String key = locale.getLanguage() + "_" + locale.getCountry();
                    if (!currencies.containsKey(key))
                        currencies.put(key, locale);
                }
            } catch (Exception ex) {
            }
    }

    public static SortedMap<String, Locale> getCurrencies() {
        return currencies;
    }

    public String getSymbol() {
        return currency != null ? currency.getSymbol() : "$";
    }

    public int getFractionDigits() {
        return currency != null ? currency.getDefaultFractionDigits() : 2;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getDisplayName() {
        // Joins symbol, language and country, so a US locale shown in English gives "$ English
        // (United States)"; an empty string means nothing was resolved.
        return currency != null && locale != null ? (currency.getSymbol() + " " + locale.getDisplayLanguage() + " (" + locale.getDisplayCountry() + ")") : "";
    }
}
