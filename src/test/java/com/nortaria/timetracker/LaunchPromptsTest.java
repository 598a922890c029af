/*
 * Checks the dialogs MainActivity shows on particular launch numbers, the what's-new dialog after
 * an upgrade, and the two paths out of the rate screen. Launch numbers come from the "launchCount"
 * and "gtweb" preferences. counters() sets them to the previous launch's values so the next
 * launch() is the launch under test. Dialogs are found by fragment tag, and started activities are
 * read from the shadow's record.
 */
package com.nortaria.timetracker;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.rate.RateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prompts MainActivity shows on the launches it names, and the rate screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchPromptsTest {

    @Test
    public void eachPromptShowsOnItsLaunch() {
        // Launch 1 of a fresh install: the site dialog, whose Go opens the site.
        MainActivity main = launch();
        // The site prompt uses the "simpleDialogGT" tag, while the hint and what's-new prompts use
        // "simpleDialog", so each check tells them apart by tag.
        DialogFragment site = dialog(main, "simpleDialogGT");
        assertEquals("Our new app", site.getArguments().getString("dtitle"));
        assertTrue(site.getArguments().getString("dtext").startsWith("Green Timesheet: timesheets for teams"));
        assertNull(dialog(main, "simpleDialog"));
        ((AlertDialog) site.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the Go button's handler start the view intent before the next
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent go = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        assertEquals("https://timesheet.example", go.getDataString());

        // Launch 2: nothing.
        main = launch();
        // On the second launch, neither tag is present and no activity is started.
        assertNull(dialog(main, "simpleDialogGT"));
        assertNull(dialog(main, "simpleDialog"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Launch 5: the widget hint (counters as four launches left them).
        counters(4, 4);
        // The launch count is now five, and the site counter also reaches five, which is not one
        // of its own launches.
        main = launch();
        assertEquals(main.getString(R.string.help_widget), dialog(main, "simpleDialog").getArguments().getString("dtext"));
        assertNull(dialog(main, "simpleDialogGT"));

        // Launch 10: the site dialog again.
        counters(9, 9);
        // A site counter of nine makes this its tenth launch, which shows the site dialog again.
        assertEquals("Our new app", dialog(launch(), "simpleDialogGT").getArguments().getString("dtitle"));

        // Launch 21: the rate screen.
        counters(20, 20);
        main = launch();
        // On the 21st launch, no simpleDialog is shown; the rate screen is started instead.
        assertNull(dialog(main, "simpleDialog"));
        assertEquals(RateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUpgradeShowsWhatsNewOnceAndHoldsTheSiteCounter() {
        // A stored app version of 217 is below the running version, which triggers what's new. The
        // check that appVersion becomes 218 is what keeps the dialog to a single showing.
        counters(3, 3);
        AppUtils.putIntPref("appVersion", 217);
        MainActivity main = launch();
        DialogFragment news = dialog(main, "simpleDialog");
        assertEquals("What's new", news.getArguments().getString("dtitle"));
        assertTrue(news.getArguments().getString("dtext").startsWith("Ver. 2.18\n\n"));
        assertEquals(218, AppUtils.getIntPref("appVersion"));
        // The site counter stays at 3 on the upgrade launch.
        assertEquals(3, AppUtils.getIntPref("gtweb"));

        // The next launch is the 5th but the site counter's 4th: the hint, and no what's new.
        main = launch();
        assertEquals(main.getString(R.string.help_widget), dialog(main, "simpleDialog").getArguments().getString("dtext"));
        // Only now does the site counter advance, so it stays one behind the launch count, which
        // has reached five and so shows the hint.
        assertEquals(4, AppUtils.getIntPref("gtweb"));
    }

    @Test
    public void theRateScreenLeadsToTheStoreOrToFeedback() {
        // The rate screen opens on its first panel. Tapping the mood button swaps to the mood
        // panel, and rating finishes the screen with a view intent for the store page.
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        assertEquals(View.VISIBLE, rate.findViewById(R.id.ll).getVisibility());
        assertEquals(View.GONE, rate.findViewById(R.id.ll_mood).getVisibility());
        rate.findViewById(R.id.mood).performClick();
        assertEquals(View.GONE, rate.findViewById(R.id.ll).getVisibility());
        assertEquals(View.VISIBLE, rate.findViewById(R.id.ll_mood).getVisibility());
        rate.findViewById(R.id.rate).performClick();
        assertTrue(rate.isFinishing());
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.nortaria.timetracker", store.getDataString());

        // A fresh rate screen is needed for the bad-mood path, since the first one has finished.
        rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        rate.findViewById(R.id.mood_bad).performClick();
        assertEquals(View.VISIBLE, rate.findViewById(R.id.ll_mood_bad).getVisibility());
        assertEquals(View.GONE, rate.findViewById(R.id.ll_mood).getVisibility());
        rate.findViewById(R.id.report).performClick();
        assertTrue(rate.isFinishing());
        // The started intent wraps the mail intent as its EXTRA_INTENT. The mail intent is a
        // SENDTO with a mailto address and a non-empty subject.
        Intent mail = shadowOf(rate).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertFalse(mail.getStringExtra(Intent.EXTRA_SUBJECT).isEmpty());
    }

    private static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The looper clock is advanced ten times by 20 ms, so work posted with delays of up to
        // about 200 ms has run before the dialogs are checked.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return controller.get();
    }

    private static void counters(int launches, int siteCount) {
        AppUtils.putIntPref("launchCount", launches);
        AppUtils.putIntPref("gtweb", siteCount);
    }

    /**
     * The framework fragment manager is used, and it returns null when no fragment has the tag.
     */
    private static DialogFragment dialog(MainActivity main, String tag) {
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }
}
