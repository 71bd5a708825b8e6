/*
 * A FrameLayout that measures itself and its children as a square. onMeasure picks one side length
 * from the incoming specs according to measureMode, which is set from the measureMode XML
 * attribute in processAttributes. It then passes an equal width and height to FrameLayout's
 * measuring.
 */
package widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brirenex.cavagrande.R;

/**
 * A FrameLayout that can snap its layout to squares.
 * Have attributes to force the measure mode of the layout.
 */
public class SquareLayout extends FrameLayout {

    /**
     * One of the MeasureModes values; 0 (AUTO) unless the XML attribute sets it.
     */
    private int measureMode;

    public SquareLayout(Context context) {
        super(context);
        measureMode = 0;
    }

    public SquareLayout(Context context, AttributeSet attrs){
        super(context, attrs);

        measureMode = 0;

        processAttributes(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        measureMode = 0;

        processAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareLayout(Context context, AttributeSet attrs,
                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        measureMode = 0;

        processAttributes(context, attrs);
    }

    void processAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SquareLayout);
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.SquareLayout_measureMode )
                measureMode = ta.getInt(attr, 0);
        }
        ta.recycle();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int minSize;

        // USE_WIDTH and USE_HEIGHT take that spec's size whatever its mode; AUTO chooses between
        // the two sizes.
        switch (measureMode) {
            case MeasureModes.USE_WIDTH:
                minSize = widthSize;
                break;
            case MeasureModes.USE_HEIGHT:
                minSize = heightSize;
                break;
            case MeasureModes.AUTO:
                // && binds before ||, so width wins when it is exact and positive, or when height
                // is not a usable exact size and width is smaller. Example: width EXACTLY 300 with
                // height AT_MOST 500 gives 300. Width AT_MOST 400 with height EXACTLY 250 gives
                // 250.
                if (    widthMode == MeasureSpec.EXACTLY && widthSize > 0
                    ||  (heightMode != MeasureSpec.EXACTLY || heightSize <= 0)
                    &&  widthSize < heightSize) {
                    minSize = widthSize;
                } else {
                    minSize = heightSize;
                }
                break;
            default:
                // An unknown mode value makes the side 0.
                minSize = 0;
        }

        final int finalWidthSpec;
        final int finalHeightSpec;

        // An exact width of 0 means the other side decides, so both specs copy the height's size
        // and mode. The next branch does the same with the width when the height is exactly 0.
        if(widthMode == MeasureSpec.EXACTLY && widthSize == 0 ) {
            finalWidthSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
            finalHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        } else if(heightMode == MeasureSpec.EXACTLY && heightSize == 0 ) {
            finalWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
            finalHeightSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        } else {
            // Otherwise both sides are forced to exactly minSize, which yields the square.
            finalWidthSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
            finalHeightSpec = MeasureSpec.makeMeasureSpec(minSize, MeasureSpec.EXACTLY);
        }

        super.onMeasure(finalWidthSpec, finalHeightSpec);
    }

    public static final class MeasureModes {
        public static final int AUTO = 0;
        public static final int USE_WIDTH = 1;
        public static final int USE_HEIGHT = 2;
    }
}
