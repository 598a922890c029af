/*
 * Shows a rating prompt made of three panels and starts with only the question panel visible. The
 * good-mood button shows the liked panel and the bad-mood button shows the disliked panel; each
 * tap hides the other two. The rate button opens this app's store listing, and the report button
 * hands off to AppUtils.sendFeedback with an empty string; both close the screen first. The
 * toolbar's up button, drawn as a clear icon, also just closes it.
 */
package com.nortaria.timetracker.nortaria.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;

public class RateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rate);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Not null here, because setSupportActionBar has just installed the toolbar as the action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        setTitle(getString(R.string.nortaria_like_app));

        final LinearLayout questionPanel = (LinearLayout) findViewById(R.id.ll);
        final LinearLayout likedPanel = (LinearLayout) findViewById(R.id.ll_mood);
        final LinearLayout dislikedPanel = (LinearLayout) findViewById(R.id.ll_mood_bad);

        // Visibility is set in code, so every new creation starts at the question whatever the
        // layout declares.
        questionPanel.setVisibility(View.VISIBLE);
        likedPanel.setVisibility(View.GONE);
        dislikedPanel.setVisibility(View.GONE);

        ImageButton mood = (ImageButton) findViewById(R.id.mood);
        mood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questionPanel.setVisibility(View.GONE);
                dislikedPanel.setVisibility(View.GONE);
                likedPanel.setVisibility(View.VISIBLE);
            }
        });

        ImageButton moodBad = (ImageButton) findViewById(R.id.mood_bad);
        moodBad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questionPanel.setVisibility(View.GONE);
                dislikedPanel.setVisibility(View.VISIBLE);
                likedPanel.setVisibility(View.GONE);
            }
        });

        Button rate = (Button) findViewById(R.id.rate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() does not end this handler, and the activity stays alive until the
                // handler returns, so the intent below is still started from it.
                finish();
                openStoreListing();
            }
        });

        Button report = (Button) findViewById(R.id.report);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                AppUtils.sendFeedback(RateActivity.this, "");
            }
        });
    }

    /**
     * Appends the package name as the id parameter of the store's details web address and sends it
     * as ACTION_VIEW, so any app that handles the address can open it. If none does, startActivity
     * throws, the exception is swallowed, and the screen just closes.
     */
    private void openStoreListing() {
        String appPackageName = getPackageName();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Closes the screen instead of navigating to a parent; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

}
