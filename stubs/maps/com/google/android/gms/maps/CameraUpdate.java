/*
 * A plain stand-in for the Google Maps Android API (no registry serves it here), written from
 * PriorityMapsActivity's calls: only the members it uses, plus plain getters for tests.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move that shows the given bounds. */
public final class CameraUpdate {

	final LatLngBounds bounds;

	CameraUpdate(LatLngBounds bounds) {
		this.bounds = bounds;
	}
}
