// Stand-in for Google Play services' legacy Places com.google.android.gms.location.places.Place
// (not served), made from an android.location.Address. Places found are kept by id, so that
// getPlaceById finds the place of a prediction.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Place {
    private static final Map<String, Place> known = new HashMap<>();

    private final String id;
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    private Place(String id, CharSequence name, CharSequence address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    /**
     * The name is the address's feature name, else its first line, else its locality. An address
     * without coordinates takes those of near (0,0 without near).
     */
    static Place of(Address a, Location near) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
            lines.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
        String address = lines.length() > 0 ? lines.toString() : a.getLocality();
        String name = a.getFeatureName() != null ? a.getFeatureName()
                : a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getLocality();
        double lat = a.hasLatitude() ? a.getLatitude() : near != null ? near.getLatitude() : 0;
        double lng = a.hasLongitude() ? a.getLongitude() : near != null ? near.getLongitude() : 0;
        String id = String.format(Locale.US, "%.6f,%.6f:%s", lat, lng, name);
        Place place = new Place(id, name, address, new LatLng(lat, lng));
        synchronized (known) {
            known.put(id, place);
        }
        return place;
    }

    static Place byId(String id) {
        synchronized (known) {
            return known.get(id);
        }
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
