// Stand-in for the Google Maps Android utility library's
// com.google.maps.android.clustering.ClusterManager (an old version, which listens to camera
// changes): it keeps the items and, on cluster() or a camera change, groups those that fall
// within 100 pixels of each other at the current zoom and hands the groups to the renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final double GRID_PIXELS = 100;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
        renderer.setOnClusterItemClickListener(itemClickListener);
        cluster();
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    /** The map shows the item after the next cluster() or camera change. */
    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Runs at once on the calling thread and renders before returning, whereas the real manager
     * clusters in a background task.
     */
    public void cluster() {
        double scale = 256 * Math.pow(2, map.getCameraPosition().zoom) / GRID_PIXELS;
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng p = item.getPosition();
            double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, p.latitude))));
            long cx = (long) Math.floor((p.longitude + 180) / 360 * scale);
            long cy = (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale);
            String key = cx + ":" + cy;
            if (!cells.containsKey(key))
                cells.put(key, new ArrayList<T>());
            cells.get(key).add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> cell : cells.values())
            clusters.add(new GridCluster<>(cell));
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // This re-clusters on every camera change, whereas the real manager does so only when the
        // zoom has changed.
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return renderer.onMarkerClick(marker);
    }

    /** A group of items placed at their mean position. */
    private static class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;

        GridCluster(List<T> items) {
            this.items = items;
        }

        @Override
        public LatLng getPosition() {
            double lat = 0, lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
