// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.Marker. The stand-in
// map shows each marker as an ImageView (its icon, or a red dot) with the title as content
// description; removing the marker removes that view.
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final ImageView view;

    public Marker(ImageView view, MarkerOptions options) {
        this.view = view;
        this.position = options.getPosition();
        this.title = options.getTitle();
        if (options.getIcon() != null) {
            view.setImageBitmap(options.getIcon().bitmap);
        } else {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            int size = (int) (16 * view.getResources().getDisplayMetrics().density);
            dot.setSize(size, size);
            view.setImageDrawable(dot);
        }
        view.setContentDescription(title);
        view.setTag(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
