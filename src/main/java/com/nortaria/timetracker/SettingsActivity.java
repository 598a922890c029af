/*
 * Shows the app's preference screen as a fragment, with a toolbar up arrow that acts as back. The
 * fragment loads the preference resource, fills the summaries and builds the currency list from
 * CurrencyInfo.getCurrencies. While resumed, it listens for changes: a duration-format change
 * rewrites that summary and asks all three widget kinds to redraw, and a currency change refreshes
 * the currency summary.
 */
package com.nortaria.timetracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.currency.CurrencyInfo;

import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedMap;

// =========================================================
// настройки
// =========================================================
public class SettingsActivity extends BaseActivity
{
    // признак очень большого экрана
    private static boolean isLargeScreen(Context context)
    {
        // Masks the size bits of screenLayout; XLARGE is the largest size constant, so only
        // extra-large screens count.
        int screenLayoutSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return true;
        else
            return false;
    }

    // включить стрелку домой на тулбаре
    private void enableHomeButton()
    {
        // getSupportActionBar returns null when the theme has no action bar, so the arrow is set
        // only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // создание окна
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        enableHomeButton(); // настройки с кнопкой Домой

        // Replacing the root content view hosts the fragment without a separate layout file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    // слушатель нажатий на меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow behaves like the back key and returns to whichever screen opened
                // settings.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onIsMultiPane()
    {
        // A multi-pane layout is used only on extra-large screens.
        return isLargeScreen(this);
    }

    // фрагмент настроек
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // грузим настройки
            addPreferencesFromResource(R.xml.preferences);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

            // краткая информация о текущем значении
            Preference duration = findPreference("pref_DurationFormat");
            // The summary starts as the stored duration format, or empty when unset, and
            // onSharedPreferenceChanged keeps it current.
            duration.setSummary(prefs.getString("pref_DurationFormat", ""));

            // открывать
            Preference open = findPreference("pref_open");
            open.setSummary(AppUtils.getStringResource(R.string.pref_open_summary));

            // оповещать о превышении плановых показателей
            Preference notifyPlan = findPreference("pref_notif_plan");
            notifyPlan.setSummary(AppUtils.getStringResource(R.string.pref_notif_plan_summary));

            // выбираем текущую валюту или ничего не ставим
            ListPreference currency = (ListPreference)findPreference("pref_Currency");

            // The map's keys become the stored values and its locales supply the labels; with a
            // null map the list keeps the entries it already has.
            SortedMap<String, Locale> currencies = CurrencyInfo.getCurrencies();

            if (currencies != null)
            {
                CharSequence[] entriesCur = new CharSequence[currencies.size()];
                CharSequence[] valuesCur = new CharSequence[currencies.size()];

                try
                {
                    // Both arrays are sized to the map and filled in its sorted key order, so
                    // entries and values stay index-aligned: key i appears at position i as
                    // symbol, language and country.
                    int i = 0;
                    Iterator<String> it = currencies.keySet().iterator();
                    while (it.hasNext())
                    {
                        String simpleKey = it.next();
                        Locale loc = (Locale)currencies.get(simpleKey);
                        // Currency.getInstance throws for a locale that has no currency. That
                        // jumps to the catch before setEntries, so the list is then left
                        // unchanged.
                        Currency cur = Currency.getInstance(loc);

                        String currText = cur.getSymbol() + " " + loc.getDisplayLanguage() + " (" + loc.getDisplayCountry() + ")";
                        entriesCur[i] = currText;
                        valuesCur[i] = simpleKey;
                        i += 1;
                    }

                    currency.setEntries(entriesCur);
                    currency.setEntryValues(valuesCur);

                    if (new CurrencyInfo().getLocale() != null)
                    {
                        // The selected value is built as language, underscore, country; it matches
                        // a list entry only when a map key has that same form.
                        currency.setValue(new CurrencyInfo().getLocale().getLanguage() + "_" + new CurrencyInfo().getLocale().getCountry());
                        currency.setSummary(new CurrencyInfo().getDisplayName());
                    }
                }
                catch (Exception ex)
                {
                }
            }

            // копировать
            Preference copy = findPreference("pref_copy");
            copy.setSummary(AppUtils.getStringResource(R.string.pref_copy_summary));

            // подтверждение
            Preference confirm = findPreference("pref_confirm");
            confirm.setSummary(AppUtils.getStringResource(R.string.pref_confirm_summary));
        }

        // отключить слушателя изменений настроек при выходе
        @Override
        public void onPause() {
            super.onPause();
            // Listening only while resumed keeps a hidden fragment from reacting and drops the
            // registration when the page goes away.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        // подключить слушателя изменений настроек, когда страница открыта
        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // изменение формата времени
            if (key.equals("pref_DurationFormat"))
            {
                // Widgets show formatted durations, so every widget kind is asked to redraw after
                // the format changes.
                Preference connectionPref = findPreference(key);
                // краткая информация об изменении
                connectionPref.setSummary(sharedPreferences.getString(key, ""));

                // обновить все виджеты
                TrackerAppWidgetProvider.requestTrackerUpdate();
                OweAppWidgetProvider.requestOweUpdate();
                SummaryAppWidget.requestSummaryUpdate();
            }
            else if (key.equals("pref_Currency"))
            {
                // The summary is taken from CurrencyInfo again rather than from the raw key, so it
                // shows the display name.
                Preference connectionPref = findPreference(key);
                // краткая информация об изменении
                connectionPref.setSummary(new CurrencyInfo().getDisplayName());
            }
        }
    }
}
