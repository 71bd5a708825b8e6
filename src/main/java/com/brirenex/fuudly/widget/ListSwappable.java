package com.brirenex.fuudly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of the editable rows (ingredients, steps) in the recipe editor. The editor fills it
 * through its adapter and a footer with the "add" button, as with any ListView.
 */
public class ListSwappable extends ListView {

    public ListSwappable(Context context) {
        super(context);
    }

    public ListSwappable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListSwappable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
