/*
 * Lets the user pick a place and hands it back to the calling activity through the static selected
 * field. It relies on SuperActivity's Google API client and location permission check, and it also
 * uses SuperActivity's onConnected hook. A Handler polls the search field every two seconds. An
 * empty field asks Places for likely current places; any other text asks for autocomplete
 * predictions. Each result buffer replaces the previous one and feeds PlaceAdapter. Choosing a
 * likelihood returns its place at once, while choosing a prediction first resolves its place id.
 */
package com.brirenex.fuudly.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brirenex.fuudly.R;

public class PlacePickerActivity extends SuperActivity implements AdapterView.OnItemClickListener
{

    Handler h = new Handler();
    EditText searchText;
    /**
     * Last text a request was sent for. Setting it to null forces the next poll to query again
     * even if the text has not changed.
     */
    String lastInput = null;
    /**
     * The pending Places request, if any. While it is non-null no new query is started, so at most
     * one is in flight.
     */
    PendingResult<?> request;
    /**
     * Buffer behind the list. It holds either autocomplete predictions or place likelihoods, and
     * it is released when the next result replaces it.
     */
    AbstractDataBuffer previousRes;
    ListView placeList;
    /**
     * Static hand-off slot read once by the caller through getPlace.
     */
    private static Place selected;
    private Location location;

    public static void startActivity(Activity activity, String placeId, int requestCode)
    {
        Intent intent = new Intent(activity, PlacePickerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);
        searchText = (EditText) findViewById(R.id.searchText);
        placeList = (ListView) findViewById(R.id.placeList);
        placeList.setOnItemClickListener(this);
        placeList.setAdapter(new PlaceAdapter());

        // The permission answer comes back under request code 387 in onRequestPermissionsResult.
        if (!hasLocationPermission())
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 387);
        }
        else
        {
            onPermissionGaranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 387)
        {
            // If the permission is refused, nothing more happens here; the screen stays open and
            // polling only starts later if onConnected runs.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                onPermissionGaranted();
            }
        }
    }

    /**
     * Called both after permission is granted and when the API client connects, because location
     * updates need both. Each call restarts the poller and clears lastInput, so the current text
     * is queried again right away.
     */
    private void onPermissionGaranted()
    {
        lastInput = null;
        if (mGoogleApiClient.isConnected() && hasLocationPermission())
        {
            // This LocationRequest is a local variable and is separate from the request field that
            // tracks the pending Places call.
            LocationRequest request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    PlacePickerActivity.this.location = location;
                }
            });
        }

        startHandler();
    }

    // polls the search field every 2 seconds
    private void startHandler()
    {
        // Removes any poller already posted, so repeated calls to onPermissionGaranted do not
        // stack several two-second loops.
        h.removeCallbacksAndMessages(null);
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                execute();
                // Re-posts itself every 2000 ms until onDestroy removes it.
                h.postDelayed(this, 2000);
            }
        });
    }

    private void execute()
    {
        String input = searchText.getText().toString();
        // A query is sent only when the text differs from the last one sent and no earlier request
        // is still pending. Edits made while a request is pending are picked up by a later poll.
        if (!input.equals(lastInput) && request == null)
        {
            lastInput = input;

            if (input.isEmpty() && hasLocationPermission())
                request = Places.PlaceDetectionApi.getCurrentPlace(mGoogleApiClient, null);
            else
                request = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, input, new LatLngBounds(new LatLng(-85.0, 180), new LatLng(85.0, -180)), null);

            request.setResultCallback(new ResultCallback()
            {
                @Override
                public void onResult(@NonNull Result result)
                {
                    // The old buffer is released only after the new result arrives, so the list
                    // always has data to show.
                    if (previousRes != null)
                        previousRes.release();

                    previousRes = (AbstractDataBuffer) result;
                    ((BaseAdapter) placeList.getAdapter()).notifyDataSetChanged();
                    // Clearing the request lets the next poll send a new query.
                    request = null;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        h.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        super.onConnected(bundle);
        onPermissionGaranted();
    }

    /**
     * Returns the chosen place and empties the slot, so a second call returns null.
     */
    public static Place getPlace()
    {
        Place place = selected;
        selected = null;
        return place;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Clicks from any list other than placeList are passed to SuperActivity.
        if (parent != placeList)
        {
            super.onItemClick(parent, view, position, id);
            return;
        }
        Object obj = parent.getItemAtPosition(position);
        if (obj instanceof AutocompletePrediction)
        {
            // A prediction only carries a place id, so the full Place is fetched asynchronously
            // and the screen finishes in the callback.
            Places.GeoDataApi.getPlaceById(mGoogleApiClient, (((AutocompletePrediction) obj).getPlaceId()))
                    .setResultCallback(new ResultCallback<PlaceBuffer>()
            {
                @Override
                public void onResult(@NonNull PlaceBuffer places)
                {
                    // Takes the first match; a failed lookup (no match) keeps the screen open.
                    if (places.getCount() == 0)
                        return;
                    selected = places.get(0);
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        if (obj instanceof PlaceLikelihood)
        {
            selected = ((PlaceLikelihood) obj).getPlace();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows the current result buffer. It is empty until the first result arrives, and it is
     * refreshed through notifyDataSetChanged in execute's callback.
     */
    public class PlaceAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            if (previousRes != null)
                return previousRes.getCount();
            else
                return 0;
        }

        @Override
        public Object getItem(int position)
        {
            return previousRes.get(position);
        }


        @Override
        public long getItemId(int position)
        {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                // Reused rows keep their ViewHolder in the tag, so findViewById runs only when a
                // row is first inflated.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_item, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.placeName);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            Object obj = getItem(position);
            // The kind of item depends on which API filled the buffer: predictions show their full
            // text, and likelihoods show the place name.
            if (obj instanceof AutocompletePrediction)
            {
                AutocompletePrediction prediction = (AutocompletePrediction) obj;
                holder.name.setText(prediction.getFullText(null));
            }
            else if (obj instanceof PlaceLikelihood)
            {
                PlaceLikelihood likelihood = (PlaceLikelihood) obj;
                holder.name.setText(likelihood.getPlace().getName());
            }
            return convertView;
        }

        class ViewHolder
        {
            TextView name;
        }
    }
}
