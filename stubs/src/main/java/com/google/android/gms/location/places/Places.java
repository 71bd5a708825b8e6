// Stand-in for Google Play services' legacy Places com.google.android.gms.location.places.Places
// (not served): the place services hand on to Android's own Geocoder.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.common.api.Api;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final Api PLACE_DETECTION_API = new Api("Places.PLACE_DETECTION_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
    public static final PlaceDetectionApi PlaceDetectionApi = new PlaceDetectionApi();

    private Places() {
    }

    /**
     * Looks up the addresses named by name, or else those at near, and hands them (none when the
     * lookup fails) to done.
     */
    static void geocode(Context context, String name, Location near, int max, final Consumer<List<Address>> done) {
        Geocoder geocoder = new Geocoder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    done.accept(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    // A failed lookup gives an empty list, so callers see no places where the real
                    // API would report a failed status.
                    done.accept(Collections.<Address>emptyList());
                }
            };
            if (name != null)
                geocoder.getFromLocationName(name, max, listener);
            else
                geocoder.getFromLocation(near.getLatitude(), near.getLongitude(), max, listener);
            return;
        }
        List<Address> addresses;
        try {
            addresses = name != null ? geocoder.getFromLocationName(name, max)
                    : geocoder.getFromLocation(near.getLatitude(), near.getLongitude(), max);
        } catch (IOException e) {
            addresses = null;
        }
        done.accept(addresses != null ? addresses : Collections.<Address>emptyList());
    }
}
