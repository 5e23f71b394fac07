/*
 * A plain stand-in for the Google Maps Android API (no registry serves it here), written from
 * PriorityMapsActivity's calls: only the members it uses, plus plain getters for tests.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The map's fragment: its view is a TextView listing the markers. */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		map = new GoogleMap(view);
		return view;
	}

	/** The map, or null before the fragment's view exists. */
	public GoogleMap getMap() {
		return map;
	}
}
