/*
 * Shows the saved clients in a RecyclerView, filled by a loader that reads every client from
 * ClientTable. In normal mode a tap opens ClientActivity to edit the client (request 2), the
 * floating button opens it for a new client (request 1), and a swipe deletes the client with an
 * undo snackbar. Results from ClientActivity come back through onActivityResult and are written
 * with ClientTable's async calls, which are handed loader 0. In pick mode, set by a "pick"
 * argument, swiping is not attached and a tap hands the item to the hosting activity. The adapter
 * only exists after onActivityCreated, so the loader callbacks check it for null.
 */
package com.nortaria.timetracker.clients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeItemCallback;
import com.nortaria.timetracker.nortaria.a.SwipeTouchListener;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;
import com.nortaria.timetracker.nortaria.loaders.ListLoader;
import com.nortaria.timetracker.nortaria.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ClientsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Client>>, TrackerCallback {


    private boolean pickMode = false;
    private ClientAdapter adapter;

    /**
     * Background loader whose list is built by createList on each load and delivered to
     * onLoadFinished.
     */
    public static class ClientsLoader extends ListLoader<List<Client>> {


        public ClientsLoader(Context ctx) {
            super(ctx);
        }


        @Override
        protected List<Client> createList() {
            // A new ClientTable is made for every load, and its whole client list is returned
            // unchanged.
            ClientTable tbl = new ClientTable();
            List<Client> clients = tbl.getAllClients(0, 0, null);
            return clients;
        }

    }


    @Override
    public Loader<List<Client>> onCreateLoader(int id, Bundle args) {
        return new ClientsLoader(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clients, container, false);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity ctx = getActivity();

        // Cancelled results are ignored, so the intent extras are only read when the editor
        // reports success.
        if (resultCode == ctx.RESULT_OK) {
            if (requestCode == 1) {
                Uri photo = data.getParcelableExtra("photoUri");
                String name = data.getStringExtra("name");
                Client client = new Client(name, photo);
                // The new client is written in the background, and the list's loader (id 0,
                // started in onActivityCreated) is passed along with it.
                ClientTable.addClientAsync(client, this.getLoaderManager().getLoader(0));

                // incrementCounter returns the updated count, so a value of 1 means this is the
                // first client ever created and the event is sent once.
                int clients = AppUtils.incrementCounter("FirstClient");
                if (clients == 1) {
                    AppUtils.trackEvent("Create_first_client");
                }

            } else if (requestCode == 2) {
                Uri photoUri = data.getParcelableExtra("photoUri");
                String name = data.getStringExtra("name");
                // A result without an "id" extra falls back to 0.
                long clientId = data.getLongExtra("id", 0);
                Client client = new Client(name, photoUri, clientId);
                ClientTable.updateClientAsync(client, this.getLoaderManager().getLoader(0));
            }
        }

    }


    @Override
    public void onItemMoved(long startTime, long uid, long taskId, long position) {

    }


    @Override
    public void onToggled(long clientId, boolean checked) {

    }


    @Override
    public void onLoaderReset(Loader<List<Client>> loader) {
        // Gives the adapter an empty list once the loader's data is reset, so it no longer shows
        // the old rows.
        if (adapter != null) {
            adapter.setClients(new ArrayList<Client>());
        }
    }


    @Override
    public void onLoadFinished(Loader<List<Client>> loader, List<Client> clientsList) {
        LinearLayout emptyState = (LinearLayout) getActivity().findViewById(R.id.empty_state);

        // Only a null result shows the help text; an empty but non-null list still hides the
        // empty-state view and clears the adapter.
        if (clientsList == null) {
            TextView emptyTextView = (TextView) getActivity().findViewById(R.id.empty_state_text);
            emptyTextView.setText(AppUtils.getStringResource(R.string.help_clients));
            emptyState.setVisibility(View.VISIBLE);
        } else {
            emptyState.setVisibility(View.GONE);
            // The rows are copied into a new ArrayList, so the adapter gets its own list rather
            // than the loader's result.
            ArrayList<Client> clients = new ArrayList<Client>();

            for (Client c : clientsList) {
                clients.add(c);
            }

            if (adapter != null) {
                adapter.setClients(clients);
            }
        }
    }


    @Override
    public void onItemRemoved(Object item, final long id) {
        // Deleting needs only the id, so a placeholder client with an empty name and Uri.EMPTY is
        // built for the call.
        ClientTable.deleteClientAsync(new Client("", Uri.EMPTY, id), this.getLoaderManager().getLoader(0));

        Snackbar snackbar = Snackbar.make(
                (FloatingActionButton) getActivity().findViewById(R.id.fab),
                AppUtils.getStringResource(R.string.client) + " " + AppUtils.getStringResource(R.string.deleted),
                Snackbar.LENGTH_LONG);

        // The swiped item is captured so that undo can add the same client object back, photo URI
        // included.
        final Object sender = item;
        snackbar.setAction(AppUtils.getStringResource(R.string.undo), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Client c = (Client) sender;
                ClientTable.addClientAsync(c, ClientsFragment.this.getLoaderManager().getLoader(0));
            }

        }).addCallback(new Snackbar.Callback() {

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                // The photo file is removed unless the deletion was undone
                if (event != DISMISS_EVENT_ACTION) {
                    Client c = (Client) sender;

                    // A client without a photo has no file to remove.
                    if (c.getPhotoUri() == null || c.getPhotoUri() == Uri.EMPTY) {
                        return;
                    }

                    // The file is deleted on a background thread, away from the UI thread.
                    PhotoDeleteTask deleteTask = new PhotoDeleteTask();
                    deleteTask.execute(c.getPhotoUri().getPath());
                }
            }

        }).show();
    }


    /**
     * Deletes the file at the first path passed to execute; it reports no progress and returns no
     * result.
     */
    class PhotoDeleteTask extends AsyncTask<String, String, Void> {

        protected Void doInBackground(String... param) {
            AppUtils.deleteFile(param[0]);
            return null;
        }

    }


    public void openClient(int position) {
        try {

            // The cast assumes the hosting activity implements LongItemListener; if it does not,
            // the exception is caught below and logged.
            if (pickMode) {
                ((LongItemListener) getActivity()).onItemPicked
                        (adapter.getItemId(position), adapter.getItem(position));
            } else {

                Intent intent = new Intent(getActivity(), ClientActivity.class);
                // The editor is opened with the client's id, and its result comes back to
                // onActivityResult under request code 2.
                intent.putExtra("id", adapter.getItemId(position));
                startActivityForResult(intent, 2);
            }

        } catch (Exception ex) {
            AppUtils.logError("ClientsFragment.OnClick", ex);
        }

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getActivity().setTitle(R.string.clients);

        Bundle args = getArguments();
        // Pick mode is on only when arguments exist and "pick" is true; a missing key reads as
        // false.
        if (args != null && args.getBoolean("pick")) {
            this.pickMode = true;
        }

        if (pickMode) {
            this.getActivity().setTitle(R.string.choose_client);
        }

        FloatingActionButton fab =
                (FloatingActionButton) this.getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ClientActivity.class);
                // Request code 1 tells onActivityResult to add a new client, not update one.
                startActivityForResult(intent, 1);
            }

        });


        RecyclerView rv = (RecyclerView) this.getActivity().findViewById(R.id.clients_rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        adapter = new ClientAdapter(this, getActivity());
        rv.setAdapter(adapter);

        // Handle swipe-to-delete events and item clicking events
        boolean swipeToLeft = false;
        boolean swipeToRight = true;
        SwipeItemCallback swipeHandler = new SwipeItemCallback(adapter, swipeToLeft, swipeToRight, ItemTouchHelper.START);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeHandler);

        // In pick mode the touch helper is built but never attached, so rows cannot be swiped away
        // while choosing.
        if (!pickMode) {
            touchHelper.attachToRecyclerView(rv);
        }

        // Taps are picked up by this touch listener instead of per-row click handlers, and the
        // tapped position is passed to openClient.
        SwipeTouchListener swipeListener = new SwipeTouchListener(getActivity(), new SwipeTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Item Click
                ClientsFragment.this.openClient(position);

            }
        });

        rv.addOnItemTouchListener(swipeListener);

        // Id 0 must match the getLoader(0) lookups in the add, update, delete and undo paths; this
        // runs after the adapter exists, so the first onLoadFinished can fill it.
        this.getLoaderManager().initLoader(0, null, this);
    }

}
