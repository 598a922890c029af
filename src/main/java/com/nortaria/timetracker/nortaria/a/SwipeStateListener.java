/*
 * Lets a view holder react when SwipeItemCallback starts a drag or swipe on it and when it is
 * released.
 */
package com.nortaria.timetracker.nortaria.a;

public interface SwipeStateListener {
    void onSwipeStarted();
    void onViewReleased();
}
