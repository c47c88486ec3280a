package com.calberex.smartroads;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.calberex.smartroads.services.IntersectionDetectorService;

/**
 * Process-wide singleton listening to both GPS and network providers; keeps the current fix plus
 * the five before it in location_1..location_5, newest first.
 */
public class GPSTracker implements LocationListener {
	private static GPSTracker mGPSTracker = null;
	private final Context mContext;

	public interface LocationUpdate {
		public void OnLocationChanged(Location location);
	}

	private LocationUpdate locationUpdate = null;

	public boolean isGPSEnabled = false;

	boolean isNetworkEnabled = false;

	public boolean canGetLocation = false;

	public Location location = null; // location

	public Location location_1 = null;

	public Location location_2 = null;

	public Location location_3 = null;

	public Location location_4 = null;

	public Location location_5 = null;

	public Location lastKnownLocation = null;

	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 0;

	protected LocationManager locationManager;

	private GPSTracker(Context context) {
		this.mContext = context;
	}

	public static GPSTracker getInstance(Context cxt) {
		if (mGPSTracker == null) {
			// The first caller's Context is kept for the lifetime of the process; later contexts
			// are ignored.
			mGPSTracker = new GPSTracker(cxt);
		}
		return mGPSTracker;
	}

	public void updateLocation() {
		try {
			locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);

			// getting GPS status
			isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status
			isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled) {
				// no network provider is enabled

			} else {
				this.canGetLocation = true;
				// First get location from the GPS provider
				if (isGPSEnabled) {

					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					if (locationManager != null) {
						lastKnownLocation = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (lastKnownLocation != null) {
							// Feeding the cached fix through onLocationChanged lets it pass the
							// same isBetterLocation filter as live updates.
							onLocationChanged(lastKnownLocation);
							Log.d("asd", "Location changed lat="
									+ lastKnownLocation.getLatitude() + " long="
									+ lastKnownLocation.getLongitude());
							Log.d("asd",
									"accuracy =" + lastKnownLocation.getAccuracy());
						}
					}
				}
				// If network provider enabled, also get location from it
				if (isNetworkEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					if (locationManager != null) {

						lastKnownLocation = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (lastKnownLocation != null) {
							onLocationChanged(lastKnownLocation);
							Log.d("asd", "Network : Location changed lat="
									+ lastKnownLocation.getLatitude() + " long="
									+ lastKnownLocation.getLongitude());
							Log.d("asd",
									"Network : accuracy ="
											+ lastKnownLocation.getAccuracy());
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop using GPS listener Calling this function will stop using GPS in your
	 * app
	 * */
	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(GPSTracker.this);
		}
	}

	/**
	 * Function to check GPS/network enabled
	 * 
	 * @return boolean
	 * */
	public boolean canGetLocation() {
		return this.canGetLocation;
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean rc;
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
	    boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
	    boolean isNewer = timeDelta > 0;
	    
	   

	    // If it's been more than a minute since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	        return true;
	    // If the new location is more than a minute older, it must be worse
	    } else if (isSignificantlyOlder) {
	    	return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    
	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(),
	            currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy
	    if (isMoreAccurate) {
	    	rc = true;
	    } else if (isNewer && !isLessAccurate) {
	    	rc = true;
	    } else 
	    	rc = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
	    return rc;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	private static final int ONE_MINUTE = 1000 * 60 * 1;
	
	/**
	 * Treats one degree as about 110 km (100*1000*1.1 m) for both latitude and longitude. E.g. lat
	 * delta 0.0001 → 10 * 1.1 = 11 m.
	 */
	public double getSpeed(Location l1, Location l2) {
		double lat1 = l1.getLatitude();
		double lat2 = l2.getLatitude();
		double lat = (lat2 - lat1) * 100 * 1000;

		double lon1 = l1.getLongitude();
		double lon2 = l2.getLongitude();
		double lon = (lon2 - lon1) * 100 * 1000;

		double c = lat * lat + lon * lon;
		double s = Math.sqrt(c);
		int distance = (int) (1.1 * s);
		double time = (l2.getTime() - l1.getTime()) / 1000.0;

		// Metres over the seconds between the two fixes; fixes taken at the same time give no
		// speed.
		double v = time > 0 ? distance / time : 0;
		return v;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("asd", "Location update from " + location.getProvider() + " Lat="
				+ location.getLatitude() + " lng=" + location.getLongitude());
	    if(isBetterLocation(location,this.location) == true){
	    	
			// Only accepts the fix when both latitude and longitude changed, or when there is no
			// current fix yet.
			if ((this.location == null
					|| location.getLatitude() != this.location.getLatitude() && location
					.getLongitude() != this.location.getLongitude())
					|| this.location == null) {
	
				// Speed is derived from the previous fix only when the provider gave none.
				if (!location.hasSpeed() && this.location != null) {
					location.setSpeed((float)getSpeed(this.location, location));
				}
	
				// Shift history before overwriting location so location_1 receives the old current
				// fix.
				location_5 = location_4;
				location_4 = location_3;
				location_3 = location_2;
				location_2 = location_1;
				location_1 = this.location;
	
				this.location = location;
	
				Log.d("asd", "Speed=" + location.getSpeed() + "  Location changed lat="
						+ location.getLatitude() + " long="
						+ location.getLongitude()
						+ " Acc=" + location.getAccuracy());
				
				if(this.location != null && location_1 != null){
					// Starts intersection detection only for fixes under 20 m accuracy and above
					// 5.5 m/s.
					if(mGPSTracker.location.getAccuracy() < 20 && mGPSTracker.location.getSpeed() > 5.5 /*20km/hr*/){
						mContext.startService(new Intent(mContext, IntersectionDetectorService.class));
					}
				}
			}
			
			// Listeners are notified for every better fix, even when the coordinate-change test
			// above skipped the history update.
			if(locationUpdate != null)
				locationUpdate.OnLocationChanged(location);
	    }else{
	    	Log.d("asd","Not a better location");
	    }
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Injects a fix about 0.000001° away after 2 s; the current location must already be non-null
	 * or run() throws.
	 */
	public void test() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Location l1 = new Location("gps");
				l1.setLatitude(GPSTracker.this.location.getLatitude()
						+ (0.000001));
				l1.setLongitude(GPSTracker.this.location.getLongitude()
						+ (0.000001));
				l1.setTime(System.currentTimeMillis());
				Log.d("asd", "Updating location from test code");
				onLocationChanged(l1);
			}
		}, 2000);
	}

	public void setOnLocationUpdate(LocationUpdate update) {
		locationUpdate = update;
	}
}
