/*
 * Starts MainActivity, chooses a drawer item and builds the screen it launched from the recorded
 * intent, then taps that screen's views and checks the intents they start. Choosers are unwrapped
 * to the send or mail intent inside; browser rows are checked by action and address. The help
 * list, the intro slides and the other-apps list are checked the same way, each screen built by
 * Robolectric from the intent the previous one started, since a recorded start does not launch
 * anything. Its own settle advances the main looper's clock rather than sleeping.
 */
package com.nortaria.timetracker.nortaria.about;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.paolorotolo.appintro.R.id;
import com.nortaria.timetracker.MainActivity;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.help.HelpActivity;
import com.nortaria.timetracker.help.HelpTopicActivity;
import com.nortaria.timetracker.intro.CustomIntro;
import com.nortaria.timetracker.nortaria.apps.AppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About, help, intro and other apps, each opened from the drawer of the started app. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {

    @Test
    public void aboutShowsTheEditionAndEachRowReachesItsTarget() {
        MainActivity main = start();
        // A share target is installed, as on a device.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.messenger";
        target.activityInfo.name = "Share";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        AboutActivity about = (AboutActivity) open(main, R.id.nav_about, AboutActivity.class);

        assertEquals("Time Tracker - Time tracking for freelancers", text(about, R.id.app_name));
        assertEquals("Ver. 2.18", text(about, R.id.app_ver));
        assertEquals("Free", text(about, R.id.app_fversion));

        // The chooser carries the store address of this app.
        Intent share = inner(tap(about, R.id.share_text));
        // tap returns the chooser and inner unwraps it; inner asserts ACTION_CHOOSER first, so a
        // direct send would fail here.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.nortaria.timetracker",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Mail with the version and edition in the subject.
        Intent mail = inner(tap(about, R.id.report_text));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The subject must match exactly, including the space before each comma, so any change to
        // its format breaks this check.
        assertEquals("Time Tracker ,Ver. 2.18 feedback, android ,Free", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The social page, the policy and the video (not a Russian locale) open in a browser.
        for (Object[] row : new Object[][]{{R.id.fb_text, "https://social.example/app-page/"},
                {R.id.app_policy, "http://policy.example/privacy-policy.html"},
                {R.id.demo_video, "https://video.example/watch?v=demo2"}}) {
            // Each row pairs a view id with the address its ACTION_VIEW intent must carry; the
            // Integer cast unboxes the id stored in the Object array.
            Intent web = tap(about, (Integer) row[0]);
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(row[1], web.getDataString());
        }

        about.findViewById(R.id.license_text).performClick();
        settle();
        // The licence view opens a dialog rather than an activity, so it is found as the latest
        // dialog instead of through tap.
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences.isShowing());

        // Intro and help are plain intents, checked by the class they name.
        assertEquals(CustomIntro.class.getName(), tap(about, R.id.app_intro).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(), tap(about, R.id.app_help).getComponent().getClassName());
    }

    @Test
    public void helpListsTheTopicsAndOpensEach() {
        HelpActivity help = (HelpActivity) open(start(), R.id.nav_help, HelpActivity.class);
        ListView list = help.findViewById(R.id.help_list);
        // Ten topics; clicking position 2 ("Projects") starts the topic page with topic 3, one
        // above the position.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Projects", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        Intent topic = shadowOf(help).getNextStartedActivity();
        assertEquals(3, topic.getIntExtra("topic", 0));

        // The topic page is built from that intent by hand, since the recorded start does not
        // launch it.
        HelpTopicActivity page = Robolectric.buildActivity(HelpTopicActivity.class, topic).setup().get();
        assertEquals("Projects", text(page, R.id.help_topic));
        assertEquals(page.getString(R.string.help_projects), text(page, R.id.help_text));
        // Without a known topic the page keeps its own text.
        page = Robolectric.buildActivity(HelpTopicActivity.class,
                new Intent(help, HelpTopicActivity.class)).setup().get();
        assertEquals(page.getString(R.string.misc_help_text), text(page, R.id.help_text));
    }

    @Test
    public void theIntroHasSixSlidesAndSkipOrDoneClosesIt() {
        AboutActivity about = (AboutActivity) open(start(), R.id.nav_about, AboutActivity.class);
        // The intent comes from the about screen's intro row, so both intro runs start as that row
        // would start them.
        Intent introIntent = tap(about, R.id.app_intro);

        // Skip on the first slide
        CustomIntro intro = Robolectric.buildActivity(CustomIntro.class, introIntent).setup().get();
        settle();
        assertEquals(6, intro.getSlides().size());
        // skip and done are ids from the intro library's R, imported as id.
        intro.findViewById(id.skip).performClick();
        settle();
        assertTrue(intro.isFinishing());

        // done on the last slide
        intro = Robolectric.buildActivity(CustomIntro.class, introIntent).setup().get();
        settle();
        // Index 5 is the last of the six slides, where done is asserted visible.
        intro.getPager().setCurrentItem(5);
        settle();
        View done = intro.findViewById(id.done);
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        settle();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void otherAppsListOneAppThatOpensItsSite() {
        AppsActivity apps = (AppsActivity) open(start(), R.id.nav_apps, AppsActivity.class);
        RecyclerView rv = apps.findViewById(R.id.rv);
        // Measuring and laying the list out at 1080 by 2000 makes it bind its rows, so position 0
        // has a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Green Timesheet", text(row, R.id.name));
        assertTrue(((android.widget.ImageView) row.findViewById(R.id.img)).getDrawable() != null);
        // The click goes to the row's swipable_content view, not to the row itself.
        row.findViewById(R.id.swipable_content).performClick();
        Intent web = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://otherapp.example", web.getDataString());
    }

    /**
     * Builds the main screen through its full lifecycle and settles its queued work.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /**
     * Selecting a drawer item only records the started intent; the screen is built from it here
     * after checking it names the expected class.
     */
    private static Activity open(MainActivity main, int navItem, Class<? extends Activity> screen) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Returns the next intent the activity started after the click, or null if it started none.
     */
    private static Intent tap(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Both text helpers throw ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    /**
     * Advances the main looper ten times by 20 ms, 200 ms of looper time in all, so delayed posts
     * within that span run without real sleeping.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
