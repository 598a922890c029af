/*
 * Shows the task list in a RecyclerView and turns swipe and drag gestures into list changes that
 * it reports to a TrackerCallback. The list comes from setTasks and is then changed in place.
 * onMove reorders it and exchanges sort ids. A swipe to the end toggles a task's completion. A
 * swipe to the start runs DeleteTaskTask, which checks in the background whether the task may be
 * deleted before it removes the row. Positions out of range read as id 0 and sort id 0 rather than
 * failing.
 */
package com.nortaria.timetracker.tasks;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timetracker.R;
import com.nortaria.timetracker.database.TaskTable;
import com.nortaria.timetracker.nortaria.AppUtils;
import com.nortaria.timetracker.nortaria.a.SwipeCallbacks;
import com.nortaria.timetracker.nortaria.a.SwipeStateListener;
import com.nortaria.timetracker.nortaria.a.SwipeViewHolder;
import com.nortaria.timetracker.nortaria.a.TrackerCallback;

import java.util.Collections;
import java.util.List;

public class TaskAdapter extends RecyclerView.Adapter implements SwipeCallbacks{
    private List<Task> tasks;
    private final TrackerCallback listener;
    Activity activity;

    public TaskAdapter(TrackerCallback listener, Activity activity){
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list, before setTasks is first called, counts as empty.
        return tasks != null ? tasks.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Any position outside 0..size-1 yields id 0 instead of an exception.
        if(position < 0 || position > tasks.size()-1)
            return 0;

        return tasks.get(position).getId();
    }

    public TaskViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TaskViewHolder) holder, position);
    }

    public void bindViewHolder(TaskViewHolder holder, int position) {
        holder.nameView.setText(tasks.get(position).getName());
        holder.colorView.setBackgroundColor(tasks.get(position).getColor());
        // Only the completion flag reaches the swipe holder, as showReturnIcon; name and color
        // fill the two text views.
        holder.showReturnIcon = tasks.get(position).isCompleted();
    }

    public void setTasks(List<Task> tasks){
        // The adapter keeps this list itself, not a copy, and later swaps and removes entries in
        // it.
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public static class TaskViewHolder extends SwipeViewHolder implements SwipeStateListener{

        public TextView nameView, colorView;

        /**
         * Looks up the name and color texts, the delete and complete action layouts, and the
         * content layout that moves during a swipe.
         */
        TaskViewHolder(View view){
            super(view);

            nameView = (TextView) view.findViewById(R.id.task_name);
            colorView = (TextView) view.findViewById(R.id.task_color);
            leftActionView = (LinearLayout) view.findViewById(R.id.task_item_delete);
            rightActionView = (LinearLayout) view.findViewById(R.id.item_complete);
            contentView = (RelativeLayout) view.findViewById(R.id.task_swipable_content);
        }

        @Override
        public void onSwipeStarted(){
            // A plain opaque background replaces the drawable while the row is swiped.
            contentView.setBackgroundColor(Color.argb(255,245,245,245));
        }

        @Override
        public void onViewReleased(){
            contentView.setBackgroundResource(R.drawable.custom_bg);
            // Clearing the translation puts the content back at its resting position after
            // release; without it the row would stay shifted.
            contentView.setTranslationX(0);
        }
    }

    @Override
    public void onDragFinished() {
        // -33 marks the end of a drag
        listener.onItemMoved( -33, -33, -33, -33);
    }

    @Override
    public boolean onMove(int fromPosition, int toPosition) {
        // The listener is told first, while both ids and sort ids still sit at their old
        // positions.
        listener.onItemMoved(getItemId(fromPosition), getSortIdAt(fromPosition), getItemId(toPosition), getSortIdAt(toPosition));
        // The table now gives the moved task the target's sort id and shifts the target towards the
        // moved task's old one; the two swap here too, so a drag that turns back sends true values.
        long movedSortId = getSortIdAt(fromPosition);
        tasks.get(fromPosition).setSortId(getSortIdAt(toPosition));
        tasks.get(toPosition).setSortId(movedSortId);

        // Moves one item by adjacent swaps so the rows in between shift by one: from 1 to 3,
        // [A,B,C,D] becomes [A,C,B,D] and then [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(tasks, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(tasks, i, i-1);
            }
        }
        this.notifyItemMoved(fromPosition, toPosition);
        // Returning true tells the touch helper that the move was accepted.
        return true;
    }

    @Override
    public void onSwiped(int position, int direction){
            // A swipe reported for a position outside the list is ignored.
            if(position < 0 || position > tasks.size()-1)
                return;
            if(direction == ItemTouchHelper.START) {
                // The row is not removed yet; the delete check runs off the main thread and
                // decides in onPostExecute.
                new DeleteTaskTask().execute(getItemId(position));
            }
            else{
                // Any other direction flips completion in the list first, then reports the new
                // value with the row's id.
                tasks.get(position).setCompleted(!tasks.get(position).isCompleted());
                listener.onToggled(getItemId(position), tasks.get(position).isCompleted());
            }
    }

    public Task getTask(int position){
        return tasks.get(position);
    }

    public long getSortIdAt(int position){
        // Same bounds rule as getItemId: 0 for positions outside the list.
        if(position < 0 || position > tasks.size()-1)
            return 0;

        return tasks.get(position).getSortId();
    }

    /**
     * Asks TaskTable whether the given task id may be deleted; a null answer means yes, and any
     * other string is the reason shown to the user.
     */
    class DeleteTaskTask extends AsyncTask<Long, Void, String> {

        /**
         * Kept so onPostExecute can find the row again after the background call.
         */
        private long id;

        @Override
        protected String doInBackground(Long... params) {
            // The id was read from the list on the main thread, when the row was swiped.
            this.id = params[0];
            return TaskTable.checkForDelete(id);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result == null){
                // The list may have changed while the check ran, so the row is looked up by its id.
                int position = -1;
                for(int i = 0; i < tasks.size(); i++)
                    if(tasks.get(i).getId() == id) position = i;
                if(position < 0)
                    return;
                Task task = tasks.remove(position);
                notifyItemRemoved(position);
                // The removed Task object goes to the listener, which keeps it so the removal can
                // be undone.
                listener.onItemRemoved(task, task.getId());
            }else{
                // A refused delete redraws every row, which brings the swiped row back, and then
                // shows the reason after the unable_delete text.
                notifyDataSetChanged();
                AppUtils.showSimpleDialog(activity, "", AppUtils.getStringResource(R.string.unable_delete) +" "+result);
            }
        }
    }
}
