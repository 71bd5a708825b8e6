// Stand-in for Google Play services' legacy Places com.google.android.gms.location.places.GeoDataApi:
// predictions are the places Android's Geocoder finds for the text.
package com.google.android.gms.location.places;

import android.location.Address;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class GeoDataApi {

    GeoDataApi() {
    }

    /** The bounds only bias the real service's ranking; the Geocoder has no such bias. */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        final PendingResult<AutocompletePredictionBuffer> pending = new PendingResult<>();
        if (query.trim().isEmpty()) {
            pending.setResult(new AutocompletePredictionBuffer(Collections.<AutocompletePrediction>emptyList()));
            return pending;
        }
        Places.geocode(client.getContext(), query, null, 5, new Consumer<List<Address>>() {
            @Override
            public void accept(List<Address> addresses) {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address a : addresses)
                    predictions.add(new AutocompletePrediction(Place.of(a, null)));
                pending.setResult(new AutocompletePredictionBuffer(predictions));
            }
        });
        return pending;
    }

    /** Knows the places earlier lookups returned; unknown ids are left out. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String id : placeIds)
            if (Place.byId(id) != null)
                places.add(Place.byId(id));
        PendingResult<PlaceBuffer> pending = new PendingResult<>();
        pending.setResult(new PlaceBuffer(places));
        return pending;
    }
}
