/*
 * Shows one place on a map for a stream element handed over in the launching intent. startActivity
 * stores the element as a serializable extra under ELEMENT, and onCreate reads it back with the
 * same key. onCreate then takes the GPS point and location from the element, sets the screen title
 * to the place name, and asks the map fragment for its map. Once the map is ready, it places a
 * titled marker there and zooms the camera in.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.PostElement;
import com.brirenex.fuudly.objects.StreamElement;

public class MapActivity extends SuperActivity{
	
	private static final String ELEMENT = "element";
	
	StreamElement element;
	/**
	 * Both stay null unless the element is a PostElement or a MediaElement, the only two types
	 * checked below.
	 */
	StreamElement.Gps gps = null;
	StreamElement.Location location = null; 
	
	SupportMapFragment mapFragment;
	
	GoogleMap map;
	
	public static void startActivity(Context context,StreamElement element){
		Intent intent = new Intent(context,MapActivity.class);
		intent.putExtra(ELEMENT,element);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);
		
		element = (StreamElement)getIntent().getSerializableExtra(ELEMENT);
		
		if(element instanceof PostElement){
			gps = ((PostElement)element).gps;
			location = ((PostElement)element).location;
		}
		if(element instanceof MediaElement){
			gps = ((MediaElement)element).gps;
			location = ((MediaElement)element).location;
		}
		
		setTitle(location.placeName);
		
		mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// The callback runs later, after onCreate has returned, so it reads gps and location from
		// the fields set above.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				
				LatLng ll = new LatLng(gps.lat, gps.lng);
				
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(ll);
				markerOptions.title(location.placeName);
				
				map.addMarker(markerOptions);
				
				// Zoom level 13 frames the area around the marker instead of the whole world view.
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll,13));
			}
		});
		
	}
}
