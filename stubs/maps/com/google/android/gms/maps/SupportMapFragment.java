/*
 * Stand-in for Google Play services' SupportMapFragment (Google Maps is a renderer and a Google
 * service, not served here). The map is a plain solid view; GoogleMap keeps what is put on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity()) {
			private boolean laidOut = false;

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				// The real map reports its first camera once it has a size.
				if (!laidOut && getWidth() > 0) {
					laidOut = true;
					mMap.reportCamera();
				}
			}
		};
		view.setBackgroundColor(0xFFE8F0D8);
		mMap = new GoogleMap(view);
		return view;
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
