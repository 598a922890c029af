/*
 * Runs a six-slide introduction built on the AppIntro library, showing each feature as a title,
 * description and picture on the primary theme colour. Skip and Done both leave the intro through
 * the same back-press path and log a separate analytics event so the two outcomes can be told
 * apart. All text comes from string resources fetched through AppUtils.
 */
package com.nortaria.timetracker.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;

import com.github.paolorotolo.appintro.AppIntroFragment;
import com.nortaria.timetracker.App;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;


/**
 * This Activity handles App Intro
 */
public class CustomIntro extends com.github.paolorotolo.appintro.AppIntro {

    /**
     * Skip and Done both leave through the back-press handling rather than a direct finish(), so
     * they exit the screen the same way a back press does.
     */
    private void finishIntro() {
        onBackPressed();
    }

    /**
     * Only forwards to the superclass; changing slides adds no behaviour of its own here.
     */
    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // The superclass runs first, then the intro is left, and only then is the skip event
        // logged.
        super.onSkipPressed(currentFragment);
        finishIntro();
        AppUtils.trackEvent("App Intro skipped");
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finishIntro();
        // The event text differs from the skip one, so analytics can tell a finished intro from a
        // skipped one.
        AppUtils.trackEvent("App Intro is done");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added here: welcome, then five feature slides. Each
        // one takes a title, a description, a drawable and a background colour. The colour is
        // resolved against the application context's theme, so every slide shares the same primary
        // colour.
        addSlide(AppIntroFragment.newInstance(AppUtils.getStringResource(R.string.welcome),
                AppUtils.getStringResource(R.string.intro_app),
                R.drawable.intro_tracker,
                ResourcesCompat.getColor(App.getAppContext().getResources(), R.color.colorPrimary, App.getAppContext().getTheme())));

        addSlide(AppIntroFragment.newInstance(AppUtils.getStringResource(R.string.intro_over_title),
                AppUtils.getStringResource(R.string.intro_over),
                R.drawable.intro_over,
                ResourcesCompat.getColor(App.getAppContext().getResources(), R.color.colorPrimary, App.getAppContext().getTheme())));

        addSlide(AppIntroFragment.newInstance(AppUtils.getStringResource(R.string.intro_wcr_title),
                AppUtils.getStringResource(R.string.intro_wcr),
                R.drawable.intro_wcr,
                ResourcesCompat.getColor(App.getAppContext().getResources(), R.color.colorPrimary, App.getAppContext().getTheme())));

        addSlide(AppIntroFragment.newInstance(AppUtils.getStringResource(R.string.intro_simultaneous_title),
                AppUtils.getStringResource(R.string.intro_simultaneous),
                R.drawable.intro_sim,
                ResourcesCompat.getColor(App.getAppContext().getResources(), R.color.colorPrimary, App.getAppContext().getTheme())));

        addSlide(AppIntroFragment.newInstance(AppUtils.getStringResource(R.string.intro_reports_title),
                AppUtils.getStringResource(R.string.intro_reports),
                R.drawable.intro_reports,
                ResourcesCompat.getColor(App.getAppContext().getResources(), R.color.colorPrimary, App.getAppContext().getTheme())));

        addSlide(AppIntroFragment.newInstance(AppUtils.getStringResource(R.string.intro_attach_title),
                AppUtils.getStringResource(R.string.intro_attach),
                R.drawable.intro_attach,
                ResourcesCompat.getColor(App.getAppContext().getResources(), R.color.colorPrimary, App.getAppContext().getTheme())));

        // With the skip button and the progress button both enabled, the user can leave early
        // through Skip or finish through Done on the last slide. The labels of both buttons are
        // replaced with localized strings.
        showSkipButton(true);
        setProgressButtonEnabled(true);
        setDoneText(AppUtils.getStringResource(R.string.done));
        setSkipText(AppUtils.getStringResource(R.string.skip));

    }
}
