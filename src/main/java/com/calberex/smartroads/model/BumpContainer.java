package com.calberex.smartroads.model;

/**
 * A bump in the last stage of IntersectionDetectorService; indicatorId 0 means not yet announced.
 */
public class BumpContainer {

	/**
	 * Being static, one counter serves every container in the process.
	 */
	public static int idIncrement = 1;

	public Bump bump;
	public int indicatorId = 0;

	public BumpContainer(Bump bump) {
		this.bump = bump;
	}
}
