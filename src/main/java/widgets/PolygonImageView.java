/*
 * Shows an image clipped to a regular polygon centred in the view, and traces the polygon's
 * outline on top of it. The radius ratio, corner count, outline colour and outline width come from
 * the setters or from XML attributes read in setAttrs, and each setter asks for a redraw. On every
 * draw, onDraw rebuilds the polygon in the inner MyShape path from the current size, clips the
 * canvas to it, lets ImageView draw the image, then strokes the same path.
 */
package widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brirenex.cavagrande.R;

public class PolygonImageView extends ImageView {
    /**
     * Fraction of the view's shorter side used as the polygon radius; at 0.5 the corners lie on a
     * circle as wide as that side.
     */
    private float ratioRadius = 0.5f;
    private int numberOfPoint = 5;
    /**
     * Outline colour; each constructor sets it to transparent, so no outline shows until a colour
     * is given.
     */
    private int color;
    private int stroke_width = 5;

    private MyShape myShape;

    public PolygonImageView(Context context) {
        super(context);
        color = Color.TRANSPARENT;
        init();
    }

    public PolygonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = Color.TRANSPARENT;
        init();
        setAttrs(attrs);
    }

    public PolygonImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        color = Color.TRANSPARENT;
        init();
        setAttrs(attrs);
    }

    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software rendering keeps canvas.clipPath in onDraw working, since
            // hardware-accelerated canvases on older releases do not support clipPath.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        myShape = new MyShape();
    }

    void setAttrs(AttributeSet attrs) {
        // getIndex visits only the attributes actually set in XML, so absent ones keep the field
        // defaults.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PolygonImageView);
        final int N = ta.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = ta.getIndex(i);
            if (attr == R.styleable.PolygonImageView_radiusRatio )
                setShapeRadiusRatio( ta.getFloat(attr, 0f) );
            if (attr == R.styleable.PolygonImageView_radiusRatio )
                setShapeRadiusRatio( ta.getFloat(attr, 0f) );
            if (attr == R.styleable.PolygonImageView_sidesNumber )
                setNumberOfPoint( ta.getInteger(attr, 0) );
            if (attr == R.styleable.PolygonImageView_PstrokeColor )
                setColor( ta.getColor(attr, Color.TRANSPARENT) );
            if (attr == R.styleable.PolygonImageView_PstrokeWidth )
                setStrokeWidth((int) ta.getDimension(attr, 0f) );
        }
        ta.recycle();
        invalidate();
    }
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setStrokeWidth(int stroke_width) {
        // The stroke is centred on the path, and the clip removes its outer half, so doubling
        // leaves a visible band as wide as the value passed in.
        this.stroke_width = stroke_width * 2;
        invalidate();
    }

    public void setShapeRadiusRatio(float ratioRadius) {
        this.ratioRadius = ratioRadius;
        invalidate();
    }

    public void setNumberOfPoint( int numberOfPoint ) {
        this.numberOfPoint = numberOfPoint;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        if ( w == 0 || h == 0 ) {
            return;
        }

        float centerX = w / 2;
        float centerY = h / 2;
        float radius = 0f;
        // Example: a 200x100 view with ratio 0.5 gives radius 100 * 0.5 = 50, centred at (100,
        // 50).
        if ( w > h ) {
            radius = h * ratioRadius;
        } else {
            radius = w * ratioRadius;
        }
        myShape.setPolygon( centerX, centerY, radius, numberOfPoint);
        // Clipping happens before super.onDraw so the image is cut to the polygon; the outline is
        // drawn afterwards so it sits on top of the image.
        canvas.clipPath(myShape.getPath());

        Paint paint = new Paint();
        paint.setColor( color );
        paint.setStrokeWidth( stroke_width );
        paint.setStyle(Paint.Style.STROKE);

        super.onDraw(canvas);

        canvas.drawPath(myShape.getPath(), paint);
    }
    public class MyShape {

        private Path path;
        private Paint paint;

        public MyShape() {
            this.path = new Path();
        }

        public void setCircle(float x1, float y1, float radius, Path.Direction dir) {
            path.reset();
            path.addCircle(x1, y1, radius, dir);
        }

        public void setPolygon(float x1, float y1, float radius, int nb) {
            // Angle between neighbouring corners; for nb = 5 this is 2π/5, or 72 degrees.
            double section = 2.0 * Math.PI / nb;

            //start point
            path.reset();
            // Angle -π/2 puts the first corner straight above the centre, and the following
            // corners go clockwise in screen coordinates.
            path.moveTo((float) (x1 + radius * Math.cos(-Math.PI/2)),
                    (float) (y1 + radius * Math.sin(-Math.PI/2)));
            for (int i = 1; i < nb; i++) {
                path.lineTo((float) (x1 + radius * Math.cos(section * (double) i - Math.PI/2)),
                        (float) (y1 + radius * Math.sin(section * (double) i - Math.PI/2)));
            }
            path.close();
        }

        public Path getPath() {
            return path;
        }

    }

}
