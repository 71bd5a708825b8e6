// Stand-in for Google Play services Maps' com.google.android.gms.maps.GoogleMap (a renderer that
// can't be had here): it keeps the camera and the markers, and shows each marker as a small
// view at its place on the plain map view, which a tap passes to the marker click listener.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;

    GoogleMap(FrameLayout view) {
        this.view = view;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                placeMarkers();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView image = new ImageView(view.getContext());
        final Marker marker = new Marker(image, options);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerListener != null)
                    markerListener.onMarkerClick(marker);
            }
        });
        view.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        placeMarkers();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        placeMarkers();
        if (cameraListener != null)
            cameraListener.onCameraChange(camera);
    }

    /** No animation here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    /** Each marker view stands with its bottom centre on its point, as a pin does. */
    private void placeMarkers() {
        double scale = 256 * Math.pow(2, camera.zoom);
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (!(child.getTag() instanceof Marker))
                continue;
            LatLng p = ((Marker) child.getTag()).getPosition();
            double px = (CameraUpdate.x(p) - CameraUpdate.x(camera.target)) * scale + view.getWidth() / 2.0;
            double py = (CameraUpdate.y(p) - CameraUpdate.y(camera.target)) * scale + view.getHeight() / 2.0;
            child.setTranslationX((float) (px - child.getWidth() / 2.0));
            child.setTranslationY((float) (py - child.getHeight()));
        }
    }
}
