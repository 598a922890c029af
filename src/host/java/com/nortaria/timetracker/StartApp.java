/*
 * Starts the app under Robolectric and records what its first screen shows. It uses the launcher
 * intent, and can first pick a drawer item named by the start.drawer system property and follow
 * the activity that pick starts. The final activity's window is drawn into a PNG, and its class
 * name, resolved title and visible list rows are printed. printRows walks the view tree through
 * findLists, and falls back to texts when no list has any rows.
 */
package com.nortaria.timetracker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start command (not a test): Robolectric creates App and the launcher MainActivity from
 * the manifest, as a launcher would; -Dstart.drawer=nav_xxx taps that drawer item first. Saves the
 * screen to target/screen.png and prints its title and the rows it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its decor view
        // is attached and laid out at the configured screen size before anything is read or drawn.
        Activity shown = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The empty default means no drawer item is tapped and the launcher screen itself is
        // captured.
        String item = System.getProperty("start.drawer", "");
        if (!item.isEmpty()) {
            // The item is found by its resource name in the app's own package, so the property
            // takes the id name as written in the menu.
            int id = shown.getResources().getIdentifier(item, "id", shown.getPackageName());
            NavigationView nav = shown.findViewById(R.id.nav_view);
            ((MainActivity) shown).onNavigationItemSelected(nav.getMenu().findItem(id));
            // Running the main looper lets the selection's posted work happen, so a started
            // activity is recorded before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records the started intent, so the target activity is built here
            // from the intent's component class, with the same intent so it sees its extras.
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, next).setup().get();
            }
        }
        // A second idle lets layout and posted loads settle on whichever activity is now shown, so
        // the picture and the printed rows match.
        shadowOf(Looper.getMainLooper()).idle();

        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's measured size; with the w411dp-h731dp qualifier this
        // is the whole window, not just the content area.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream cannot be opened.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The title is resolved in three steps where the later one wins: the activity title, then
        // the support action bar title, then a non-null toolbar title.
        CharSequence title = shown.getTitle();
        if (shown instanceof AppCompatActivity && ((AppCompatActivity) shown).getSupportActionBar() != null)
            title = ((AppCompatActivity) shown).getSupportActionBar().getTitle();
        Toolbar toolbar = shown.findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getTitle() != null) title = toolbar.getTitle();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + "  title: " + title);
        printRows(root);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Prints each shown row of every list on screen, or the screen's texts when it has no list. */
    private static void printRows(View root) {
        // Rows from every list are gathered first; the screen's texts are printed only when no
        // visible list had any child rows, so an empty list also leads to the text fallback.
        StringBuilder lists = new StringBuilder();
        findLists(root, lists);
        if (lists.length() > 0) {
            System.out.print(lists);
        } else {
            StringBuilder texts = new StringBuilder();
            texts(root, texts);
            System.out.println("  " + texts.toString().trim());
        }
    }

    /**
     * Hidden or gone subtrees are skipped. The walk stops descending at a list, so a list nested
     * inside a row is printed as that row's text. Rows are numbered by child index among laid-out
     * children, not adapter position: a list scrolled to show items 5 to 9 prints them as rows 1
     * to 5.
     */
    private static void findLists(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof RecyclerView || v instanceof android.widget.AbsListView) {
            ViewGroup list = (ViewGroup) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                out.append("  row ").append(i + 1).append(": ").append(row.toString().trim()).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findLists(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Each visible TextView with text, subclasses such as buttons included, adds its text with
     * line breaks flattened and a " | " separator. For example, "Acme" then "2h" gives "Acme | 2h
     * | ", which the callers' trim turns into "Acme | 2h |".
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText().toString().replace('\n', ' ')).append(" | ");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
