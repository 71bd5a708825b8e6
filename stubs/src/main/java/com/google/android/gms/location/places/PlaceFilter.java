// Stand-in for Google Play services' legacy Places
// com.google.android.gms.location.places.PlaceFilter (only ever passed as null).
package com.google.android.gms.location.places;

public final class PlaceFilter {
    private PlaceFilter() {
    }
}
