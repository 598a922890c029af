/*
 * Base holder for swipeable rows. SwipeItemCallback slides contentView over the two action views
 * and reads the flags to disable swiping, swap sides and pick the right view's icon. Subclasses
 * assign these public fields.
 */
package com.nortaria.timetracker.nortaria.a;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class SwipeViewHolder extends RecyclerView.ViewHolder{

    public ViewGroup leftActionView;
    public ViewGroup rightActionView;
    public ViewGroup contentView;

    public boolean swipeDisabled;

    public boolean swipeLeftFirst;
    //for right view
    public boolean showReturnIcon;

    public SwipeViewHolder(View itemView) {
        super(itemView);
    }
}
