/*
 * Extends ViewPager with a flag that, when false, makes both touch hooks return false so the pager
 * neither claims nor handles drag gestures; when true it defers to the standard behaviour. The
 * flag starts true and can be changed at runtime.
 */
package net.belrinex.speedlimit;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//Custom view pager to disable swipe
public class SpeedLimitViewPager extends ViewPager {

    private boolean mPagingEnabled=true;

    public SpeedLimitViewPager(Context context) {
        super(context);
    }

    public SpeedLimitViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.mPagingEnabled = pagingEnabled;
    }

    public boolean getPagingEnabled() {
        return this.mPagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.mPagingEnabled==true)
        {
            return super.onTouchEvent(event);
        } else
        {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.mPagingEnabled==true)
        {
            return super.onInterceptTouchEvent(event);
        }else
        {
            // Returning false leaves the touch with child views instead of the pager taking it for
            // a swipe.
            return false;
        }
    }
}
