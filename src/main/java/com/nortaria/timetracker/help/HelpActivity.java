package com.nortaria.timetracker.help;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;

import java.util.ArrayList;
import java.util.List;


/**
 * This Activity lists the Help Center topics. A tap opens HelpTopicActivity with the topic id,
 * which is the row position plus one (1 to 10).
 */
public class HelpActivity extends AppCompatActivity {

    // Titles in topic id order; HelpTopicActivity shows the same title for each id.
    private static final int[] TOPICS = {
            R.string.tracker, R.string.clients, R.string.projects, R.string.tasks, R.string.pricing,
            R.string.planning, R.string.jobs, R.string.payments, R.string.reports, R.string.permissions
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(AppUtils.getStringResource(R.string.help_topic));

        List<String> titles = new ArrayList<>();
        for (int topic : TOPICS)
            titles.add(getString(topic));

        ListView list = (ListView) findViewById(R.id.help_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HelpActivity.this, HelpTopicActivity.class);
                intent.putExtra("topic", position + 1);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes, returning to the screen that opened help.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
