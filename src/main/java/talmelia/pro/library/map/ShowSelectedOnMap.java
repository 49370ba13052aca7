/*
 * Shows one place from AppUtils.mapLocation as a marker on a map, and lets the user open
 * Directions to it. onCreate asks for the map asynchronously and starts LocationParseTask, which
 * shows a progress overlay, runs resolveLocation and then fades the overlay out. resolveLocation
 * either reads an "@lat,lng" string directly or starts GeocodeTask to look the text up. Both paths
 * record selectedLocation for the directions button and end in showLocationOnUiThread. The map and
 * the location can arrive in either order, so showLocation parks early coordinates in
 * pendingLatLng until onMapReady replays them.
 */
package talmelia.pro.library.map;

import talmelia.pro.library.R;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.AppUtils;
import app.util.BackgroundTask;

import com.r0adkll.slidr.model.SlidrInterface;

public class ShowSelectedOnMap extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback
{
	Button closeButton;
	private GoogleMap map;
	/**
	 * Holds a location that resolved before the map existed. onMapReady consumes it and clears it.
	 */
	private LatLng pendingLatLng = null;

	TextView titleText;
	TextView subtitleText;
	
	RelativeLayout overlayLayout;
	
	SlidrInterface adBanner;
	
	/**
	 * Set to "lat,lng" once a location resolves. It stays empty otherwise, so Directions would
	 * then get an empty destination.
	 */
	String selectedLocation = "";
	
