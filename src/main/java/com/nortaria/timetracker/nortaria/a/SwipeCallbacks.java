package com.nortaria.timetracker.nortaria.a;

public interface SwipeCallbacks {
    void onDragFinished();
    boolean onMove(int src, int trg);
    /**
     * direction is the swipe direction SwipeItemCallback receives, passed on unchanged.
     */
    void onSwiped(int position, int direction);
}
