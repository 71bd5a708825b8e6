/*
 * A FrameLayout whose measured size can be capped by the bounded_width and bounded_height
 * attributes, in pixels; a cap of 0, the default and the only value the Context-only constructor
 * sets, leaves that dimension as the parent offered it.
 */
package widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brirenex.cavagrande.R;

public class BoundedFrameLayout extends FrameLayout{

    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedFrameLayout(final Context context) {
        super(context);
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    @SuppressWarnings("ResourceType")
    public BoundedFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedFrameLayout);
        mBoundedWidth = a.getDimensionPixelSize(R.styleable.BoundedFrameLayout_bounded_width, 0);
        mBoundedHeight = a.getDimensionPixelSize(R.styleable.BoundedLinearLayout_bounded_height, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int newWidthMeasureSpec = widthMeasureSpec;
        final int width = MeasureSpec.getSize(newWidthMeasureSpec);
        // The cap applies only when it is positive and smaller than the offered size; the measure
        // mode is kept. E.g. a cap of 300 with AT_MOST 500 becomes AT_MOST 300, while an offer of
        // 200 is left as is.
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
        // FrameLayout then measures its children against the reduced specs.
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
    }
}
