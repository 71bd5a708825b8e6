// Stand-in for Google Play services' legacy Places com.google.android.gms.location.places.PlaceLikelihoodBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class PlaceLikelihoodBuffer extends AbstractDataBuffer<PlaceLikelihood> implements Result {
    PlaceLikelihoodBuffer(List<PlaceLikelihood> items) {
        super(items);
    }
}
