package com.nortaria.timetracker.nortaria.backups;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.text.DateFormat;
import java.util.List;

/**
 * Shows backups with name, date and size. A tap goes to host and a swipe goes to listener, which
 * deletes the backup.
 */
public class BackupsAdapter extends RecyclerView.Adapter implements SwipeCallbacks
{
	private final TrackerCallback listener;
	private List<BackupEntry> items;
	private IndexedItemListener host;
	
	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class BackupViewHolder extends SwipeViewHolder implements SwipeStateListener
	{
		public TextView nameView;
		public TextView dateView;
		public TextView sizeView;
		
		BackupViewHolder(View view)
		{
			super(view);
			
			nameView = (TextView) view.findViewById(R.id.name);
			dateView = (TextView) view.findViewById(R.id.fdate);
			sizeView = (TextView) view.findViewById(R.id.fsize);
			leftActionView = (LinearLayout) view.findViewById(R.id.item_delete);
			contentView = (RelativeLayout) view.findViewById(R.id.swipable_content);
		}
		
		@Override
		public void onSwipeStarted()
		{
			contentView.setBackgroundColor(Color.argb(255, 245, 245, 245));
		}
		
		@Override
		public void onViewReleased()
		{
			// Clears the swipe highlight and offset so the row is drawn normally again.
			contentView.setBackgroundResource(R.drawable.custom_bg);
			contentView.setTranslationX(0);
		}
	}
	
	public BackupsAdapter(TrackerCallback listener, IndexedItemListener host)
	{
		this.listener = listener;
		this.host = host;
	}
	
	@Override
	public int getItemCount()
	{
		// Before setItems is called, items is null and the list shows no rows.
		return (items != null ? items.size() : 0);
	}
	
	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}
	
	public BackupViewHolder inflateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nortaria_backup_item, parent, false);
		return new BackupViewHolder(v);
	}
	
	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindViewHolder((BackupViewHolder) holder, position);
	}
	
	public void bindViewHolder(final BackupViewHolder holder, final int position)
	{
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		final BackupEntry entry = items.get(position);
		holder.nameView.setText(entry.getName());
		
		// Given a Long, DateFormat formats it as epoch milliseconds.
		String formattedTime = (DateFormat.getDateTimeInstance()).format(entry.getDate());
		holder.dateView.setText(formattedTime);
		
		// Sizes round down: 1,536 bytes shows "1 kb", 3,500,000 bytes is 3,417 KB and shows "3
		// mb", and under 1,024 bytes shows "0 kb".
		long sizeKb = entry.getSize()/1024;
		long sizeMb = sizeKb/1024;
		if (sizeMb >= 1)
			holder.sizeView.setText(Long.toString(sizeMb) + " " + AppUtils.getStringResource(R.string.mb));
		else
			holder.sizeView.setText(Long.toString(sizeKb) + " " + AppUtils.getStringResource(R.string.kb));
		
		holder.contentView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The row's place now, as rows below a removed one are not bound again.
				host.onIndexedItemSelected(holder.getAdapterPosition(), 0, entry);
			}
		});
	}
	
	public void setItems(List<BackupEntry> list)
	{
		// The list is held, not copied, so removals in onSwiped also shrink the caller's list.
		items = list;
		notifyDataSetChanged();
	}
	
	@Override
	public boolean onMove(int fromPosition, int toPosition)
	{
		return false;
	}
	
	@Override
	public void onSwiped(final int position, int direction)
	{
		// The row is removed from the list before the listener deletes the backup it names.
		BackupEntry item = items.remove(position);
		notifyItemRemoved(position);
		
		listener.onItemRemoved(item, item.getId());
	}
	
	@Override
	public void onDragFinished()
	{
		
	}
}
