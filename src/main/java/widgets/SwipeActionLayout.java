package widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SwipeActionLayout extends FrameLayout {
    private boolean isLocked = false;
    List<ButtonHolder> buttons = new ArrayList<ButtonHolder>();

    /**
     * A layout of buttons on the 'side' of the layout
     */
    LinearLayout actionsLayout;

    /**
     * A holder layout in which the view are inserted
     */
    FrameLayout innerLayout;

    /**
     * Maximum horizontal offset of the view, equal to the width of the actions layout
     */
    private int MAX_OFFSET_X = 0;

    /**
     * Width of each single item
     */
    private int ITEM_WIDTH = 0;

    /**
     * Threshold to consider the motion a scroll gesture
     */
    private int MOVEMENT_TRIGGER = 0;

    private float downX = -1;
    private float xOffset = -1;
    private float precX = -1;

    private boolean wasCaptured = false;
    /**
     * Animation for return to default position or open if needed
     */
    private ObjectAnimator currentAnimation;

    public SwipeActionLayout(Context context) {
        super(context);
        init();
    }


    public SwipeActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setAttrs(attrs);
    }

    public SwipeActionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setAttrs(attrs);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwipeActionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        setAttrs(attrs);
    }
    private void setAttrs(AttributeSet attrs) {
        /*
         * Read the attrs from the layout to customize the layout.
         */
        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.SwipeActionLayout);
        setActionsOrientation(arr.getInt(R.styleable.SwipeActionLayout_android_orientation, LinearLayout.VERTICAL));
        arr.recycle();

    }
    private void init() {
        // Each action button is 100dp wide, and the slide distance starts at one button's width.
        ITEM_WIDTH = Utils.convertDpToPixel(100f);
        MAX_OFFSET_X = ITEM_WIDTH;
        // A drag must travel over 5dp before it counts as a swipe, which leaves taps and vertical
        // scrolls to the children and the parent.
        MOVEMENT_TRIGGER = Utils.convertDpToPixel(5f);

        innerLayout = new FrameLayout(getContext());

        actionsLayout = new LinearLayout(getContext());
        //AutoSize correction
        actionsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            //flag to ignore the layout change made by this listener
            boolean manualChange;

            @Override
            public void onGlobalLayout() {
                //Can't react to change that you operate
                if(manualChange)
                    return;

                manualChange = true;

                // Horizontal buttons sit side by side, so the slide distance is one width per
                // button; vertical ones stack within a single width.
                if(actionsLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                    MAX_OFFSET_X = ITEM_WIDTH * actionsLayout.getChildCount();
                } else {
                    MAX_OFFSET_X = ITEM_WIDTH;
                }

                // A new width needs a new layout pass to take effect.
                if(actionsLayout.getLayoutParams().width != MAX_OFFSET_X) {
                    actionsLayout.getLayoutParams().width = MAX_OFFSET_X;
                    actionsLayout.requestLayout();
                }

                manualChange = false;
            }
        });

        actionsLayout.setOrientation(LinearLayout.VERTICAL);
        // super.addView is used because the overridden addView sends children into innerLayout.
        super.addView(actionsLayout, -1, new LayoutParams(MAX_OFFSET_X, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        // innerLayout is added last so it lies over the actions layout and hides it until slid
        // left.
        super.addView(innerLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT));

        // The listener returns false, so touches are never consumed here.
        innerLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

    }

    /**
     * Change the orientation of the layout for the action items
     * @param orientation Linearlayout.Vertical | Linearlayout.Horizontal
     */
    public void setActionsOrientation(int orientation) {
        actionsLayout.setOrientation(orientation);
        actionsLayout.requestLayout();
    }
    /**
     * Set the feature locked
     */
    public  void setLocked() {
        isLocked = true;
    }
    /**
     * Set the feature unlocked
     */
    public  void setUnLocked() {
        isLocked = false;
    }

    /**
     * Return true if the layout is opened
     */
    public boolean isOpened() {
        // Open means slid past half of the slide distance; animateInPlace uses the same threshold.
        return xOffset < -(MAX_OFFSET_X / 2f);
    }
    /**
     * Set open the layout depends on the bool param
     * @param bool true to open the layout, false to close it
     */
    public void setOpen(boolean bool)   {
        // Cancels a running settle animation so it cannot overwrite the translation set here.
        stopAnimation();
        if(bool)
            xOffset = -MAX_OFFSET_X;
        else
            xOffset = 0f;

        innerLayout.setTranslationX(xOffset);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        //setting the click listener for layout, event on it
        innerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(SwipeActionLayout.this);
            }
        });
        innerLayout.setClickable(true);
        innerLayout.setFocusable(true);
    }
    public ButtonHolder getActionButton(int i)    {
        return buttons.get(i);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setBackground(Drawable background) {
        // View's constructor sets an XML background before innerLayout exists; it stays on this layout.
        if(innerLayout == null)
            super.setBackgroundDrawable(background);
        else
            innerLayout.setBackground(background);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        innerLayout.setBackgroundDrawable(background);
    }
    public void addActionButton(int backgroundColor, int textColor, String text, OnClickListener clickListener) {

        TextView button = new TextView(getContext());
        button.setText(text);
        button.setOnClickListener(clickListener);
        button.setClickable(true);
        button.setBackgroundColor(backgroundColor);
        button.setTextColor(textColor);

        button.setGravity(Gravity.CENTER);

        /*
        Adding ripple effect
         */
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        button.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        /*
        FrameLayout as wrapper for the button, that keeps its background color
         */
        FrameLayout buttonLayout = new FrameLayout(getContext());
        buttonLayout.setBackgroundColor(backgroundColor);
        buttonLayout.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        /*
        Create the button holder
         */
        ButtonHolder buttonHolder = new ButtonHolder();
        buttons.add( buttonHolder );
        buttonHolder.textView = button;
        buttonHolder.frameLayout = buttonLayout;

        /*
        Add the button to the layout based on the orientation
         */
        if(actionsLayout.getOrientation() == LinearLayout.HORIZONTAL) {
            actionsLayout.addView(buttonLayout, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        } else {
            actionsLayout.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    /**
     * Children from XML or code go into innerLayout so they move with the swipe.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        innerLayout.addView(child, index, params);
    }
    void disallowParent(boolean b) {
        if(getParent() == null)
            return;
        // Once a swipe starts, the parent must not steal the gesture, and a SwipeRefreshLayout or
        // LineSwipe two levels up is disabled so it does not react. Passing false gives them back.
        getParent().requestDisallowInterceptTouchEvent(b);

        if( getParent().getParent()
                instanceof SwipeRefreshLayout) {
            ((SwipeRefreshLayout)getParent().getParent()).setEnabled(!b);
        }

        if(getParent().getParent()
                instanceof LineSwipe) {
            ((LineSwipe)getParent().getParent()).setEnabled(!b);
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if(isLocked) {
            return false;
        }

        int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                wasCaptured = false;
                animateInPlace();
                disallowParent(false);
                return false;
            case MotionEvent.ACTION_DOWN:
                // Records the down position but does not intercept, so a child can still take a
                // tap.
                downX = event.getX();
                precX = downX;
                return false;
            case MotionEvent.ACTION_MOVE: {
                // After the threshold is crossed once, every later move is intercepted and reaches
                // onTouchEvent.
                if (wasCaptured) {
                    return true;
                }
                float distance = Math.abs(downX - event.getX());
                // The threshold is measured from the down point, not the previous move, so slow
                // drags are still caught.
                if (distance > MOVEMENT_TRIGGER) {
                    disallowParent(true);
                    wasCaptured = true;
                    return true;
                }
            }
        }

        return false;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(isLocked) {
            return false;
        }

        // Also reached with no intercepting child, so the down and capture steps repeat here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                precX = downX;
                // Taken, or the rest of a gesture that no child wants would never come here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                disallowParent(false);
                animateInPlace();
                wasCaptured = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(!wasCaptured) {
                    float distance = Math.abs(downX - event.getX());
                    if (distance > MOVEMENT_TRIGGER) {
                        disallowParent(true);
                        wasCaptured = true;
                    }
                }

                if(wasCaptured) {
                    // Moves by the change since the last event rather than from the down point, so
                    // the drag carries on from any earlier offset.
                    xOffset += (event.getX() - precX);
                    precX = event.getX();

                    // Clamped to the range from -MAX_OFFSET_X to 0: only leftward sliding, and
                    // never past the buttons.
                    if(xOffset < -MAX_OFFSET_X)
                        xOffset = -MAX_OFFSET_X;
                    if(xOffset > 0)
                        xOffset = 0;

                    innerLayout.setTranslationX(xOffset);

                }
                break;
        }
        // Past the down event, consumes the event only once a swipe is captured.
        return wasCaptured;
    }

    /**
     * Animate the layout to the closest rest position, open or closed
     */
    private void animateInPlace() {

        // Settles to the nearer end. With a 100dp slide, an offset of -60dp opens and -40dp
        // closes.
        if(xOffset < -(MAX_OFFSET_X / 2f)) {
            currentAnimation = ObjectAnimator.ofFloat(innerLayout, "translationX", -MAX_OFFSET_X);
            // xOffset is set to the target at once, so isOpened shows the final state while the
            // animation runs.
            xOffset = -MAX_OFFSET_X;
        } else {
            currentAnimation = ObjectAnimator.ofFloat(innerLayout, "translationX",0f);
            xOffset = 0f;
        }

        currentAnimation.start();
        // The listener is added after start(); it clears currentAnimation when the animation ends
        // or is cancelled.
        currentAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimation = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimation = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void stopAnimation() {
        if(currentAnimation != null) {
            currentAnimation.cancel();
        }
    }

    public static class ButtonHolder {
        public FrameLayout frameLayout;
        public TextView textView;
    }
}
