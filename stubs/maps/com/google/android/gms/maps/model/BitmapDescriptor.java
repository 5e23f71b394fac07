/*
 * A plain stand-in for the Google Maps Android API (no registry serves it here), written from
 * PriorityMapsActivity's calls: only the members it uses, plus plain getters for tests.
 */
package com.google.android.gms.maps.model;

/** A marker's colour, named red or green for the two hues the app uses. */
public final class BitmapDescriptor {

	private final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}

	@Override
	public String toString() {
		if (hue == BitmapDescriptorFactory.HUE_RED) {
			return "red";
		}
		if (hue == BitmapDescriptorFactory.HUE_GREEN) {
			return "green";
		}
		return "hue " + hue;
	}
}
