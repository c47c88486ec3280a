/*
 * Stand-in for Google Play services' Polyline.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final GoogleMap mMap;
	private final List<LatLng> mPoints;

	public Polyline(GoogleMap map, PolylineOptions options) {
		mMap = map;
		mPoints = new ArrayList<LatLng>(options.points);
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public void remove() {
		mMap.remove(this);
	}
}
