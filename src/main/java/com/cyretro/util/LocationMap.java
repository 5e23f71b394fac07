package com.cyretro.util;

/**
 * 
 * Position and state of an active user shown on the priority map
 *
 */
public class LocationMap {
	
	private double latitude;
	private double longitude;
	
	/** 1 under threat, 2 active with no threat */
	private int active;
	
	public LocationMap(double latitude, double longitude, int active) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.active = active;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public int getActive() {
		return active;
	}
}
