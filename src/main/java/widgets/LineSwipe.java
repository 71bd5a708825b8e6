/*
 * Touch handling decides when this frame takes a gesture from its child. onInterceptTouchEvent
 * watches moves while the child is at its top, and once checkDrag sets dragging it returns true,
 * so the rest of the gesture goes to onTouchEvent. onTouchEvent turns finger travel into pull, and
 * on release compares pull with threshold to enter refreshing and call the listener. dispatchDraw
 * reads pull and refreshing to paint over the children. Both touch handlers share downX, downY,
 * dragging and pull; refreshing ends only through setRefreshing, and while it is set both handlers
 * decline every event.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brirenex.cavagrande.R;

/**
 * Pull-to-refresh container for one scrolling child. Pulling down while the child is at its top
 * draws a line growing from the centre at progressBarTop; released past the threshold it starts
 * refreshing (a sliding segment) and calls the listener. Disabled, it ignores pulls.
 */
public class LineSwipe extends FrameLayout {

    /**
     * Length of one sweep of the refreshing segment, from just off the left edge to just off the
     * right.
     */
    private static final long SWEEP_MS = 1200;

    private SwipeRefreshLayout.OnRefreshListener listener;
    private boolean refreshing;
    private int progressBarTop;
    private final int touchSlop;
    /**
     * Pull in pixels needed to start refreshing, and also the pull at which the growing line
     * reaches full width; 80 dp is 160 px at density 2.
     */
    private final float threshold;
    private final float lineHeight;
    private final Paint paint = new Paint();
    /**
     * downY is moved to the finger when the drag starts, so pull is measured from that point.
     */
    private float downX, downY;
    private boolean dragging;
    private float pull;

    public LineSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 80 * density;
        lineHeight = 3 * density;
        paint.setColor(ContextCompat.getColor(context, R.color.actionbar_color));
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Clears any leftover pull so the growing line is not drawn once refreshing stops.
        pull = 0;
        invalidate();
    }

    /**
     * y of the line, in pixels from the top of this view.
     */
    public void setProgressBarTop(int top) {
        progressBarTop = top;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Dropping a drag in progress on disable hides the line; refreshing is left as it is.
        if (!enabled)
            reset();
    }

    private boolean canChildScrollUp() {
        View child = getChildAt(0);
        // Only the first child is checked; with no child this is false, so pulls are allowed.
        return child != null && child.canScrollVertically(-1);
    }

    private void reset() {
        dragging = false;
        pull = 0;
        invalidate();
    }

    /**
     * Starts the drag once the finger has gone down by more than the touch slop, mostly vertically.
     */
    private void checkDrag(MotionEvent ev) {
        float dy = ev.getY() - downY;
        if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
            dragging = true;
            // Rebasing downY makes pull start at 0 instead of jumping by the slop. With a slop of
            // 16, dy 20 and dx 5 starts a drag, but dy 20 and dx 25 does not.
            downY = ev.getY();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the whole event with the child, so it scrolls normally while it
        // is not at its top.
        if (!isEnabled() || refreshing || canChildScrollUp())
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    checkDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once this is true the framework sends the rest of the gesture to onTouchEvent and a
        // cancel to the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Claiming the down only when the child is at its top makes this view receive the
                // following moves; this path runs when no child took the down.
                return !canChildScrollUp();
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    checkDrag(ev);
                else {
                    // Moving above the drag start clamps pull to 0 rather than letting it go
                    // negative.
                    pull = Math.max(0, ev.getY() - downY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Read before reset, because reset zeroes both dragging and pull.
                boolean start = dragging && pull >= threshold;
                reset();
                if (start) {
                    // Set before the callback, so a listener that calls setRefreshing(false) at
                    // once is not overridden.
                    refreshing = true;
                    if (listener != null)
                        listener.onRefresh();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the line lies on top of them.
        super.dispatchDraw(canvas);
        int w = getWidth();
        if (refreshing) {
            float seg = w / 3f;
            // x runs from -seg to w over each SWEEP_MS. With w 900 and seg 300, 600 ms into a
            // sweep gives 1200 * 600 / 1200 - 300 = 300, so the segment spans 300 to 600.
            float x = (w + seg) * (SystemClock.uptimeMillis() % SWEEP_MS) / SWEEP_MS - seg;
            canvas.drawRect(x, progressBarTop, x + seg, progressBarTop + lineHeight, paint);
            // Another frame is requested only while refreshing, so the sweep stops after
            // setRefreshing(false) redraws.
            postInvalidateOnAnimation();
        } else if (pull > 0) {
            // The half-width grows with pull and stops at w / 2. With w 900 and threshold 160, a
            // pull of 80 gives 225, a line from 225 to 675.
            float half = w * Math.min(1f, pull / threshold) / 2;
            canvas.drawRect(w / 2f - half, progressBarTop, w / 2f + half, progressBarTop + lineHeight, paint);
        }
    }
}
