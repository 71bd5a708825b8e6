/*
 * An EditText that applies the font named by the custom_font attribute. It loads the font from
 * fonts/<name>.otf in the assets, or from fonts/<name>.ttf when opening that file throws
 * IOException. Each Typeface is kept in FontTextView's static cache, so later views with the same
 * name reuse it.
 */
package widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brirenex.cavagrande.R;

import java.io.IOException;
import java.io.InputStream;

public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor the attribute is not read, so no assets are opened.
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
                String fontName = a.getString(attr);
                // Si la font ya esta en modo cache, no se recuperan de assets
                if(!FontTextView.cache.containsKey(fontName)) {
                    try (InputStream otf = context.getAssets().open("fonts/"+fontName+".otf")) {
                        // If the .otf opens but reports no bytes, nothing is cached, and cache.get
                        // then returns null for this name.
                        if (otf.available() > 0)
                            FontTextView.cache.put(fontName, Typeface.createFromAsset(context.getAssets(), "fonts/"+fontName+".otf"));
                    } catch (IOException e) {
                        // Use ttf
                        e.printStackTrace();
                        FontTextView.cache.put(fontName, Typeface.createFromAsset(context.getAssets(), "fonts/"+fontName+".ttf"));
                    }
                }
                setTypeface(FontTextView.cache.get(fontName));
            }
        }

        a.recycle();
    }

}
