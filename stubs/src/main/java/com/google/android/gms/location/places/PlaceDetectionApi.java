// Stand-in for Google Play services' legacy Places
// com.google.android.gms.location.places.PlaceDetectionApi: the places near the device are those
// Android's Geocoder finds at the newest location LocationManager knows.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class PlaceDetectionApi {

    PlaceDetectionApi() {
    }

    /** Without a known location (or a location permission) the buffer is empty. */
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter) {
        final PendingResult<PlaceLikelihoodBuffer> pending = new PendingResult<>();
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime()))
                    newest = l;
            }
        } catch (SecurityException e) {
            newest = null;
        }
        if (newest == null) {
            pending.setResult(new PlaceLikelihoodBuffer(Collections.<PlaceLikelihood>emptyList()));
            return pending;
        }
        final Location near = newest;
        // Unlike the real API, which ranks Google's places by likelihood and honours filter, this
        // ignores filter and gives up to five geocoded addresses, whose entries carry no
        // likelihood value.
        Places.geocode(client.getContext(), null, near, 5, new Consumer<List<Address>>() {
            @Override
            public void accept(List<Address> addresses) {
                List<PlaceLikelihood> likelihoods = new ArrayList<>();
                for (Address a : addresses)
                    likelihoods.add(new PlaceLikelihood(Place.of(a, near)));
                pending.setResult(new PlaceLikelihoodBuffer(likelihoods));
            }
        });
        return pending;
    }
}
