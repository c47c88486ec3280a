package com.calberex.smartroads.model;

/**
 * One stored bump row: where it was felt, the fix before it and its intensity.
 */
public class BumpInfo {

	public long uid;
	public long bumpId;
	public double bumpLat;
	public double bumpLng;
	/**
	 * Position of the fix taken before the bump, uploaded as distLat and distLng.
	 */
	public double distanceLat;
	public double distanceLng;
	public long bumpIntensity;

	public BumpInfo(long uid, long bumpId, double bumpLat, double bumpLng,
			double distanceLat, double distanceLng, long bumpIntensity) {
		this.uid = uid;
		this.bumpId = bumpId;
		this.bumpLat = bumpLat;
		this.bumpLng = bumpLng;
		this.distanceLat = distanceLat;
		this.distanceLng = distanceLng;
		this.bumpIntensity = bumpIntensity;
	}
}
