/*
 * Hides the floating action button while content scrolls down and shows it again when scrolling
 * goes back up. onStartNestedScroll opts into every vertical scroll so that onNestedScroll
 * receives the consumed distances it acts on.
 */
package com.nortaria.timetracker.nortaria;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("unused")

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    /**
     * This two-argument constructor is what lets the behavior be named in a layout's behavior
     * attribute.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab,
                                       View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // A dyConsumed above 0, such as 12, means the list moved toward its end and hides the
        // button; a negative value such as -12 shows it again if it was hidden.
        if (dyConsumed > 0 && fab.getVisibility() == View.VISIBLE) {
            // hide() leaves the button GONE, and CoordinatorLayout sends no more scroll calls to a
            // GONE child, so it is made INVISIBLE to be shown again on the way back up.
            fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && fab.getVisibility() != View.VISIBLE) {
            fab.show();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton
            fab, View directTargetChild, View target, int nestedScrollAxes) {
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll
                (coordinatorLayout, fab, directTargetChild, target, nestedScrollAxes);
    }
}
