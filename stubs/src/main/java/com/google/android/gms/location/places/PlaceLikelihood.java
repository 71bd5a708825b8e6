// Stand-in for Google Play services' legacy Places
// com.google.android.gms.location.places.PlaceLikelihood: a place near the device.
package com.google.android.gms.location.places;

public final class PlaceLikelihood {
    private final Place place;

    PlaceLikelihood(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
