/*
 * Shows the project list as cards and turns taps, popup-menu picks, delete confirmations and drags
 * into calls on the listeners it was given. setItems supplies the list, onBindViewHolder fills
 * each card and wires its buttons, and onMove reorders that same list while reporting each step to
 * the TrackerCallback. Menu and delete handlers act on the list first (toggling the archived flag,
 * removing the row) and only then call IndexedItemListener, so the listener receives the
 * already-changed Project. A static hideDetails flag, set by the constructor, makes both binding
 * and the view holder hide every line except name, color and client.
 */
package com.nortaria.timetracker.projects;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nortaria.timetracker.App;
import com.nortaria.timetracker.Formats;
import com.nortaria.timetracker.R;
import com.nortaria.timetracker.UpgradeActivity;
import com.nortaria.timetracker.database.ProjectTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.BillingHelper;
import com.nortaria.timetracker.nortaria.IndexedItemListener;
import com.nortaria.timetracker.nortaria.LongItemListener;
import com.nortaria.timetracker.nortaria.NamedEntry;
import com.nortaria.timetracker.nortaria.attachments.Attachment;
import com.nortaria.timetracker.nortaria.attachments.AttachmentsActivity;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.util.Collections;
import java.util.List;

/**
 * Acts as the SwipeCallbacks target: a touch helper calls onMove for each step of a drag and
 * onDragFinished when the drag ends.
 */
