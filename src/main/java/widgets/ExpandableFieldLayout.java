/*
 * A vertical layout whose first child acts as a header that shows or hides the second child. init
 * wires this up after inflation, or once a second child is added in code. It hides the body, puts
 * the toggle click listener on the header and looks up the arrow ImageView by the arrowIcon
 * attribute or by R.id.arrow. setOpened shows or hides the body, turns the arrow and notifies the
 * OnExpandListener.
 */
package widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.Utils;

public class ExpandableFieldLayout extends LinearLayout {

    View control,
        body;
    ImageView arrow;

    /**
     * Resource id of the arrow view; -1 means the lookup falls back to R.id.arrow.
     */
    int arrowRestId = -1;
    /**
     * Degrees added to the arrow's rotation: closed uses offset+90 and open uses offset-90, so
     * with 0 the arrow sits at 90 when closed and -90 when open.
     */
    int arrowRotationOffset = 0;
    boolean animated = true;

    boolean inited;

    OnExpandListener mListener;

    public interface OnExpandListener {
        void onExpandStatusChange(boolean opened);
    }
    
    public ExpandableFieldLayout(Context context) {
        super(context);
    }

    public ExpandableFieldLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(attrs);
    }

    public ExpandableFieldLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttrs(attrs);
    }

    public ExpandableFieldLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttrs(attrs);
    }

    private void setAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableFieldLayout);

        arrowRestId = a.getResourceId(R.styleable.ExpandableFieldLayout_arrowIcon, -1);
        animated = a.getBoolean(R.styleable.ExpandableFieldLayout_animated, true);
        arrowRotationOffset = a.getInt(R.styleable.ExpandableFieldLayout_arrowRotationOffset, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // init needs two children; the flag keeps later additions from rebinding control and body.
        if (getChildCount() >= 2 && !inited) init();
        
    }

    private void init() {
        inited = true;

        setOrientation(VERTICAL);

        control = getChildAt(0);
        body = getChildAt(1);

        body.setVisibility(View.GONE);

        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpened(!isOpened(), animated);
            }
        });

        if (arrowRestId != -1)
            arrow = (ImageView) findViewById(arrowRestId);
        else
            arrow = (ImageView) findViewById(R.id.arrow);

        if (arrow != null)
            arrow.setRotation(arrowRotationOffset+90);
    }

    public void setOpened(boolean opened) {
        // Animates whatever the animated attribute says; only the header click uses that
        // attribute.
        setOpened(opened, true);
    }

    public boolean isOpened() {
        return body.getVisibility() == View.VISIBLE;
    }

    public void setOpened(boolean opened, boolean animated) {
        
        if (animated) Utils.animate((View)getParent());
        
        if (opened) {
            if (arrow != null) arrow.setRotation(arrowRotationOffset-90);

            body.setVisibility(View.VISIBLE);
        } else {
            if (arrow != null) arrow.setRotation(arrowRotationOffset+90);

            body.setVisibility(View.GONE);
        }

        // The listener is told on every call, even when the body was already in the requested
        // state.
        if (mListener != null)
            mListener.onExpandStatusChange(opened);

    }
    
    public void setOnExpandListener(OnExpandListener listener) {
        mListener = listener; 
    }
}
