package com.calberex.smartroads.model;

/**
 * A bump as the bump server knows it: its centre and the two ends of the short segment that lies
 * across the road (L and R).
 */
public class Bump {

	private long uid;
	private double lat, lng;
	private double latL, lngL, latR, lngR;

	/**
	 * Arguments run centre, then L, then R, as latitude and longitude pairs, and are stored as
	 * given.
	 */
	public Bump(long uid, double lat, double lng, double latL, double lngL, double latR, double lngR) {
		this.uid = uid;
		this.lat = lat;
		this.lng = lng;
		this.latL = latL;
		this.lngL = lngL;
		this.latR = latR;
		this.lngR = lngR;
	}

	public long getUid() { return uid; }
	public double getLat() { return lat; }
	public double getLng() { return lng; }
	public double getLatL() { return latL; }
	public double getLngL() { return lngL; }
	public double getLatR() { return latR; }
	public double getLngR() { return lngR; }
}
