// Stand-in for Google Play services' legacy Places com.google.android.gms.location.places.AutocompletePredictionBuffer.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/**
 * No getStatus here, unlike Play services' Result, which reports whether the call succeeded.
 */
public final class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> implements Result {
    AutocompletePredictionBuffer(List<AutocompletePrediction> items) {
        super(items);
    }
}
