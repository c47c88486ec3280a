/*
 * Holds one route from a Google Directions response and turns a leg's JSON into steps of LatLng
 * points. parseLeg reads each step's start and end location and, when a polyline is present,
 * decodes it into the full list of points along the step.
 */
package com.calberex.smartroads.model;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One route of a Google Directions answer, with the number of known bumps it crosses.
 */
public class Route {

	public String summary;
	public ArrayList<RouteLegs> legs;
	public String copyrights;
	public ArrayList<String> warnings;
	public int bumpCounts;

	public static class RouteLegs {
		public ArrayList<Step> steps = new ArrayList<Step>();

		public static class Step {
			public LatLng startLoc;
			public LatLng endLoc;
			public ArrayList<LatLng> points = new ArrayList<LatLng>();
		}
	}

	public RouteLegs parseLeg(JSONObject legJO) throws JSONException {
		RouteLegs leg = new RouteLegs();
		JSONArray stepsJA = legJO.optJSONArray("steps");
		// A leg with no steps array gives an empty step list rather than an error; a step missing
		// start_location or end_location throws JSONException.
		for (int i = 0; stepsJA != null && i < stepsJA.length(); i++) {
			JSONObject stepJO = stepsJA.getJSONObject(i);
			RouteLegs.Step step = new RouteLegs.Step();
			step.startLoc = parseLatLng(stepJO.getJSONObject("start_location"));
			step.endLoc = parseLatLng(stepJO.getJSONObject("end_location"));
			JSONObject polylineJO = stepJO.optJSONObject("polyline");
			// Without a polyline the step keeps its empty points list.
			if (polylineJO != null) {
				step.points = decodePolyline(polylineJO.optString("points"));
			}
			leg.steps.add(step);
		}
		return leg;
	}

	private static LatLng parseLatLng(JSONObject jo) throws JSONException {
		return new LatLng(jo.getDouble("lat"), jo.getDouble("lng"));
	}

	/** Decodes Google's encoded polyline format (1e-5 degrees, zigzag, 5-bit chunks). */
	private static ArrayList<LatLng> decodePolyline(String encoded) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		// lat and lng are running sums, because each encoded pair is the difference from the
		// previous point, in units of 1e-5 degrees.
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 gives six bits: the low five are data, least
					// significant chunk first, and 0x20 says another chunk follows.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zigzag decoding, where the lowest bit marks a negative value: result 4 gives 2,
				// and result 3 gives ~1, which is -2.
				value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			// Dividing by 1e5 turns the integer sums back into degrees, e.g. 1296000 becomes
			// 12.96.
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