	/**
	 * Kept in a field so showOverlay and hideOverlay can cancel the running sweep.
	 */
	TranslateAnimation animation = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.show_selected_on_map);
		
		findViewById(R.id.top_bar).getLayoutParams().height = AppUtils.topInsetPx;
		findViewById(R.id.bottom_bar).getLayoutParams().height = AppUtils.bottomInsetPx;
		adBanner = com.r0adkll.slidr.Slidr.attach(this, new com.r0adkll.slidr.model.SlidrConfig.Builder().scrimStartAlpha((float) 0.4).build());
		
		titleText = (TextView)findViewById(R.id.title_text);
		subtitleText = (TextView)findViewById(R.id.subtitle_text);
		
		overlayLayout = (RelativeLayout)findViewById(R.id.info_layout);
		overlayLayout.setVisibility(View.GONE);
		
		closeButton = (Button)findViewById(R.id.close_button);
		((Button)findViewById(R.id.close_button)).setTypeface(AppUtils.appTypeface);
		closeButton.setOnClickListener(this);
		Button directionsButton = (Button)findViewById(R.id.directions_button);
		directionsButton.setOnClickListener(this);
		
		closeButton.setTypeface(AppUtils.appTypeface);
		directionsButton.setTypeface(AppUtils.appTypeface);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
		mapFragment.getMapAsync(this);
		
		// Parse location data on thread
		new LocationParseTask().execute(new Void[0]);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) 
	{
		map = googleMap;
		
		// Starts at the AppUtils default coordinates at zoom 8, so the map shows something before
		// the real location arrives. clear() removes any earlier markers.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppUtils.defaultLatitude,AppUtils.defaultLongitude), 8));
	    map.clear();
	    
	    // Only with the fine location permission granted
  	    if (ContextCompat.checkSelfPermission(ShowSelectedOnMap.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
  	    {
	  	    // Any exception here is swallowed, and the my-location layer simply stays off.
	  	    try
	  	    {
	  	 	 	map.setMyLocationEnabled(true);
	  	    }
  	 	 	catch(Exception e)
  	 	 	{
  	 	 		
  	 	 	}
  	    }
	  	// Taps on the marker's info window do nothing.
	  	map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
	      {
			@Override
			public void onInfoWindowClick(Marker marker) {
			}
		});
	  	
	  	// The field is copied and cleared before the call, so the replay runs once. Because map is
	  	// now set, showLocation draws the marker instead of parking it again.
	  	if(pendingLatLng!=null)
	  	{
	  		LatLng pending = pendingLatLng;
	  		pendingLatLng = null;
	  		showLocation(pending.latitude,pending.longitude);
	  	}
	}
	
	@Override
	protected void onResumeFragments() 
	{
		super.onResumeFragments();
		
		AppUtils.onActivityResumed(this);
	}

	@Override
	public void onClick(View view) 
	{
		if(view.getId()==R.id.close_button)
		{
			finish();
		}
		else if(view.getId()==R.id.directions_button)
		{
			// Hands over selectedLocation, either "lat,lng" or empty, as the destination.
			Intent intent= new Intent(this, Directions.class);
			intent.putExtra("location", selectedLocation);
			startActivity(intent);
		}
	}

	/**
	 * Wraps resolveLocation in the progress overlay: showOverlay runs before it and hideOverlay
	 * after it. On the geocode path, resolveLocation returns as soon as GeocodeTask starts, so the
	 * overlay hides before the lookup finishes.
	 */
	private class LocationParseTask extends BackgroundTask 
	{
		@Override
		public Object doInBackground(Object[] params) 
		{
			return parseInBackground((Void[]) params);
		}
		
		@Override
		public void onPostExecute(Object result) 
		{
			onParsed((Void) result);
		}
        
        @Override
		public void onPreExecute() 
        {
        	showOverlay();
		}
		
		public Void parseInBackground(Void... params) 
		{
			resolveLocation();
			return null;
		}
		
        public void onParsed(Void result) 
        {
        	hideOverlay();
		}
    }
	
	/**
	 * Looks up AppUtils.mapLocation itself, not the trimmed local text from resolveLocation, so an
	 * "@" prefix is still part of the query. Only the first match is kept. No match, or any
	 * exception, yields null and nothing is shown.
	 */
	private class GeocodeTask extends BackgroundTask 
	{
		@Override
		public Object doInBackground(Object[] params) 
		{
			return geocodeInBackground((Void[]) params);
		}
		
		@Override
		public void onPostExecute(Object result) 
		{
			onGeocoded((Address) result);
		}
		
		@Override
		public void onPreExecute() 
		{
		}
		
		public Address geocodeInBackground(Void... params) 
		{
			String strAddress = AppUtils.mapLocation;
			
			Address location = null;
			Geocoder coder = new Geocoder(ShowSelectedOnMap.this, Locale.getDefault());
			List<Address> addresses;
			try 
			{
				addresses = coder.getFromLocationName(strAddress,1);
				if (addresses != null && addresses.size() > 0) 
				{
					location = addresses.get(0);
				}
			}
			catch (Exception ex) 
			{
				
			}
			
			return location;
		}
		
        public void onGeocoded(Address location) 
        {
        	if(location!=null)
        	{
        		double m_latitude = location.getLatitude();
        		double m_longitude = location.getLongitude();
        		
	    		// A result within 0.01 of zero on both axes is dropped. For example, (0.005,
	    		// -0.003) is ignored while (0.005, 12.4) is shown, so a point at or next to 0,0
	    		// never gets a marker.
	    		if(Math.abs(m_latitude)>0.01||Math.abs(m_longitude)>0.01)
	    		{
	    			selectedLocation = m_latitude + "," + m_longitude;
	    			showLocationOnUiThread(m_latitude,m_longitude);
	    		}
    		}
  		}
	}
	
	public void resolveLocation()
	{
		boolean needsGeocoding = true;
		String location = "";
		
		location = AppUtils.mapLocation;
		
		if(location.startsWith("@"))
		{
			if(location.contains(","))
			{
				location = location.replaceAll("^@","");
				String [] parts = location.split(",");
				if(parts.length==2)
				{
					needsGeocoding = false;
				}
				else
				{
					needsGeocoding = true;
				}
			}
			else
			{
				needsGeocoding = true;
			}
		}
		if(needsGeocoding)
		{
			if(!location.isEmpty())
			{
				new GeocodeTask().execute(new Void[0]);
				return;
			}
		}
		// Reached only on the direct-coordinates path. A part that fails to parse as a double is
		// swallowed and no marker appears.
		if(location.length()>0)
		{
			if(location.contains(","))
			{
				try
				{
					double m_latitude = Double.parseDouble(location.split(",")[0]);
					double m_longitude = Double.parseDouble(location.split(",")[1]);
	
	    			// selectedLocation keeps the text without its "@".
	    			selectedLocation = location;
	    			showLocationOnUiThread(m_latitude,m_longitude);
				}
				catch(Exception ex3)
				{
				}
			}
		}
	}
	
	/**
	 * If onMapReady has not run yet, the location is held until it does. Falls back to the default marker icon if
	 * the resource fails to load. Zooms to 12, closer than the initial 8.
	 */
	private void showLocation(double m_latitude,double m_longitude)
	{
		if(map==null)
		{
			pendingLatLng = new LatLng(m_latitude,m_longitude);
			return;
		}
		
		ArrayList itemList = AppUtils.itemList;
		
		BitmapDescriptor markerIcon = null;
		
		try
		{
			markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker);
		}
		catch(Exception ex)
		{
			
		}
		LatLng latLng = new LatLng(m_latitude,m_longitude);
		
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLng);
        
        if(markerIcon!=null)
        {
        	markerOptions.title(AppUtils.markerTitle).icon(markerIcon);
        }
        else
        {
        	markerOptions.title(AppUtils.markerTitle);
        }
        
        // showInfoWindow opens the title bubble at once, without needing a tap.
        map.addMarker(markerOptions).showInfoWindow();
        
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(m_latitude,m_longitude), 12));
	}
	
	/**
	 * resolveLocation and onGeocoded can run on a worker thread, so the marker and camera work is
	 * posted to the UI thread, which map calls require.
	 */
	public void showLocationOnUiThread(final double m_latitude,final double m_longitude)
	{
		 runOnUiThread(new Runnable() 
		 {
	         public void run() 
	         {
	        	 showLocation(m_latitude,m_longitude);
	         }
		 });
	}
	
	/**
	 * Shows the progress container and a translucent black overlay, then slides the indicator from
	 * 20dp to screenWidth + 20dp on a 2-second loop. Each 20dp is rounded to whole pixels. For
	 * example, density 2 and screenWidth 1080 give a slide from 40 to 1120 px.
	 */
	public void showOverlay()
    {
		RelativeLayout spinner = (RelativeLayout)findViewById(R.id.progress_container);
		spinner.setVisibility(View.VISIBLE);
		
    	RelativeLayout overlayLayout = (RelativeLayout)findViewById(R.id.progress_overlay);
    	RelativeLayout spinnerLayout = (RelativeLayout)findViewById(R.id.progress_indicator);
    	
    	overlayLayout.setVisibility(View.VISIBLE);
    	overlayLayout.setBackgroundColor(Color.argb(85,0,0,0));
    	
    	if(animation!=null)
		{
			animation.cancel();
		}
    	
    	animation = new TranslateAnimation((int)(AppUtils.density*20.0+0.5),AppUtils.screenWidth+(int)(AppUtils.density*20.0+0.5),0,0);
		
    	animation.setDuration(2000);
		
    	animation.setFillAfter(true);
    	animation.setRepeatCount(-1);
		
    	animation.setRepeatMode(Animation.INFINITE);
		
    	spinnerLayout.startAnimation(animation);
    }
    
    /**
     * Stops the sweep, turns the overlay opaque red and fades it out over 500 ms. Only when the
     * fade ends are the overlay and the container set to GONE and the overlay's background reset
     * to a light translucent black.
     */
    public void hideOverlay()
    {
    	if(animation!=null)
		{
			animation.cancel();
		}
    	
    	RelativeLayout overlayLayout = (RelativeLayout)findViewById(R.id.progress_overlay);
    	RelativeLayout spinnerLayout = (RelativeLayout)findViewById(R.id.progress_indicator);
    	
    	spinnerLayout.clearAnimation();
    	
    	overlayLayout.setBackgroundColor(Color.argb(255,170,0,0));
    	
    	AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f);
    	
    	fadeOut.setDuration(500);
    	fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				RelativeLayout overlayLayout = (RelativeLayout)findViewById(R.id.progress_overlay);
		    	overlayLayout.clearAnimation();
		    	
		    	overlayLayout.setBackgroundColor(Color.parseColor("#29000000"));
		    	
		    	overlayLayout.setVisibility(View.GONE);
				
		    	RelativeLayout spinner = (RelativeLayout)findViewById(R.id.progress_container);
				spinner.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
        	
        });
    	
    	overlayLayout.startAnimation(fadeOut);
    }
}
