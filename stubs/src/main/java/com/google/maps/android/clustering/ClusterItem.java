// Stand-in for the Google Maps Android utility library's com.google.maps.android.clustering.ClusterItem
// (an old version, whose items have only a position).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
