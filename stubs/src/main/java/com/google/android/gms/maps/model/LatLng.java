// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.LatLng (not served
// for the support library): a point on the earth, latitude clamped to [-90, 90] and longitude
// wrapped into [-180, 180), as the real class does.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (-180.0 <= longitude && longitude < 180.0)
            this.longitude = longitude;
        else
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
