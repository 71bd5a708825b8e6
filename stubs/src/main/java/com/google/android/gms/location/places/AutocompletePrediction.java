// Stand-in for Google Play services' legacy Places
// com.google.android.gms.location.places.AutocompletePrediction: a place matching typed text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /**
     * Name and address ("Colosseo, Piazza del Colosseo, Roma"), the name once when the address
     * starts with it; matched text is not styled here, so the style is not used.
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        String name = String.valueOf(place.getName());
        CharSequence address = place.getAddress();
        if (address == null)
            return name;
        return address.toString().startsWith(name) ? address : name + ", " + address;
    }
}
