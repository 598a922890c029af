/*
 * Shows one Help Center topic, chosen by the integer "topic" extra in the launching intent, as a
 * heading and body text taken from string resources. The toolbar's up arrow closes the screen.
 */
package com.nortaria.timetracker.help;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;


/**
 * This Activity shows a single Help Center topic
 */
public class HelpTopicActivity extends AppCompatActivity {

    /**
     * Sets up the toolbar with an up arrow, then fills the two text views from the pair of string
     * resources that belongs to the requested topic number.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_topic);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow reports its clicks as android.R.id.home, which onOptionsItemSelected turns
        // into closing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The window title is the same fixed help-topic label for every topic; only the text views
        // below change per topic.
        setTitle(AppUtils.getStringResource(R.string.help_topic));

        TextView help_topic = (TextView) findViewById(R.id.help_topic);
        TextView help_text = (TextView) findViewById(R.id.help_text);

        // Topic numbers run from 1 to 10. A missing extra reads as 0.
        int topic = getIntent().getIntExtra("topic", 0);

        // Any number with no matching case, such as 0 or 11, sets neither text view, so both keep
        // the text the layout gives them.
        switch (topic) {

            case 1:
                help_topic.setText(R.string.tracker);
                help_text.setText(R.string.help_tracker);
                break;

            case 2:
                help_topic.setText(R.string.clients);
                help_text.setText(R.string.help_clients);
                break;

            case 3:
                help_topic.setText(R.string.projects);
                help_text.setText(R.string.help_projects);
                break;

            case 4:
                help_topic.setText(R.string.tasks);
                help_text.setText(R.string.help_tasks);
                break;

            case 5:
                help_topic.setText(R.string.pricing);
                help_text.setText(R.string.help_pricing);
                break;

            case 6:
                help_topic.setText(R.string.planning);
                help_text.setText(R.string.help_planning);
                break;

            case 7:
                help_topic.setText(R.string.jobs);
                help_text.setText(R.string.help_jobs);
                break;

            case 8:
                help_topic.setText(R.string.payments);
                help_text.setText(R.string.help_payments);
                break;

            case 9:
                help_topic.setText(R.string.reports);
                help_text.setText(R.string.help_reports);
                break;

            case 10:
                help_topic.setText(R.string.permissions);
                help_text.setText(R.string.help_permissions);
                break;
        }
    }

    /**
     * Only the up arrow is handled here; every other menu item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // finish() closes this screen and returns to whatever activity launched it, instead of
        // rebuilding a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
