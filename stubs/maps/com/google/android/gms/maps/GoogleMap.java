/*
 * A plain stand-in for the Google Maps Android API (no registry serves it here), written from
 * PriorityMapsActivity's calls: only the members it uses, plus plain getters for tests.
 */
package com.google.android.gms.maps;

import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers and the camera it is given and lists the markers as text in its view. */
public class GoogleMap {

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final TextView view;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLngBounds cameraBounds;

	GoogleMap(TextView view) {
		this.view = view;
		show();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
		show();
	}

	public void clear() {
		markers.clear();
		show();
	}

	public void animateCamera(CameraUpdate update) {
		cameraBounds = update.bounds;
	}

	/** The device's own position is not drawn by this stand-in. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/** Calls back once the map's view has been laid out. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				callback.onMapLoaded();
			}
		});
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	/** The bounds of the last camera move, or null. */
	public LatLngBounds getCameraBounds() {
		return cameraBounds;
	}

	private void show() {
		StringBuilder text = new StringBuilder("Map: " + markers.size() + " marker(s)");
		for (MarkerOptions m : markers) {
			text.append("\n").append(m);
		}
		view.setText(text);
	}
}
