// Stand-in for Google Play services Maps' com.google.android.gms.maps.CameraUpdate: a camera
// move to a point and zoom, or to fit bounds in the map view. Positions are worked out on the
// Web Mercator plane of 256-pixel tiles, as on the real map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * For bounds, the zoom is the largest (at most 21) that fits them within the view less the
     * padding; while the view has no size the camera only centres on them.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, zoom);
        float z = current.zoom;
        if (width > 2 * padding && height > 2 * padding) {
            double dx = x(bounds.northeast) - x(bounds.southwest);
            double dy = y(bounds.southwest) - y(bounds.northeast);
            double zx = dx > 0 ? log2((width - 2 * padding) / (256 * dx)) : 21;
            double zy = dy > 0 ? log2((height - 2 * padding) / (256 * dy)) : 21;
            z = (float) Math.max(0, Math.min(21, Math.min(zx, zy)));
        }
        return new CameraPosition(bounds.getCenter(), z);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Position on the world square, 0..1 from west to east. */
    static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    /** Position on the world square, 0..1 from north to south. */
    static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
