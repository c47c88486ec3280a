/*
 * Stand-in for Google Play services' Marker. A tap on a marker is showInfoWindow().
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap mMap;
	private final LatLng mPosition;
	private String mSnippet = null;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void remove() {
		mMap.remove(this);
	}
}
