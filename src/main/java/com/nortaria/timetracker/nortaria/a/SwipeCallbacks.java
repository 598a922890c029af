package com.nortaria.timetracker.nortaria.a;

public interface SwipeCallbacks {
    void onDragFinished();
    boolean onMove(int src, int trg);
    /**
     * action is the state value SwipeItemCallback receives, passed on unchanged.
     */
    void onSwiped(int pos, int action);
}
