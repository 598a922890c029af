/*
 * RecyclerView adapter for the client list supplied through setClients. Swiping a row runs
 * DeleteClientTask, which asks ClientTable.getDeleteWarning in the background. A null answer
 * removes the row and reports it to the TrackerCallback; any other answer restores the list and
 * shows the reason in a dialog. Each bind decodes the client photo off the main thread, and a tag
 * on the image view makes sure a late result only lands on the row it was meant for. Drag moves
 * reorder the in-memory list.
 */
package com.nortaria.timetracker.clients;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.ClientTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.util.Collections;
import java.util.List;

public class ClientAdapter extends RecyclerView.Adapter implements SwipeCallbacks
{
    /**
     * Inner class, so onDeleteDone can read the adapter's list, listener and activity on the main
     * thread once the check returns.
     */
    class DeleteClientTask extends AsyncTask
    {
        private long id;

        /**
         * Expects exactly one id. A null return means the client may be removed; any other string
         * is the reason shown to the user.
         */
        protected String deleteInBackground(Long... id)
        {
            String error;
            // The id is kept so the row can be found once the background check finishes.
            this.id = id[0];
            error = ClientTable.getDeleteWarning(this.id);
            return error;
        }

        protected void onDeleteDone(String error)
        {
            super.onPostExecute(error);
            if(error == null)
            {
                // The list may have changed during the check, so the row is looked up by its id.
                int position = -1;
                // If ids repeated, the last match would win. An id that is no longer in the list
                // leaves position at -1, and nothing is removed.
                for(int i = 0; i < ClientAdapter.this.clients.size(); i++)
                    if(ClientAdapter.this.clients.get(i).getId() == id) position = i;
                if(position >= 0 && position <= ClientAdapter.this.clients.size()-1)
                {
                    Client client = ClientAdapter.this.clients.remove(position);
                    ClientAdapter.this.notifyItemRemoved(position);
                    // The row leaves the list first, then the listener receives the removed client
                    // and its id.
                    ClientAdapter.this.listener.onItemRemoved(client, client.getId());
                }
            }
            else
            {
                // Rebinding every row brings back the row that was swiped away, because it is
                // still in the list.
                ClientAdapter.this.notifyDataSetChanged();
                AppUtils.showSimpleDialog(ClientAdapter.this.activity, "",
                                          AppUtils.getStringResource(R.string.unable_delete) + " " + error);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return deleteInBackground((Long[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onDeleteDone((String)result);
        }
    }

    /**
     * Connects the delete strip and the sliding content to the leftActionView and contentView
     * fields from SwipeViewHolder. When a swipe ends, the usual background and a zero offset are
     * restored. During a swipe the content is painted opaque light grey (245, 245, 245).
     */
    public static class ClientViewHolder extends SwipeViewHolder implements SwipeStateListener
    {
        public TextView  nameText;
        public ImageView logoView;

        ClientViewHolder(View v)
        {
            super(v);

            nameText = (TextView) v.findViewById(R.id.client_name);
            logoView = (ImageView) v.findViewById(R.id.client_logo);
            leftActionView = (LinearLayout) v.findViewById(R.id.client_item_delete);
            contentView = (RelativeLayout) v.findViewById(R.id.client_swipable_content);
        }

        @Override
        public void onViewReleased()
        {
            contentView.setBackgroundResource(R.drawable.custom_bg);
            contentView.setTranslationX(0);
        }

        @Override
        public void onSwipeStarted()
        {
            contentView.setBackgroundColor(Color.argb(0xff, 0xf5, 0xf5, 0xf5));
        }
    }

    /**
     * Null until setClients is called, and getItemCount reports 0 in that case. The caller's list
     * object is kept as is, so removals and swaps here change that same list.
     */
    private List<Client> clients;
    private final TrackerCallback listener;
    private Activity activity;

    public ClientAdapter(TrackerCallback listener, Activity activity)
    {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public int getItemCount()
    {
        return clients != null ? clients.size() : 0;
    }

    /**
     * Out-of-range positions give 0: with three clients, position 3 returns 0L. Like onSwiped,
     * this assumes setClients has run.
     */
    @Override
    public long getItemId(int position)
    {
        return position >= 0 && position <= clients.size()-1 ? clients.get(position).getId() : 0L;
    }

    public ClientViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.client_item, parent, false);
        return new ClientViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindClient((ClientViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * The name is set at once. The photo is decoded in the background on every bind, and a null or
     * empty Uri shows the default icon immediately.
     */
    public void bindClient(final ClientViewHolder holder, final int position)
    {
        holder.nameText.setText(clients.get(position).getName());
        final Uri uri = clients.get(position).getPhotoUri();
        // A photo that arrives after the holder was bound to another client is dropped.
        holder.logoView.setTag(uri);

        if(uri!=null && uri!=Uri.EMPTY)
        {
            // The local class captures this bind's holder and uri. Decoding is sampled for 100 by
            // 100, and any exception yields null, which shows the default icon.
            class PhotoLoader extends AsyncTask
            {
                @Override
                protected Object doInBackground(Object[] params)
                {
                    return decodePhoto((String[])params);
                }

                @Override
                protected void onPostExecute(Object result)
                {
                    Bitmap bitmap = (Bitmap)result;
                    showBitmap(bitmap);
                }

                protected Bitmap decodePhoto(String... params)
                {
                    Bitmap bitmap = null;
                    try
                    {
                        Uri imageUri = Uri.parse(params[0]);
                        bitmap = AppUtils.decodeSampledBitmap(imageUri, 100, 100);
                    }
                    catch(Exception ex)
                    {
                    }
                    return bitmap;
                }


                protected void showBitmap(Bitmap bitmap)
                {
                    if(holder.logoView.getTag() != uri)
                        return;
                    if(bitmap!=null)
                    {
                        try
                        {
                            holder.logoView.setImageBitmap(bitmap);
                        }
                        catch(Exception ex)
                        {
                            holder.logoView.setImageURI(null);
                            holder.logoView.setImageResource(R.drawable.ic_person_black_24dp);
                        }
                    }
                    else
                    {
                        holder.logoView.setImageURI(null);
                        holder.logoView.setImageResource(R.drawable.ic_person_black_24dp);
                    }
                    super.onPostExecute(bitmap);
                }

            }

            // The default icon shows until the photo is decoded, not a recycled holder's image.
            holder.logoView.setImageResource(R.drawable.ic_person_black_24dp);
            // Only the path component is passed; decodePhoto parses it back into a Uri.
            new PhotoLoader().execute(new String[]{uri.getPath()});
        }
        else
        {
            holder.logoView.setImageURI(null);
            holder.logoView.setImageResource(R.drawable.ic_person_black_24dp);
        }
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void setClients(List<Client> clientsList)
    {
        this.clients = clientsList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onDragFinished()
    {

    }

    /**
     * Adjacent swaps shift the items in between. For [A,B,C,D] moving 1 to 3, the swaps 1-2 and
     * 2-3 give [A,C,D,B]. The new order exists only in the list.
     */
    @Override
    public boolean onMove(int fromPosition, int toPosition)
    {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++)
            {
                Collections.swap(clients, i, i + 1);
            }
        }
        else
        {
            for (int i = fromPosition; i > toPosition; i--)
            {
                Collections.swap(clients, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(int position, int direction)
    {
        // The swipe direction is ignored, so a swipe either way deletes. The id is read here, on
        // the main thread, and handed to the background task.
        DeleteClientTask deleteClientTask = new DeleteClientTask();
        deleteClientTask.execute(new Long[]{Long.valueOf(getItemId(position))});
    }

    /**
     * There is no bounds check, so an out-of-range position throws IndexOutOfBoundsException from
     * List.get.
     */
    public Client getItem(int position)
    {
        return clients.get(position);
    }
}
