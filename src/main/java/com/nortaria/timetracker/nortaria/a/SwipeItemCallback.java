/*
 * Adapts ItemTouchHelper to rows built on SwipeViewHolder: rows can be dragged up or down and, if
 * enabled, swiped in the directions given to the constructor. During a swipe, onChildDraw slides
 * only the holder's contentView and paints a gray strip behind it. Which of the two action views
 * shows depends on the swipe side and on swipeLeftFirst. Swipes, moves and the end of a drag go to
 * a SwipeCallbacks as adapter positions, while holders implementing SwipeStateListener learn when
 * a gesture starts and when clearView releases them. Every holder passed in is cast to
 * SwipeViewHolder, so adapters using this callback must create that type.
 */
package com.nortaria.timetracker.nortaria.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import com.nortaria.timetracker.R;

public class SwipeItemCallback extends ItemTouchHelper.Callback {

    /**
     * Receives swipe, move and drag-finished events, always as adapter positions rather than
     * holders.
     */
    private final SwipeCallbacks callbacks;
    private boolean longPressDragEnabled = false;
    private boolean itemSwipeEnabled = false;
    /**
     * ItemTouchHelper direction flags, for example LEFT | RIGHT; getMovementFlags drops them to 0
     * for rows that cannot be swiped.
     */
    private int swipeDirs = 0;

    public SwipeItemCallback(SwipeCallbacks callbacks, boolean longPressDragEnabled, boolean itemSwipeEnabled, int swipeDirections) {
        this.callbacks = callbacks;
        this.longPressDragEnabled = longPressDragEnabled;
        this.itemSwipeEnabled = itemSwipeEnabled;
        this.swipeDirs = swipeDirections;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Throws ClassCastException for any holder not derived from SwipeViewHolder.
        SwipeViewHolder swh = (SwipeViewHolder) viewHolder;

        int sd = swipeDirs;

        // no swipe directions without a left action view or while swiping is disabled
        if (swh.leftActionView == null || swh.swipeDisabled) {
            sd = 0;
        }

        // Drag directions are UP | DOWN for every row; whether a long press starts a drag is
        // decided separately by isLongPressDragEnabled.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, sd);
    }

    /**
     * Draws the swipe by hand instead of letting the superclass translate the whole item: only
     * contentView moves by dX, uncovering the gray strip and an action view beneath it.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {

        // Only a swipe gets the custom drawing below. Every other state falls through to the
        // superclass drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            Paint p = new Paint();

            SwipeViewHolder swh = (SwipeViewHolder) viewHolder;

            // When swipeLeftFirst is false, a right swipe reveals rightActionView and a left swipe
            // reveals leftActionView; when it is true, the two sides swap.
            if (!swh.swipeLeftFirst) {

                if (dX > 0) {

                    p.setColor(Color.LTGRAY);
                    // The strip fills the uncovered area: for an item at left 0 and a dX of 300,
                    // it spans x 0 to 300.
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);

                    swh.contentView.setTranslationX(dX);

                    swh.leftActionView.setVisibility(View.GONE);

                    // Action views show only while the finger is down; once it is released and the
                    // row settles or springs back, they are hidden.
                    if(isCurrentlyActive && swh.rightActionView != null){

                        ImageView completeActionIcon = (ImageView) swh.rightActionView.findViewById(R.id.item_complete_img);

                        // rightActionView must contain item_complete_img; showReturnIcon selects
                        // the return icon, otherwise the turned-in icon is used.
                        if(swh.showReturnIcon){
                            completeActionIcon.setImageResource(R.drawable.ic_assignment_return_black_24dp);
                        }
                        else{
                            completeActionIcon.setImageResource(R.drawable.ic_assignment_turned_in_black_24dp);
                        }

                        swh.rightActionView.setVisibility(View.VISIBLE);
                    }
                    else if (swh.rightActionView != null) {
                        swh.rightActionView.setVisibility(View.GONE);
                    }

                } else {

                    p.setColor(Color.LTGRAY);
                    // For negative dX on a 1080-wide item at left 0, a dX of -300 gives a strip
                    // from x 780 to 1080. A dX of 0 also lands in this branch and gives an empty
                    // strip.
                    c.drawRect(itemView.getRight() + dX, itemView.getTop(),
                            itemView.getRight(), itemView.getBottom(), p);

                    swh.contentView.setTranslationX(dX);

                    // rightActionView may be null in any branch; leftActionView is used without a
                    // check, as a row without it gets no swipe directions.
                    if (swh.rightActionView != null) {
                        swh.rightActionView.setVisibility(View.GONE);
                    }

                    if(isCurrentlyActive){
                        swh.leftActionView.setVisibility(View.VISIBLE);
                    }
                    else{
                        swh.leftActionView.setVisibility(View.GONE);
                    }
                }

            } else {
                // Mirrored layout: a right swipe now reveals leftActionView instead of
                // rightActionView.
                if (dX > 0) {

                    p.setColor(Color.LTGRAY);
                    c.drawRect(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom(), p);

                    swh.contentView.setTranslationX(dX);

                    if (swh.rightActionView != null) {
                        swh.rightActionView.setVisibility(View.GONE);
                    }

                    if(isCurrentlyActive){
                        swh.leftActionView.setVisibility(View.VISIBLE);
                    }
                    else{
                        swh.leftActionView.setVisibility(View.GONE);
                    }

                } else {

                    p.setColor(Color.LTGRAY);
                    c.drawRect(itemView.getRight() + dX, itemView.getTop(),
                            itemView.getRight(), itemView.getBottom(), p);

                    swh.contentView.setTranslationX(dX);

                    swh.leftActionView.setVisibility(View.GONE);

                    if(isCurrentlyActive && swh.rightActionView != null){

                        ImageView completeActionIcon = (ImageView) swh.rightActionView.findViewById(R.id.item_complete_img);

                        if(swh.showReturnIcon){
                            completeActionIcon.setImageResource(R.drawable.ic_assignment_return_black_24dp);
                        }
                        else{
                            completeActionIcon.setImageResource(R.drawable.ic_assignment_turned_in_black_24dp);
                        }

                        swh.rightActionView.setVisibility(View.VISIBLE);
                    }
                    else if (swh.rightActionView != null) {
                        swh.rightActionView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Drag and idle states keep the default drawing, which moves the whole item view by dX
            // and dY.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item's position is not
     * yet known; that value is passed on unchanged.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        callbacks.onSwiped(viewHolder.getAdapterPosition(), direction);
    }

    // ProjectsFragment passes true, false for reordering; the swipe-to-delete lists pass false,
    // true.
    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    /**
     * Set when a drag begins, so onDragFinished fires once on the next return to idle. A return to
     * idle after any other state does not fire it.
     */
    private boolean dragging = false;

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state counts as a start, a drag as well as a swipe. The instanceof test is
        // also false for the null holder that comes with the idle state.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE &&
                viewHolder instanceof SwipeStateListener) {
            ((SwipeStateListener) viewHolder).onSwipeStarted();
        }

        // report a finished drag once the state is back to idle
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            dragging = true;
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && dragging) {
            callbacks.onDragFinished();
            dragging = false;
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return itemSwipeEnabled;
    }

    /**
     * Positions go to callbacks.onMove, which has to reorder and notify the adapter itself;
     * returning false keeps ItemTouchHelper from calling onMoved.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        callbacks.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Pairs with onSwipeStarted in onSelectedChanged(); only holders implementing
        // SwipeStateListener get either call.
        if (viewHolder instanceof SwipeStateListener) {
            ((SwipeStateListener) viewHolder).onViewReleased();
        }
    }
}
