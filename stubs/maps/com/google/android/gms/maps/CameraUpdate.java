/*
 * Stand-in for Google Play services' CameraUpdate: a camera that fits given bounds.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		mBounds = bounds;
		mPadding = padding;
	}

	/** The camera centred on the bounds, at the largest zoom that shows them in width by height px. */
	CameraPosition apply(int width, int height) {
		double latSpan = Math.abs(mBounds.northeast.latitude - mBounds.southwest.latitude);
		double lngSpan = Math.abs(mBounds.northeast.longitude - mBounds.southwest.longitude);
		// At zoom z the world is 256 * 2^z px wide for 360 degrees.
		double zoomW = Math.log(Math.max(1, width - 2 * mPadding) * 360 / (256 * lngSpan)) / Math.log(2);
		double zoomH = Math.log(Math.max(1, height - 2 * mPadding) * 360 / (256 * latSpan)) / Math.log(2);
		float zoom = (float) Math.max(2, Math.min(21, Math.min(zoomW, zoomH)));
		LatLng centre = new LatLng((mBounds.northeast.latitude + mBounds.southwest.latitude) / 2,
				(mBounds.northeast.longitude + mBounds.southwest.longitude) / 2);
		return new CameraPosition(centre, zoom);
	}
}
