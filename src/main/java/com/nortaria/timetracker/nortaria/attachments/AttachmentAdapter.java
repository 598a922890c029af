/*
 * Binds a list of attachments to cards in a RecyclerView, with an image layout for Image
 * attachments and a file layout for the rest. getItemViewType picks the layout, createHolder
 * inflates it, and bindHolder fills in the name, date and size, plus either a thumbnail decoded in
 * the background or the file extension. Card taps go to the LongItemListener. The popup menu's
 * edit and delete go to the IndexedItemListener, and delete first removes the item from the
 * adapter's list. Until setItems is called the adapter reports no rows.
 */
package com.nortaria.timetracker.nortaria.attachments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;

import java.text.DateFormat;
import java.util.List;

public class AttachmentAdapter extends RecyclerView.Adapter {
    /**
     * The list given to setItems is kept by reference rather than copied, and the delete action
     * removes entries from it directly.
     */
    private List<Attachment> items;
    /**
     * Receives card taps as the row's item id plus the attachment.
     */
    private LongItemListener clickListener;
    /**
     * Receives the popup menu's edit and delete picks as position, menu item id and attachment.
     */
    private IndexedItemListener actionListener;

    public AttachmentAdapter(LongItemListener listener, IndexedItemListener actionListener) {
        this.clickListener = listener;
        this.actionListener = actionListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size(): 0;
    }

    @Override
    public long getItemId(int position) {
        // A position outside 0..size-1 yields id 0 instead of an index exception.
        if (position >= 0 && position <= items.size() - 1)
            return items.get(position).getId();
        else
            return 0L;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Delegates to createHolder, which callers can also use directly to get the concrete
        // AttachmentViewHolder type.
        return createHolder(parent, viewType);
    }

