/*
 * Draws a radio button's button drawable centred horizontally inside the view instead of beside
 * the text. The constructor reads the drawable from the android:button attribute and hides the
 * default one. onDraw then draws the stored drawable itself, after the normal radio button
 * drawing.
 */
package widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.brirenex.cavagrande.R;

/**
 * Understands how to draw its resource like center
 */
public class RadioButtonCenter extends RadioButton {

    Drawable buttonDrawable;

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray custom = context.obtainStyledAttributes(attrs,
                R.styleable.RadioButtonCenter, 0, 0);
        // Keeps the drawable from android:button so onDraw can place it itself.
        buttonDrawable = custom.getDrawable(R.styleable.RadioButtonCenter_android_button);

        // hide the default button, it is drawn centered in onDraw
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable != null) {
            // Copies the view's pressed and checked state onto the drawable, so it shows the
            // matching look.
            buttonDrawable.setState(getDrawableState());

            // Example: a 120 px wide view with a 40 px drawable gives a left offset of (120 - 40)
            // / 2 = 40.
            int leftOffset = (getWidth() - buttonDrawable.getIntrinsicWidth()) / 2;

            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int topOffset;
            // Only BOTTOM and CENTER_VERTICAL move the drawable down; any other vertical gravity,
            // including none, pins it to the top edge.
            switch (verticalGravity) {
                case Gravity.BOTTOM: {
                    topOffset = getHeight() - buttonDrawable.getIntrinsicHeight();
                }
                break;
                case Gravity.CENTER_VERTICAL: {
                    topOffset = (getHeight() - buttonDrawable.getIntrinsicHeight()) / 2;
                }
                break;
                default: {
                    topOffset = 0;
                }
            }

            buttonDrawable.setBounds(
                    leftOffset,
                    topOffset,
                    leftOffset + buttonDrawable.getIntrinsicWidth(),
                    topOffset + buttonDrawable.getIntrinsicHeight());
            buttonDrawable.draw(canvas);
        }
    }
}
