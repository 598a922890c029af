/*
 * Hosts a ClientsFragment started with "pick" set to true, and finishes with the chosen client
 * once the fragment reports it through LongItemListener. The result always carries "id", and
 * carries "name" when an entry was passed.
 */
package com.nortaria.timetracker.clients;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;

public class ClientPickActivity extends AppCompatActivity implements LongItemListener
{
    /**
     * Replaces whatever the container holds. A failed transaction is logged and leaves the
     * container as it was.
     */
    private void showFragment(Fragment f)
    {
        try
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.pick_client_fragment_container,f);
            ft.commit();
        }
        catch(Exception ex)
        {
            AppUtils.logError("ClientPickActivity.InsertFragment", ex);
        }
    }

    /**
     * A non-null item must be a Client, or the cast throws. With a null item only the id is
     * returned.
     */
    @Override
    public void onItemPicked(long id, NamedEntry item)
    {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        Client client = (Client)item;
        if(client!=null)
        {
            intent.putExtra("name", client.getName());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_pick);

        Bundle bundle = new Bundle();
        bundle.putBoolean("pick", true);
        ClientsFragment clientsFragment = new ClientsFragment();
        clientsFragment.setArguments(bundle);

        showFragment(clientsFragment);
    }
}
