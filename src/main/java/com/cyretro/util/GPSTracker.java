/*
 * Takes a one-time snapshot of the device's position in the constructor: it asks the network
 * provider for its last known fix, falls back to GPS only when that gives nothing, and records the
 * coordinates. canGetLocation tells callers whether the getters hold a real fix; while it is false
 * they return 0.0.
 */
package com.cyretro.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * 
 * Reads the device's last known position from the network or GPS provider
 *
 */
public class GPSTracker {
	
	private boolean canGetLocation = false;
	private double latitude;
	private double longitude;
	
	public GPSTracker(Context context) {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = null;
			
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// If there is no network position, try the GPS
			if (location == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if (location != null) {
				canGetLocation = true;
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		} catch (Exception e) {
			Log.v("MAPPERS", "Exception in get location " + e.toString());
		}
	}
	
	public boolean canGetLocation() {
		return canGetLocation;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
}