    /**
     * View type 1 inflates the image layout and any other value inflates the file layout, matching
     * the values getItemViewType(int) returns.
     */
    public AttachmentViewHolder createHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item_file, parent, false);
        }
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindHolder((AttachmentViewHolder) holder, position);
    }

    public void bindHolder(final AttachmentViewHolder holder, final int position) {
        Uri uri = this.items.get(position).getUri();

        holder.nameView.setText(this.items.get(position).getName());

        // A locale-default date-time formatter is made on each bind, and the stored timestamp is
        // formatted as epoch milliseconds.
        DateFormat dateFormatter = DateFormat.getDateTimeInstance();
        String dateText = dateFormatter.format(this.items.get(position).getTime());
        holder.dateView.setText(dateText);

        // Integer division truncates. 1,572,864 bytes gives 1536 KB and 1 MB, so the row shows "1"
        // with the mb string. 900,000 bytes gives 878 KB and 0 MB, so the KB branch shows "878".
        // Both forms end with a bullet separator.
        long sizeKb = this.items.get(position).getSize() / 1024;
        long sizeMb = sizeKb / 1024;
        if (sizeMb >= 1)
            holder.sizeView.setText(Long.toString(sizeMb) + " " + AppUtils.getStringResource(R.string.mb) + " \u2022 ");
        else {
            holder.sizeView.setText(Long.toString(sizeKb) + " " + AppUtils.getStringResource(R.string.kb) + " \u2022 ");
        }

        if (this.items.get(position).getType() == Attachment.AttachmentType.Image) {
            // The width is read here on the UI thread because the background task must not touch
            // views. It is the target width for downsampling, and 150 is passed alongside it.
            final int width = holder.imageView.getWidth();
            // The tag records which uri this holder currently shows. The thumbnail task checks it
            // when it finishes, so a recycled holder rebound to another attachment ignores the
            // late bitmap.
            holder.imageView.setTag(uri);
            // Uri.EMPTY is compared by reference, matching how AttachmentTable assigns it to rows
            // with no stored uri.
            if (uri != null && uri != Uri.EMPTY) {

                // Decodes a downsampled bitmap off the UI thread and sets it on this holder when
                // done, unless the holder shows another attachment by then. A null bitmap clears
                // the image instead.
                class ThumbnailLoadTask extends AsyncTask<Uri, Void, Bitmap> {

                    protected Bitmap doInBackground(Uri... uris) {
                        return AppUtils.decodeSampledBitmap(uris[0], width, 150);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        showThumbnail(bitmap);
                    }

                    protected void showThumbnail(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (!uri.equals(holder.imageView.getTag()))
                            return;
                        if (bitmap != null)
                            holder.imageView.setImageBitmap(bitmap);
                        else
                            holder.imageView.setImageURI(null);
                    }
                }

                new ThumbnailLoadTask().execute(uri);
            } else {
                // Clears any thumbnail left over from the holder's previous attachment.
                holder.imageView.setImageURI(null);
            }
        } else {
            // Non-image rows bind only extView, which is set only for the file layout. The text is
            // the extension of the uri path, upper-cased.
            holder.extView.setText(AppUtils.getFileExtension(this.items.get(position).getUri().getPath()).toUpperCase());
        }

        CardView cardView = (CardView) holder.itemView.findViewById(R.id.a_cardView);
        // The position is read at click time, so a row that moved after a delete above it reports
        // its own id and item; a row whose position is not known yet ignores the click.
        cardView.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {int position = holder.getAdapterPosition(); if (position != RecyclerView.NO_POSITION) clickListener.onItemPicked(AttachmentAdapter.this.getItemId(position), items.get(position)); } });

        // The frame is the touch target, and the popup is anchored to the a_menu view inside it.
        FrameLayout menuFrame = (FrameLayout) holder.itemView.findViewById(R.id.button_frame);
        menuFrame.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View anchor = v.findViewById(R.id.a_menu);
            PopupMenu popup = new PopupMenu(v.getContext(), anchor);
            popup.getMenuInflater().inflate(R.menu.attachment_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The position is read when a menu item is picked, not when the menu opened,
                    // so rows removed in between are accounted for.
                    int position = holder.getAdapterPosition();
                    if (item.getItemId() == R.id.action_edit && position != RecyclerView.NO_POSITION) {
                        Attachment editable = items.get(position);
                        actionListener.onIndexedItemSelected(position, item.getItemId(), editable);
                    } else if (item.getItemId() == R.id.action_delete){
                        // The range check also rejects NO_POSITION (-1) and positions past the end
                        // of the list.
                        if (position >= 0 && position <= items.size() - 1) {
                            // The item is removed and notifyItemRemoved is called before the
                            // listener runs, so the listener gets the removed attachment and its
                            // former index. This adapter only changes the list.
                            Attachment attachment = items.remove(position);
                            AttachmentAdapter.this.notifyItemRemoved(position);
                            actionListener.onIndexedItemSelected(position, item.getItemId(), attachment);
                        }
                    }

                    // The click is reported as handled for every menu id, including ones neither
                    // branch matches.
                    return true;
                }
            });
            popup.show();
        }
    });
    }

    /**
     * Replaces the list reference and redraws every row. Passing null shows no rows, since
     * getItemCount counts null as zero.
     */
    public void setItems(List<Attachment> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }


    // Images use view type 1, all other attachments view type 2.
    @Override
    public int getItemViewType(int position){
        if (this.items.get(position).getType() == Attachment.AttachmentType.Image)
            return 1;

        return 2;
    }

    public static class AttachmentViewHolder extends SwipeViewHolder {
        public TextView nameView;
        public TextView dateView;
        public TextView sizeView;
        public ImageView imageView;
        public TextView extView;

        AttachmentViewHolder(View v) {
            super(v);
            this.nameView = (TextView) v.findViewById(R.id.a_name);
            this.dateView = (TextView) v.findViewById(R.id.a_date);
            this.sizeView = (TextView) v.findViewById(R.id.a_size);
            // Exactly one of imageView and extView is set, depending on whether the inflated
            // layout contains aImage; the other stays null.
            if (v.findViewById(R.id.aImage) != null)
                this.imageView = (ImageView) v.findViewById(R.id.aImage);
            else
                this.extView = (TextView) v.findViewById(R.id.aExt);
        }
    }
}
