/*
 * Turns two place strings into alternative driving routes, then counts how many reported bumps
 * each route crosses. The constructor starts getDirectionsTask, which geocodes both ends in the
 * background (or uses the GPS tracker's fix for "My Location"), fetches routes as JSON and parses
 * them into Route objects. Its completion gives the routes to the first callback on the UI thread
 * and then chains a BumpOnMyWayCounter. That counter queries the bump server once around the trip
 * midpoint, walks each route's polyline segment by segment and stores a count on each Route before
 * the second callback runs.
 */
package com.calberex.smartroads.services;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.calberex.smartroads.GPSTracker;
import com.calberex.smartroads.Log;
import com.calberex.smartroads.model.Bump;
import com.calberex.smartroads.model.Route;
import com.calberex.smartroads.util.RestClient;
import com.calberex.smartroads.util.XmlParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GMapV2Directions {

	public final static String MODE_DRIVING = "driving";
	public final static String MODE_WALKING = "walking";

	public static interface OnDirectionReceived {
		public void onDirections(ArrayList<Route> r);
	}

	public static interface OnBumpsOnPathReceived {
		public void onBumpsOnPath(ArrayList<Route> routes);
	}

	/**
	 * Read only when the origin is "My Location", so the tracker's location must already be set by
	 * then.
	 */
	private GPSTracker mGPS = null;

	public GMapV2Directions(final GPSTracker GPS, String from, String to, final OnDirectionReceived callback,
			final OnBumpsOnPathReceived callback2) {
		mGPS = GPS;
		getDirectionsTask gt = new getDirectionsTask(new OnDirectionReceived() {
			@Override
			public void onDirections(ArrayList<Route> routes) {
				callback.onDirections(routes);

				// Started from the directions task's completion, so bump counting always follows
				// the first callback; routes may be null here, in which case the counter returns
				// null and callback2 is not called.
				new BumpOnMyWayCounter(new OnBumpsOnPathReceived() {
					@Override
					public void onBumpsOnPath(ArrayList<Route> routes) {
						if (routes != null && routes.size() > 0) {
							for (Route route : routes) {
								Log.d("asd", "For routeSummary " + route.summary + "  bumps found were=" + route.bumpCounts);
							}
							callback2.onBumpsOnPath(routes);
						}
					}
				}).execute(routes);

			}
		});
		// The two strings become params[0] and params[1] of doInBackground.
		gt.execute(from, to);
	}

	/**
	 * A class to get the google official directions models API
	 * 
	 */
	private class getDirectionsTask extends AsyncTask<String, Void, ArrayList<Route>> {

		private OnDirectionReceived callback = null;

		public getDirectionsTask(OnDirectionReceived cb) {
			callback = cb;
		}

		@Override
		protected void onPostExecute(ArrayList<Route> result) {
			// Runs on the UI thread; result is null after a network or geocoding failure and an
			// empty list when the response status is not OK.
			callback.onDirections(result);
			super.onPostExecute(result);
		}

		public Route parseRoute(JSONObject obj) {
			Route route = new Route();
			try {
				route.summary = obj.optString("summary");

				// PARSE THE LEGS
				JSONArray legsJA = obj.optJSONArray("legs");
				if (legsJA != null && legsJA.length() > 0) {
					route.legs = new ArrayList<Route.RouteLegs>();
					for (int i = 0; i < legsJA.length(); i++) {
						route.legs.add(route.parseLeg(legsJA.getJSONObject(i)));
					}
				}

				// PARSE THE COPYRIGHTS
				route.copyrights = obj.optString("copyrights");

				// PARSE THE WARNINGS
				JSONArray warningsJA = obj.optJSONArray("warnings");
				if (warningsJA != null && warningsJA.length() > 0) {
					route.warnings = new ArrayList<String>();
					for (int i = 0; i < warningsJA.length(); i++) {
						route.warnings.add(warningsJA.getString(i));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return route;
		}

		/**
		 * Never returns null: a non-OK status, a missing routes array, a top-level JSON array (the
		 * cast fails) or any parse error all give an empty list.
		 */
		public ArrayList<Route> parseResponse(String res) {

			ArrayList<Route> routes = new ArrayList<Route>();

			try {

				JSONTokener jt = new JSONTokener(res);
				// get the top level object or array, based on json string
				// json string: {} -> JSONObject, json string: [] -> JSONArray
				JSONObject responseJO = (JSONObject) jt.nextValue();

				Log.d("asd", responseJO.toString());

				// Compared case-insensitively; for example a status of "ZERO_RESULTS" falls
				// through and yields no routes.
				String status = responseJO.get("status").toString();
				if (status.equalsIgnoreCase("OK") && responseJO.has("routes")) {
					JSONArray routesJA = (JSONArray) responseJO.get("routes");

					if (routesJA.length() > 0) {
						for (int i = 0; i < routesJA.length(); i++) {
							Route route = parseRoute(routesJA.getJSONObject(i));
							routes.add(route);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		/**
		 * Asks for alternatives, so several routes may come back; the body is read line by line
		 * and rejoined with newlines before parsing, and null is returned only on a network or I/O
		 * error.
		 */
		public ArrayList<Route> getDirections(LatLng from, LatLng to, String mode) {
			String url = "http://maps.googleapis.com/maps/api/directions/json?" + "origin=" + from.latitude + "," + from.longitude + "&destination="
					+ to.latitude + "," + to.longitude
					+ "&sensor=true&units=metric&mode=driving&alternatives=true";
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(url);
				HttpResponse response = httpClient.execute(httpPost, localContext);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

				StringBuilder resBuff = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					resBuff.append(line).append("\n");
				}
				return parseResponse(resBuff.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Takes the first geocoding result's geometry.location; any missing piece throws or skips
		 * and ends with null.
		 */
		public LatLng parseAddress(String res) {

			LatLng latlng = null;
			try {

				JSONTokener jt = new JSONTokener(res);
				// get the top level object or array, based on json string
				// json string: {} -> JSONObject, json string: [] -> JSONArray
				JSONObject responseJO = (JSONObject) jt.nextValue();

				Log.d("asd", responseJO.toString());

				String status = responseJO.get("status").toString();
				if (status.equalsIgnoreCase("OK") && responseJO.has("results")) {
					JSONArray routesJA = (JSONArray) responseJO.get("results");

					if (routesJA.length() > 0) {
						JSONObject resultsJO = routesJA.optJSONObject(0);
						if (resultsJO != null) {
							JSONObject geometryJO = resultsJO.optJSONObject("geometry");
							if (geometryJO != null) {
								JSONObject locationJO = geometryJO.optJSONObject("location");
								latlng = new LatLng(locationJO.getDouble("lat"), locationJO.optDouble("lng"));
								Log.d("asd", "LatLng = " + latlng.latitude + "," + latlng.longitude);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return latlng;
		}

		public LatLng getLatLngFromAddress(String address) {
			try {
				// Encoding keeps spaces and punctuation valid in the query, for example "Main St"
				// becomes "Main+St".
				address = URLEncoder.encode(address, "UTF-8");
				String url = "http://maps.googleapis.com/maps/api/geocode/json?address=" + address + "&sensor=true";

				HttpClient httpClient = new DefaultHttpClient();
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost(url);
				HttpResponse response = httpClient.execute(httpPost, localContext);

				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

				StringBuilder resBuff = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					resBuff.append(line).append("\n");
				}
				return parseAddress(resBuff.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected ArrayList<Route> doInBackground(String... params) {
			String paramFrom = params[0];
			String paramTo = params[1];

			LatLng from = null;
			LatLng to = null;

			// Matched case-insensitively; this skips geocoding and reads the current GPS fix
			// instead.
			if (paramFrom.equalsIgnoreCase("My Location")) {

				from = new LatLng(mGPS.location.getLatitude(), mGPS.location.getLongitude());
			} else {
				from = getLatLngFromAddress(paramFrom);
			}

			to = getLatLngFromAddress(paramTo);

			ArrayList<Route> routes = null;
			// Routes stay null when either end could not be geocoded, which the chained counter
			// also handles.
			if (to != null && from != null) {

				routes = getDirections(from, to, MODE_WALKING);

			}
			return routes;
		}
	}

	public class BumpOnMyWayCounter extends AsyncTask<ArrayList<Route>, Void, ArrayList<Route>> {
		private OnBumpsOnPathReceived callback = null;
		private boolean DEBUG = false;

		@Override
		protected void onPostExecute(ArrayList<Route> result) {
			callback.onBumpsOnPath(result);
			super.onPostExecute(result);
		}

		public BumpOnMyWayCounter(OnBumpsOnPathReceived cb) {
			callback = cb;
		}

		/**
		 * Request failures are only printed; a null response then gives null, which intersect
		 * treats as no bumps.
		 */
		private ArrayList<Bump> getBumps(double lat, double lng, double radius) {
			Log.d("asd", "Lat= " + lat + " lng=" + lng + " radius =" + radius);
			RestClient client =
					new RestClient("http://bump-server.example/bumpserver/rest/bump?lat=" + lat
							+ "&lng=" + lng + "&radius=" + radius);
			try {
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String response = client.getResponse();
			if (response == null)
				Log.d("asd", "Data Came NULL");
			else {
				XmlParser parser = new XmlParser();
				ArrayList<Bump> b = parser.parse(response);
				return b;
			}
			return null;
		}

		/**
		 * Solves lineSlope*x + lineB = bumpSlope*x + bumpB for the crossing longitude; for example
		 * bump slope 1, b 0 and line slope -1, b 2 give x = 2 / 2 = 1.
		 */
		private double getX(double bumpSlope, double bumpB, double lineB, double lineSlope) {
			return (lineB - bumpB) / (bumpSlope - lineSlope);
		}

		private double getY(double X, double bumpSlope, double bumpB) {
			return (bumpSlope * X) + bumpB;

		}

		// returns the number of intersections with this line in the given list
		// of bumps.
		public int intersect(ArrayList<Bump> bumps, LatLng first, LatLng other) {
			int bumpCounts = 0;
			if (DEBUG)
				Log.d("asd", " lineNLat=" + first.latitude + " lineNLng=" + first.longitude + " lineOLat=" + other.latitude + " lineOLng="
						+ other.longitude);
			// Treats the segment as lat = lineSlope * lng + lineB; equal longitudes make the slope
			// infinite, handled where X is chosen.
			double lineSlope = (first.latitude - other.latitude) / (first.longitude - other.longitude);
			double lineB = first.latitude - (lineSlope * first.longitude);
			if (bumps != null) {
				for (Bump b : bumps) {
					double bumpLLat = b.getLatL();
					double bumpLLng = b.getLngL();
					double bumpRLat = b.getLatR();
					double bumpRLng = b.getLngR();
					if (DEBUG) {

						Log.d("asd", " bumpLLat=" + bumpLLat + " bumpLLng=" + bumpLLng + " bumpRLat=" + bumpRLat + " bumpRLng=" + bumpRLng);
					}
					// Equal end longitudes give an infinite slope and take the vertical branch
					// below.
					double bumpSlope = (bumpLLat - bumpRLat) / (bumpLLng - bumpRLng);


					if (DEBUG) {
						Log.d("asd", "bumpSlope = " + bumpSlope);
					}
					double X = 0, Y = 0;
					if (bumpSlope == Double.POSITIVE_INFINITY || bumpSlope == Double.NEGATIVE_INFINITY) {
						// this is a perpendicular line, so calculate the
						// intersection with the lat-long directly
						X = bumpLLng;
						Y = getY(X, lineSlope, lineB);
					} else {
						double bumpB = bumpRLat - (bumpSlope * bumpRLng);
						if (DEBUG)
							Log.d("asd", " bump B = " + bumpB);

						// calculate intersection of lines. A segment due north or south has an
						// infinite slope, so it meets the bump at its longitude.
						if (DEBUG)
							Log.d("asd", "Bump Slope = " + bumpSlope + " bump B = " + bumpB);
						// Example: a bump from (lat 1, lng 0) to (lat 1, lng 2) has slope 0 and b
						// 1; a segment from (0, 1) to (2, 1) is vertical, so X = 1 and Y = 1,
						// which lies in both boxes and counts once.
						X = Double.isInfinite(lineSlope) ? first.longitude : getX(bumpSlope, bumpB, lineB, lineSlope);

						Y = getY(X, bumpSlope, bumpB);
					}
					if (DEBUG)
						Log.d("asd", "Intersection Lat =" + Y + "  Lng=" + X + " uid=" + b.getUid());

					// Each range is tested both ways because either end may be the smaller; the
					// 0.0001 degree padding, about 11 m of latitude, also lets exactly horizontal
					// or vertical shapes pass.
					if ((Y >= bumpLLat - 0.0001 && Y <= bumpRLat + 0.0001) || (Y >= bumpRLat - 0.0001 && Y <= bumpLLat + 0.0001)) {
						// intersection in latitude found
						if ((X >= bumpLLng - 0.0001 && X <= bumpRLng + 0.0001) || (X >= bumpRLng - 0.0001 && X <= bumpLLng + 0.0001)) {
							// intersection in longitude found
							// check if this lies on the current line.
							if ((Y >= first.latitude - 0.0001 && Y <= other.latitude + 0.0001)
									|| (Y >= other.latitude - 0.0001 && Y <= first.latitude + 0.0001)) {
								if ((X >= first.longitude - 0.0001 && X <= other.longitude + 0.0001) || (X >= other.longitude - 0.0001 && X <= first.longitude + 0.0001)) {
									// intersection here....
									bumpCounts++;

								}
							}
						}
					}

				}
			}
			return bumpCounts;
		}

		// returns the number of intersections of this route with bumps
		@Override
		protected ArrayList<Route> doInBackground(ArrayList<Route>... params) {
			ArrayList<Route> routes = params[0];
			// Only a non-empty list is processed; null or empty input is returned as is.
			if (routes != null && !routes.isEmpty()) {
				// get midpoint of all this....
				Route route1 = routes.get(0);
				// Assumes the first route has at least one leg and each leg at least one step.
				LatLng firstPoint = route1.legs.get(0).steps.get(0).startLoc;
				Route.RouteLegs tleg = route1.legs.get(route1.legs.size() - 1);
				LatLng lastPoint = tleg.steps.get(tleg.steps.size() - 1).endLoc;
				// Degree differences are scaled by 100000 and scaled back after the square root;
				// for start (10.0, 20.0) and end (10.03, 20.04), tLat 3000 and tLng 4000 give
				// 5000, so radius = 0.05 + 0.050 = 0.1 around centre (10.015, 20.02).
				double tLat = (lastPoint.latitude - firstPoint.latitude) * 100000.0;
				double tLng = (lastPoint.longitude - firstPoint.longitude) * 100000.0;
				double radius = (tLat * tLat) + (tLng * tLng);
				radius = Math.sqrt(radius) / 100000.0 + 0.050;
				ArrayList<Bump> bumps = getBumps((lastPoint.latitude + firstPoint.latitude) / 2.0, (lastPoint.longitude + firstPoint.longitude) / 2,
						radius);

				LatLng other = null;
				LatLng first;

				// The one bump list fetched around the first route is reused for every route.
				for (Route route : routes) {
					int bumpCount = 0;
					// Resetting here keeps one route's last point from joining the next route's
					// first.
					other = null;
					for (Route.RouteLegs leg : route.legs) {
						for (Route.RouteLegs.Step s : leg.steps) {
							// first and other carry over between steps and legs; each route
							// starts afresh.
							first = other;
							other = s.startLoc;


							// get intersection of it....
							if (first != null && (first.latitude != other.latitude || first.longitude != other.longitude)) {
								bumpCount += intersect(bumps, first, other);
							}

							// get intersections of intermediate points....
							for (LatLng point : s.points) {
								first = other;
								other = point;
								if (first != null && other != null) {
									if (first.latitude != other.latitude || first.longitude != other.longitude) {
										bumpCount += intersect(bumps, first, other);
									}

								}
							}

							// Closes the step at its end location; the next step's start is then
							// joined to this end.
							first = other;
							other = s.endLoc;

							if (other != null && (first.latitude != other.latitude || first.longitude != other.longitude)) {
								bumpCount += intersect(bumps, first, other);
							}
						}

					}
					// Written onto the same Route objects the first callback already received.
					route.bumpCounts = bumpCount;
				}
			}
			return routes;
		}
	}
}
