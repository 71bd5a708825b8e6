/*
 * Abstract base for custom view groups whose measured size is capped by the bounded_width and
 * bounded_height attributes in pixels. Every constructor that takes attributes reads both caps the
 * same way and recycles the TypedArray. The Context-only constructor leaves both caps at 0, which
 * disables them. Subclasses still have to supply onLayout.
 */
package widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.brirenex.cavagrande.R;

public abstract class BoundedViewGroup extends ViewGroup {
	
	private final int mBoundedWidth;
    private final int mBoundedHeight;
    
    public BoundedViewGroup(final Context context) {
        super(context);
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    @SuppressWarnings("ResourceType")
    public BoundedViewGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedViewGroup);
        mBoundedWidth = a.getDimensionPixelSize(R.styleable.BoundedViewGroup_bounded_width, 0);
        mBoundedHeight = a.getDimensionPixelSize(R.styleable.BoundedViewGroup_bounded_height, 0);
        a.recycle();
    }
    
    /**
     * Four-argument ViewGroup constructor, which exists only from API 21, so call this only on
     * such devices.
     */
    @TargetApi(21)
    @SuppressWarnings("ResourceType")
	public BoundedViewGroup(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    	super(context, attrs, defStyle, defStyleRes);
    	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedViewGroup);
        mBoundedWidth = a.getDimensionPixelSize(R.styleable.BoundedViewGroup_bounded_width, 0);
        mBoundedHeight = a.getDimensionPixelSize(R.styleable.BoundedViewGroup_bounded_height, 0);
        a.recycle();
	}
    
    @SuppressWarnings("ResourceType")
	public BoundedViewGroup(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedViewGroup);
        mBoundedWidth = a.getDimensionPixelSize(R.styleable.BoundedViewGroup_bounded_width, 0);
        mBoundedHeight = a.getDimensionPixelSize(R.styleable.BoundedViewGroup_bounded_height, 0);
        a.recycle();
	}
    
    /**
     * Only a positive cap below the offered size replaces that size, and the original measure mode
     * is kept. E.g. a bounded_height of 250 and an AT_MOST 600 spec give AT_MOST 250.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int newWidthMeasureSpec = widthMeasureSpec;
        final int width = MeasureSpec.getSize(newWidthMeasureSpec);
        if ((mBoundedWidth > 0) && (mBoundedWidth < width)) {
            final int widthMode = MeasureSpec.getMode(newWidthMeasureSpec);
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, widthMode);
        }

        int newHeightMeasureSpec = heightMeasureSpec;
        final int height = MeasureSpec.getSize(newHeightMeasureSpec);
        if ((mBoundedHeight > 0) && (mBoundedHeight < height)) {
            final int heightMode = MeasureSpec.getMode(newHeightMeasureSpec);
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, heightMode);
        }
        // ViewGroup inherits View's default onMeasure, which sets this view's own size from the
        // specs and does not measure children, so subclasses that need child sizes must measure
        // them in an override.
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }

}
