/*
 * Stand-in for Google Play services' GoogleMap: keeps its markers, lines and camera, reports
 * each camera change and shows a marker's info window; it draws nothing else.
 */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final FrameLayout mView;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener mCameraListener = null;
	private InfoWindowAdapter mInfoWindowAdapter = null;
	private View mInfoWindow = null;

	GoogleMap(FrameLayout view) {
		mView = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mView.getWidth(), mView.getHeight());
		reportCamera();
	}

	void reportCamera() {
		if (mCameraListener != null) {
			mCameraListener.onCameraChange(mCamera);
		}
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(this, options);
		mPolylines.add(line);
		return line;
	}

	/** What the map shows now, for a test or a run to look at. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/** What the map shows now, for a test or a run to look at. */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	/** Called by Marker.remove and Polyline.remove. */
	public void remove(Object markerOrLine) {
		mMarkers.remove(markerOrLine);
		mPolylines.remove(markerOrLine);
	}

	/** Called by Marker.showInfoWindow: shows the adapter's view over the map. */
	public void showInfoWindow(Marker marker) {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow);
			mInfoWindow = null;
		}
		if (mInfoWindowAdapter != null) {
			mInfoWindow = mInfoWindowAdapter.getInfoWindow(marker);
			if (mInfoWindow == null) {
				mInfoWindow = mInfoWindowAdapter.getInfoContents(marker);
			}
		}
		if (mInfoWindow != null) {
			mView.addView(mInfoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}
}
