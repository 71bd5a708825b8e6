/*
 * A TextView that sets its typeface from a font name, given in code through the constructor or
 * setFont, or in XML through custom_font. setFont looks the name up in a static map shared by all
 * instances and by FontEditText. On a miss it loads fonts/<name>.otf from the assets, or
 * fonts/<name>.ttf when opening the .otf throws IOException.
 */
package widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brirenex.cavagrande.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FontTextView extends TextView {

    /**
     * Package-private and static, so FontEditText fills and reads the same map; entries are never
     * removed.
     */
    static Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, String font) {
        super(context);
        setFont(font);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout editor keeps the default typeface, since no attributes are read there.
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);

        // iterate over all of our styleable attributes
        // this quickly allows us to assign many values at once
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.FontTextView_custom_font) {
                setFont(a.getString(attr));
            }
        }

        a.recycle();
    }

    public void setFont(String font) {
        final AssetManager assets = this.getContext().getAssets();
        if(!cache.containsKey(font)){
            try (InputStream otf = assets.open("fonts/"+font+".otf")) {
                if (otf.available() > 0)
                    cache.put(font, Typeface.createFromAsset(assets, "fonts/"+font+".otf"));
            } catch (IOException e) {
                // Use ttf
                e.printStackTrace();
                cache.put(font, Typeface.createFromAsset(assets, "fonts/"+font+".ttf"));
            }
        }
        this.setTypeface(cache.get(font));
    }
}
