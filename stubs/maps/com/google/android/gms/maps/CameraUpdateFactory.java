/*
 * A plain stand-in for the Google Maps Android API (no registry serves it here), written from
 * PriorityMapsActivity's calls: only the members it uses, plus plain getters for tests.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** The padding is of no use to this stand-in, which draws nothing. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds);
	}
}
