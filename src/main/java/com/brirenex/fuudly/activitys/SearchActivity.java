package com.brirenex.fuudly.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementsListFragment;
import com.brirenex.fuudly.objects.GenericObject;

/**
 * Results of a search. The query is free text, a hashtag, an ingredient or a title, and the kind
 * says what is searched: null (everything), "hashtag", "ingredient", "users_nearme",
 * "media_nearme", "popular_hashtags", "recipes_ilike", "media_of:username",
 * "recipes_of:username". The near-me kinds send the last known position.
 */
public class SearchActivity extends SuperActivity {

    public static final String QUERY = "query";
    public static final String KIND = "kind";
    private static final int REQUEST_LOCATION = 31;

    public static void startActivity(Context context, String query, String kind) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(QUERY, query);
        intent.putExtra(KIND, kind);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);

        String query = getIntent().getStringExtra(QUERY);
        String kind = getIntent().getStringExtra(KIND);
        setTitle("hashtag".equals(kind) ? "#" + query : query);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SearchFragment())
                    .commit();
        }

        if (isNearMe(kind) && !hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    static boolean isNearMe(String kind) {
        return kind != null && kind.endsWith("_nearme");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The results asked without a position are asked again with it.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).reload();
            }
        }
    }

    /**
     * The most recent position any provider knows, or null.
     */
    Location getLastLocation() {
        if (!hasLocationPermission()) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    public static class SearchFragment extends ElementsListFragment<GenericObject> {

        public SearchFragment() {}

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            SearchActivity activity = (SearchActivity) getActivity();
            String query = activity.getIntent().getStringExtra(QUERY);
            String kind = activity.getIntent().getStringExtra(KIND);
            BaseDo request = API.search(query, kind).limit(start, items);
            if (isNearMe(kind)) {
                Location location = activity.getLastLocation();
                if (location != null) {
                    request.put("lat", "" + location.getLatitude());
                    request.put("lng", "" + location.getLongitude());
                }
            }
            return request;
        }
    }
}
