/*
 * Shows a list of apps. onCreate sets up the toolbar with an up arrow and attaches an AppsAdapter
 * to the RecyclerView. It then builds the list with a single external entry and hands it to the
 * adapter.
 */
package com.nortaria.timetracker.nortaria.apps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;

import java.util.LinkedList;

public class AppsActivity extends AppCompatActivity {

    private LinkedList<AppItem> apps;
    private AppsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apps);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(AppUtils.getStringResource(R.string.apps));

        RecyclerView appsView = (RecyclerView)findViewById(R.id.rv);
        appsView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new AppsAdapter(this);
        appsView.setAdapter(adapter);
        apps = new LinkedList<AppItem>();
        // The description is a string resource, a blank line and the site address. The icon name
        // must match a drawable for AppsAdapter to load it, and external true opens the link as
        // given.
        AppItem appItem = new AppItem(AppUtils.getStringResource(R.string.app_green_timesheet),
                AppUtils.getStringResource(R.string.app_gt_name)+"\n\nhttps://otherapp.example", "app_green_timesheet",
                "https://otherapp.example", true);
        apps.add(appItem);

        // The adapter keeps this same list object, so later changes to apps would show only after
        // another notify.
        adapter.setItems(apps);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes the activity, and returning true marks it handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

}
