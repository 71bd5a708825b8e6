package com.brirenex.fuudly.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.R;

/**
 * Two-position switch: a knob that sits on the left or the right half of a rounded track, with an
 * optional icon drawn in each half. A tap moves the knob to the other side and tells the
 * listener; the moveTo methods set the side from code. It starts on the left.
 */
public class CustomSwitch extends View {

    public interface onSwitchChangrListener {
        /**
         * Called after a tap, with true when the knob is now on the left.
         */
        void onSwitchChanged(boolean isOnLeft);
    }

    private onSwitchChangrListener mListener;
    private Drawable leftImage, rightImage;
    private boolean onLeft = true;
    // Knob position drawn: 0 is the left half, 1 the right half; in between while animating.
    private float position = 0;
    private ValueAnimator animator;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CustomSwitch(Context context) {
        super(context);
        init();
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        trackPaint.setColor(getResources().getColor(R.color.gray_light));
        knobPaint.setColor(getResources().getColor(R.color.primary));
        setClickable(true);
    }

    public void setLeftImageResource(int resId) {
        leftImage = getResources().getDrawable(resId);
        requestLayout();
        invalidate();
    }

    public void setRightImageResource(int resId) {
        rightImage = getResources().getDrawable(resId);
        requestLayout();
        invalidate();
    }

    public void setOnSwitchChangeListener(onSwitchChangrListener listener) {
        mListener = listener;
    }

    public boolean isOnLeft() {
        return onLeft;
    }

    public void moveToLeft() {
        moveToLeft(true, false);
    }

    public void moveToRight() {
        moveToRight(true, false);
    }

    /**
     * @param animate slide the knob instead of jumping
     * @param notify  also call the listener, as a tap does
     */
    public void moveToLeft(boolean animate, boolean notify) {
        move(true, animate, notify);
    }

    public void moveToRight(boolean animate, boolean notify) {
        move(false, animate, notify);
    }

    private void move(boolean left, boolean animate, boolean notify) {
        onLeft = left;
        float target = left ? 0 : 1;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (animate) {
            animator = ValueAnimator.ofFloat(position, target);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    position = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            position = target;
            invalidate();
        }
        if (notify && mListener != null) {
            mListener.onSwitchChanged(left);
        }
    }

    @Override
    public boolean performClick() {
        move(!onLeft, true, true);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each half is at least 32dp square, and grows to fit its icon with a 4dp margin.
        int margin = (int) Utils.convertDpToPixel(4, getContext());
        int side = (int) Utils.convertDpToPixel(32, getContext());
        for (Drawable d : new Drawable[]{leftImage, rightImage}) {
            if (d != null) {
                side = Math.max(side, Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight()) + 2 * margin);
            }
        }
        int width = 2 * side + getPaddingLeft() + getPaddingRight();
        int height = side + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float half = (right - left) / 2;
        float corner = (bottom - top) / 2;

        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, corner, corner, trackPaint);

        float knobLeft = left + position * half;
        rect.set(knobLeft, top, knobLeft + half, bottom);
        canvas.drawRoundRect(rect, corner, corner, knobPaint);

        drawCentered(canvas, leftImage, left, top, left + half, bottom);
        drawCentered(canvas, rightImage, left + half, top, right, bottom);
    }

    /**
     * Draws the icon at its own size in the middle of the given box, shrunk to fit if larger.
     */
    private void drawCentered(Canvas canvas, Drawable d, float l, float t, float r, float b) {
        if (d == null) {
            return;
        }
        float w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : r - l;
        float h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : b - t;
        float scale = Math.min(1, Math.min((r - l) / w, (b - t) / h));
        w *= scale;
        h *= scale;
        int x = (int) ((l + r - w) / 2);
        int y = (int) ((t + b - h) / 2);
        d.setBounds(x, y, x + (int) w, y + (int) h);
        d.draw(canvas);
    }
}
