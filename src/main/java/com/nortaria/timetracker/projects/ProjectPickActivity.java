/*
 * Hosts a ProjectsFragment in pick mode, passing on the clientId extra from the launching Intent
 * (0 when absent). It returns the chosen project as a result. onItemPicked, from the
 * LongItemListener interface, always puts the id into a RESULT_OK Intent and closes. When the item
 * is non-null it also adds the name, client name, client id and billable flag.
 */
package com.nortaria.timetracker.projects;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;

public class ProjectPickActivity extends AppCompatActivity implements LongItemListener {

    private void showFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment is added into the container and commit runs asynchronously; any
            // exception is logged and the screen stays empty.
            transaction.add(R.id.pick_project_fragment_container, fragment);
            transaction.commit();
        } catch (Exception ex) {
            AppUtils.logError("ProjectActivity.InsertFragment", ex);
        }
    }

    @Override
    public void onItemPicked(long id, NamedEntry item) {
        Intent intent = new Intent();
        intent.putExtra("id", id);

        // An item that is not a Project makes this cast throw. A null item passes the cast and
        // skips the extras, so the caller gets only the id.
        Project project = (Project) item;

        if (project != null) {
            intent.putExtra("name", project.getName());
            intent.putExtra("clientName", project.getClientName());
            intent.putExtra("clientId", project.getClientId());
            intent.putExtra("billable", project.isBillable());
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_pick);

        Bundle bundle = new Bundle();
        bundle.putBoolean("pick", true);
        // 0 is passed on when the launcher gives no clientId.
        bundle.putLong("clientId", getIntent().getLongExtra("clientId", 0));

        ProjectsFragment projectsFragment = new ProjectsFragment();
        projectsFragment.setArguments(bundle);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
            showFragment(projectsFragment);
    }
}
