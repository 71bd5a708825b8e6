/*
 * Shows a front layer of content over a strip of action buttons pinned to the right, and lets the
 * user drag the front layer left to uncover them. Children added by callers go into the front
 * layer, and buttons added with addActionButton go into the strip. onInterceptTouchEvent and
 * onTouchEvent share the down position, the previous x and a captured flag. A horizontal move past
 * a small trigger claims the gesture, later moves shift the front layer, and release snaps it
 * fully open or shut. setOpen jumps straight to either end.
 */
package com.brirenex.fuudly.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.brirenex.cavagrande.utils.Utils;

public class SwipeLayout extends FrameLayout {

    FrameLayout innerLayout;
    LinearLayout actionsLayout;
    private ObjectAnimator currentAnimation;
    private boolean isLocked = false;
    /**
     * Set in init to 100dp in pixels; it is both the width of the action strip and the farthest
     * left the front layer may slide.
     */
    private int MAX_OFFSET_X = 0;
    /**
     * Distance from the down point, in pixels, that a finger must pass before a drag is claimed.
     */
    private int MOVEMENT_TRIGGER = 0;
    private float downX = -1;
    /**
     * Current translation of innerLayout, kept in [-MAX_OFFSET_X, 0] by dragging and snapping; it
     * reads -1 until first set.
     */
    private float xOffset = -1;
    /**
     * X of the previous event, so each move adds only the delta since that event.
     */
    private float precX = -1;
    /**
     * True from the move that passes the trigger until up or cancel; both touch methods read and
     * write it.
     */
    private boolean wasCaptured = false;

    public SwipeLayout(Context context) {
        super(context);
        init();
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        MAX_OFFSET_X = Utils.convertDpToPixel(100);
        MOVEMENT_TRIGGER = Utils.convertDpToPixel(5);
        innerLayout = new FrameLayout(getContext());
        actionsLayout = new LinearLayout(getContext());
        actionsLayout.setOrientation(LinearLayout.VERTICAL);

        // super.addView skips this class's override, which would put these views into innerLayout;
        // the strip is added first so the front layer is drawn over it.
        super.addView(actionsLayout, -1, new FrameLayout.LayoutParams(MAX_OFFSET_X, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        super.addView(innerLayout, -1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        innerLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

    }

    /**
     * Once set, both touch handlers return false for every event; nothing in this class clears it.
     */
    public void setLocked(){
        isLocked = true;
    }

    public boolean isOpened() {
        // Open means slid past half the maximum; with MAX_OFFSET_X at 200 the threshold is -100.
        return xOffset < -((float) MAX_OFFSET_X / 2);
    }

    public void setOpen(boolean opened) {
        // Cancelled first so a running snap animation cannot later overwrite the translation set
        // here.
        stopAnimation();

        if (opened) {
            xOffset = -MAX_OFFSET_X;
        } else {
            xOffset = 0;
        }

        ViewHelper.setTranslationX(innerLayout, xOffset);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        innerLayout.setOnClickListener(onClickListener);
        // Being clickable, innerLayout consumes the down, so a swipe reaches this layout only
        // through onInterceptTouchEvent.
        innerLayout.setClickable(true);
        innerLayout.setFocusable(true);
    }

    public void addActionButton(int backgroundColor, int textColor, String text, View.OnClickListener onClickListener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setOnClickListener(onClickListener);
        button.setClickable(true);
        button.setBackgroundColor(backgroundColor);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 gives every button an equal share of the strip's height.
        actionsLayout.addView(button, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Sends every child, from XML or code, into the front layer.
        innerLayout.addView(child, index, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (isLocked) {
            return false;
        }

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:

                //save touch event
                // and let it propagate to children
                downX = event.getX();
                precX = downX;

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // motion complete w/out scrolling
                // animate position
                // reset
                wasCaptured = false;
                // Runs even when no drag happened; a tap leaves xOffset as it was, so the layer
                // settles on its current side.
                animateInPlace();
                requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_MOVE:
                // already captured, so keep intercepting
                if (wasCaptured) {
                    return true;
                }

                // not captured
                // check if moved far enough to assume a scroll
                if (Math.abs(downX - event.getX()) > MOVEMENT_TRIGGER) {
                    // capture this event (will come back to onTouchEvent() )
                    // prevent any parents from stealing events from now on
                    requestDisallowInterceptTouchEvent(true);
                    wasCaptured = true;
                    return true;
                }
        }

        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isLocked) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Reached only when no child took the down; taking it is what brings the moves.
                downX = event.getX();
                precX = downX;

                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // done moving
                // animate position
                // reset
                requestDisallowInterceptTouchEvent(false);
                animateInPlace();
                wasCaptured = false;
                break;
            case MotionEvent.ACTION_MOVE:

                // not captured, check if moved far enough
                if (!wasCaptured) {
                    // check if moved far enough to assume a scroll
                    if (Math.abs(downX - event.getX()) > MOVEMENT_TRIGGER) {
                        requestDisallowInterceptTouchEvent(true);
                        // prevent any parents from stealing events from now on
                        wasCaptured = true;
                    }
                }

                // captured
                // propagate event to UI
                if (wasCaptured) {
                    // move UI by the motion since the previous event
                    xOffset += (event.getX() - precX);
                    precX = event.getX();

                    // Clamping example: with MAX_OFFSET_X 200, xOffset at -190 and a move of -30
                    // gives -220, which becomes -200.
                    if (xOffset < -MAX_OFFSET_X) {
                        xOffset = -MAX_OFFSET_X;
                    }

                    if (xOffset > 0) {
                        xOffset = 0;
                    }

                    ViewHelper.setTranslationX(innerLayout, xOffset);

                }
        }

        // A move under the trigger is not consumed; up and cancel return false because the flag
        // was just reset.
        return wasCaptured;

    }


    private void animateInPlace() {
        // Snaps to the nearer end: with MAX_OFFSET_X 200, xOffset -120 is below -100, so it
        // animates to -200.
        if (xOffset < -((float) MAX_OFFSET_X / 2)) {
            currentAnimation = ObjectAnimator.ofFloat(innerLayout, "translationX", -MAX_OFFSET_X);
            // Set to the target at once, so isOpened and the next drag see the final position
            // while the animation still runs.
            xOffset = -MAX_OFFSET_X;
        } else {
            currentAnimation = ObjectAnimator.ofFloat(innerLayout, "translationX", 0);
            xOffset = 0;
        }
        currentAnimation.start();
        currentAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Cleared on end or cancel so stopAnimation cancels only an animation that is
                // still live.
                currentAnimation = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                currentAnimation = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void stopAnimation() {
        if (currentAnimation != null) {
            currentAnimation.cancel();
        }
    }

}
