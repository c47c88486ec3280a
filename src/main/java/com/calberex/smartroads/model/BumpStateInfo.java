package com.calberex.smartroads.model;

/**
 * Where IntersectionDetectorService last placed a bump.
 */
public class BumpStateInfo {

	public static final int BUMP_ONMYWAY = 1;
	public static final int BUMP_OUTOFWAY = 2;

	public long uid;
	/**
	 * BUMP_ONMYWAY or BUMP_OUTOFWAY once set, and 0 before that.
	 */
	public int state;

	public BumpStateInfo(long uid) {
		this.uid = uid;
	}
}
