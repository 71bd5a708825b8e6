package widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable images: while not swipeable it leaves every touch to the page, so a
 * zoomed image pans instead of changing page. It also swallows the IllegalArgumentException that
 * ViewPager throws on some multi-touch sequences.
 */
public class HackyViewPager extends ViewPager {

    private boolean swipeable = true;

    public HackyViewPager(Context context) {
        super(context);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeable)
            return false;
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }
}
