/*
 * Reports taps on RecyclerView rows without consuming any touch. Events over a row are fed to a
 * GestureDetector whose onSingleTapUp returns true, so only the up event ending a single tap calls
 * onItemClick with the row view and its adapter position. Returning false leaves scrolling,
 * swiping and dragging to the RecyclerView and any ItemTouchHelper.
 */
package com.nortaria.timetracker.nortaria.a;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {

    GestureDetector gestureDetector;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public SwipeTouchListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Coordinates are in RecyclerView space. Over empty space no child is found, and because
        // of the short-circuit the detector never sees that event.
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && listener != null &&
                gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
}