public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> implements SwipeCallbacks {

    /**
     * Static so the static ProjectViewHolder can read it; every adapter instance shares it, and
     * the last one constructed decides its value.
     */
    private static boolean hideDetails;
    private IndexedItemListener actionListener;
    private LongItemListener pickListener;
    private Activity activity;
    /**
     * Null until setItems is called; getItemCount then reports 0, so nothing is bound before data
     * arrives.
     */
    private List<Project> items;
    /**
     * Receives each drag step and the end-of-drag signal; see onMove and onDragFinished.
     */
    private final TrackerCallback sortListener;
    private FragmentManager fragmentManager;

    public ProjectsAdapter(IndexedItemListener actionListener,
                           LongItemListener pickListener,
                           Activity activity,
                           boolean hideDetails,
                           TrackerCallback sortListener,
                           FragmentManager fragmentManager) {

        this.actionListener = actionListener;
        this.pickListener = pickListener;
        this.activity = activity;
        this.hideDetails = hideDetails;
        this.sortListener = sortListener;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the list map to 0 rather than throwing.
        return (position >= 0 && position <= items.size() - 1) ? items.get(position).getId() : 0;
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_item, parent, false);
        ProjectViewHolder holder = new ProjectViewHolder(view);
        return holder;
    }

    public void onBindViewHolder(final ProjectViewHolder holder, final int position) {

        // Bound position is used for display only; the click handlers below read the position
        // again when they fire.
        final Project project = items.get(position);

        holder.nameText.setText(items.get(position).getName());
        holder.colorView.setBackgroundColor(items.get(position).getColor());
        holder.clientText.setText(items.get(position).getClientName());

        // The tasks line appears only when the project has at least one task and details are not
        // hidden; otherwise it is set to GONE, so a recycled card does not keep an earlier
        // project's text.
        if (project.getTaskCount() != 0 && !hideDetails) {

            // Renders as the tasks label followed by the total, active and completed counts joined
            // by bullets, e.g. "Tasks 5 • 3 • 2".
            holder.tasksText.setText(AppUtils.getStringResource(R.string.tasks) + " " +

                    project.getTaskCount() + " \u2022 " +
                    project.getActiveTaskCount() + " \u2022 " +
                    project.getCompletedTaskCount());

            holder.tasksText.setVisibility(View.VISIBLE);

        } else {
            holder.tasksText.setVisibility(View.GONE);
        }

        // A start date of 0 is treated as having no period, and the line is hidden.
        if (project.getStartDate() != 0 && !hideDetails) {

            holder.periodText.setVisibility(View.VISIBLE);

            String startDate = DateFormat.getDateFormat(App.getAppContext()).format(project.getStartDate());
            String endDate = DateFormat.getDateFormat(App.getAppContext()).format(project.getEndDate());
            // Whole days between end and start, truncated: 86,400,000 ms make one day, so a span
            // of 10.5 days shows as "10".
            String days = Long.toString((project.getEndDate() - project.getStartDate()) / (1000 * 60 * 60 * 24));

            holder.periodText.setText(startDate + " - " + endDate + " , " + AppUtils.getStringResource(R.string.days) + " " + days);

        } else {
            holder.periodText.setVisibility(View.GONE);
        }

        // Duration and cost are shown only for a nonzero duration, and cost only when the project
        // is billable, so a non-billable project with time shows its duration alone.
        if (project.getDuration() != 0 && !hideDetails) {

            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(Formats.formatDuration(project.getDuration()));

            if (project.isBillable()) {
                holder.costText.setText(AppUtils.formatCurrency(project.getCost()));
                holder.costText.setVisibility(View.VISIBLE);
            } else {
                holder.costText.setVisibility(View.GONE);
            }

        } else {
            holder.durationText.setVisibility(View.GONE);
            holder.costText.setVisibility(View.GONE);
        }

        // Tapping the card reports a pick; the fragment then forwards it to its activity or opens
        // the project's tasks.
        CardView cardView = (CardView) holder.rootView.findViewById(R.id.project_cardView);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NO_POSITION means the row is being removed or the layout is pending, so the
                // click is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                pickListener.onItemPicked(getItemId(position), (NamedEntry) items.get(position));
            }
        });

        FrameLayout menuFrame = (FrameLayout) holder.rootView.findViewById(R.id.button_frame);
        menuFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read at click time: moves and deletes shift rows without binding them again.
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                final View menuView = v.findViewById(R.id.project_menu);
                PopupMenu popup = new PopupMenu(v.getContext(), menuView);
                popup.getMenuInflater().inflate(R.menu.project_menu, popup.getMenu());

                // The archive entry reads "Restore" for an archived project, and the same menu id
                // then drives the restore path below.
                Project project = items.get(position);

                if (project.isArchived()) {
                    MenuItem archiveItem = popup.getMenu().findItem(R.id.action_archive);
                    archiveItem.setTitle(R.string.restore);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Archiving is always allowed; only restoring is checked against the plan
                        // limit.
                        if (item.getItemId() == R.id.action_archive) {

                            boolean allow = true;

                            // Restoring an archived project counts against the project limit of the plan
                            if (items.get(position).isArchived()) {

                                // Owning "pro_version" lifts the limit entirely.
                                if (BillingHelper.isOwned("pro_version")) {
                                    allow = true;

                                } else if (BillingHelper.isOwned("standard_version")) {

                                    // With "standard_version" the active project count must stay
                                    // below App.syncIntervalMinutes, so with a value of 5 and 5
                                    // active projects the restore is refused.
                                    if (new ProjectTable().getActiveCount() < App.syncIntervalMinutes) {
                                        allow = true;
                                    } else {
                                        allow = false;
                                    }

                                } else {

                                    // Without either purchase the active count is compared against
                                    // App.dbVersion instead.
                                    if (new ProjectTable().getActiveCount() < App.dbVersion) {
                                        allow = true;
                                    } else {
                                        allow = false;
                                    }
                                }


                            } else {
                                allow = true;
                            }


                            if (allow) {

                                // The flag is flipped before the callback because the fragment
                                // stores the Project exactly as passed, so this toggle is the
                                // change that gets saved.
                                items.get(position).setArchived(!items.get(position).isArchived());
                                actionListener.onIndexedItemSelected(position, item.getItemId(), items.get(position));

                            } else {

                                // A refused restore opens the upgrade screen, and the project
                                // stays archived.
                                Intent intent = new Intent(activity, UpgradeActivity.class);
                                activity.startActivity(intent);
                            }


                        } else if (item.getItemId() == R.id.action_delete) {

                            // Deleting waits for confirmation; position was captured when the menu
                            // opened, not when OK is pressed.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setTitle(R.string.delete_project);

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The guard stops a remove on an index the list no longer
                                    // has, e.g. after an earlier delete shortened it.
                                    if (position >= 0 && position <= items.size() - 1) {

                                        // The row is removed and the view notified before the
                                        // callback, so the listener gets the removed Project while
                                        // the list already lacks it.
                                        Project project = items.remove(position);
                                        notifyItemRemoved(position);
                                        actionListener.onIndexedItemSelected(position, R.id.action_delete, project);
                                    }
                                }

                            });

                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });

                            builder.create().show();


                        } else if (item.getItemId() == R.id.action_edit) {

                            // Editing leaves the list alone; the fragment opens the edit screen
                            // for the project's id.
                            Project project = items.get(position);
                            actionListener.onIndexedItemSelected(position, item.getItemId(), project);
                        }

                        // Each item counts as handled, including ids no branch matches.
                        return true;
                    }
                });

                popup.show();
            }
        });

        ImageButton attachmentsButton = (ImageButton) holder.rootView.findViewById(R.id.attachments_button);
        attachmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;
                Intent intent = new Intent(activity, AttachmentsActivity.class);

                // The owner kind is sent as the ordinal of Attachment.AttachmentOwner.Project, and
                // the row id from getItemId names the owning project.
                intent.putExtra("attachmentKind", Attachment.AttachmentOwner.Project.ordinal());
                intent.putExtra("attachmentId", getItemId(position));
                intent.putExtra("attachmentName1", items.get(position).getName());
                intent.putExtra("attachmentName2", items.get(position).getClientName());

                activity.startActivity(intent);
            }
        });
    }

    public void setItems(List<Project> newItems) {
        // The adapter keeps this reference and removes and swaps entries in it directly during
        // deletes and drags.
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public void onDragFinished() {
        // -33 tells the listener that dragging has ended
        sortListener.onItemMoved(-33, -33, -33, -33);
    }

    @Override
    public boolean onMove(int fromPosition, int toPosition) {

        // Reported before any swap, so the listener sees the ids and sort ids the two positions
        // hold before this step.
        sortListener.onItemMoved(getItemId(fromPosition), getSortId(fromPosition), getItemId(toPosition), getSortId(toPosition));

        // Moves the item one place at a time: from 1 to 3 runs swapItems(1,2) then swapItems(2,3),
        // leaving the moved item at 3 and shifting the others up by one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++)
                swapItems(i, i + 1);
        } else {
            for (int i = fromPosition; i > toPosition; i--)
                swapItems(i, i - 1);
        }

        // One move notification covers the whole chain of swaps.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * The sort ids stay with the places, as moveProject leaves them in the database, so a later
     * step of the same drag reads the values the rows now have.
     */
    private void swapItems(int first, int second) {
        // For positions holding A with sort id 4 and B with sort id 7, A ends up with 7 and B with
        // 4 before the entries trade places, so position first still holds 4 and position second
        // 7.
        long sortId = items.get(first).getSortId();
        items.get(first).setSortId(items.get(second).getSortId());
        items.get(second).setSortId(sortId);
        Collections.swap(items, first, second);
    }

    @Override
    public void onSwiped(int position, int direction) {
    }

    /**
     * Out-of-range positions give 0, like getItemId, so onMove can be called with either position
     * off the list without throwing.
     */
    public long getSortId(int position) {
        return (position >= 0 && position <= items.size() - 1) ? items.get(position).getSortId() : 0;
    }

    /**
     * Holds the card's text views; the click listeners are attached in onBindViewHolder, not here.
     */
    public static class ProjectViewHolder extends SwipeViewHolder {

        public TextView nameText;
        public TextView colorView;
        public TextView clientText;
        public TextView tasksText;
        public TextView periodText;
        public TextView durationText;
        public TextView costText;

        /**
         * Kept to look up the card, menu frame and attachments button at bind time.
         */
        private View rootView;

        ProjectViewHolder(View view) {

            super(view);

            nameText = (TextView) view.findViewById(R.id.project_name);
            colorView = (TextView) view.findViewById(R.id.project_color);
            clientText = (TextView) view.findViewById(R.id.client_name);

            tasksText = (TextView) view.findViewById(R.id.tasks_label);
            periodText = (TextView) view.findViewById(R.id.period_label);
            durationText = (TextView) view.findViewById(R.id.duration);
            costText = (TextView) view.findViewById(R.id.cost);

            rootView = view;

            // Compact card: only name, color and client are shown
            if (hideDetails) {

                // Applied once at construction from the static flag; onBindViewHolder also checks
                // the flag before showing detail lines, so they stay hidden on rebinding.
                ImageButton attachmentsButton = (ImageButton) view.findViewById(R.id.attachments_button);
                attachmentsButton.setVisibility(View.GONE);

                FrameLayout menuFrame = (FrameLayout) view.findViewById(R.id.button_frame);
                menuFrame.setVisibility(View.GONE);

                View delimiter = view.findViewById(R.id.delimiter);
                delimiter.setVisibility(View.GONE);

                tasksText.setVisibility(View.GONE);
                periodText.setVisibility(View.GONE);
                costText.setVisibility(View.GONE);
                durationText.setVisibility(View.GONE);
            }
        }
    }
}
