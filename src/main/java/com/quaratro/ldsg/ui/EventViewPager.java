/*
 * An outer ViewPager that stays out of swipes that begin over a nested ViewPager. Its canScroll
 * override tells the drag handling that any nested pager can always scroll, so the inner pager
 * gets the horizontal drag.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager that leaves horizontal scrolling to nested ViewPagers
 * <p>
 */
public class EventViewPager extends ViewPager {

    /*======================================================================================
     * Constructors
     * ====================================================================================*/
    public EventViewPager(Context context) {
        super(context);
    }

    public EventViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /*======================================================================================
     * Methods
     * ====================================================================================*/
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // For itself and for non-pager children, the default scroll test is used. Any other
        // ViewPager is reported as scrollable in every direction, so this pager never intercepts a
        // drag starting over it, even at the inner pager's last page.
        if (v == this || !(v instanceof ViewPager)) {
            return super.canScroll(v, checkV, dx, x, y);
        }

        return true;
    }
}
