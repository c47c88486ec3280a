/*
 * Shows a map of road bumps fetched from a REST service around the camera centre, follows the
 * user's GPS fix, lists routes between two typed addresses and draws the chosen one, and reacts to
 * broadcasts from the bump and intersection detection services with short-lived dialogs. Each
 * camera move queues the new centre, and up to three getBumpsTask instances drain that queue under
 * a shared lock, while a set of uids keeps markers from being drawn twice. GPSTracker pushes fixes
 * into OnLocationChanged, which recentres the map unless the user has panned away. Receivers are
 * registered in onResume and unregistered in onPause, and a score runnable started in onCreate
 * runs until onDestroy.
 */
package com.calberex.smartroads;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calberex.smartroads.model.Bump;
import com.calberex.smartroads.model.Route;
import com.calberex.smartroads.services.BumpDetectorService;
import com.calberex.smartroads.services.GMapV2Directions;
import com.calberex.smartroads.services.GMapV2Directions.OnBumpsOnPathReceived;
import com.calberex.smartroads.services.GMapV2Directions.OnDirectionReceived;
import com.calberex.smartroads.services.IntersectionDetectorService;
import com.calberex.smartroads.util.CustomNotification;
import com.calberex.smartroads.util.RestClient;
import com.calberex.smartroads.util.XmlParser;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Implements GPSTracker.LocationUpdate so the tracker can deliver fixes to OnLocationChanged once
 * onCreate registers this instance.
 */
public class BumpActivity extends FragmentActivity implements GPSTracker.LocationUpdate {

	/*
	 *  Static Managed Members
	 */
	private static final String PERMISSION = "publish_actions";

	/**
	 * Holds the live instance so the static finishActivity can close it. It is set in onCreate and
	 * cleared in finishActivity and onDestroy.
	 */
	private static Context mContext = null;
	
	/* 
	 *  Non Static Managed Members
	 */

	//Private members
	private IntersectionDetectorBroadcastReceiver mIDBroadcastReceiver = null;
	private BumpDetectorBroadcastReceiver mBDBroadcastReceiver = null;
	private BumpLocationBroadcastReceiver mBLBroadcastReceiver = null;
	private GPSTracker mGPS = null ;
	private GoogleMap mMap = null;
	/**
	 * Stays false until the first camera change, and OnLocationChanged moves nothing before then.
	 */
	private boolean isMapVisible = false;
	/**
	 * Set by onCameraChange when the camera centre lies outside a zoom-dependent box around the
	 * GPS fix, which stops OnLocationChanged's first branch from pulling the camera back.
	 */
	private boolean isDragging = false;
	/**
	 * Cleared by whichever of onCameraChange or OnLocationChanged performs the first recentre, so
	 * the initial jump to the user happens once.
	 */
	private boolean isFirstLocation = true;
	/**
	 * onStop posts the custom notification only while this is true. onBackPressed clears it and
	 * onStart sets it again.
	 */
	private boolean showNotification = true;
	/**
	 * Uids of bumps already drawn, shared by all running getBumpsTask instances.
	 */
	private ConcurrentSkipListSet<Long> mBumpMap = null;
	/**
	 * Camera centres waiting to be fetched. onCameraChange empties it before adding, so it
	 * normally holds only the newest centre.
	 */
	private ConcurrentLinkedQueue<Location> mFetchBumpsQueue = null;
	/**
	 * Lock guarding fetchBumpsCount and each poll of the queue. The count is the number of
	 * getBumpsTask instances running, capped at three by onCameraChange.
	 */
	private Object fetchBumpsObject = null;
	private int fetchBumpsCount = 0;
	private ListView mAddressesLV = null;
	private AddressesAdapter mAddAdapter = null;
	private Polyline mDirectionLine = null;
	private Marker sMarker = null,dMarker = null;
	private SharedPreferences mPrefs = null;
	private TextView mScoreTV = null;
	private ArrayList<Route> mRoutes = null;
	/**
	 * Locations announced by the intersection detector. A detected bump near one of them counts as
	 * verified.
	 */
	private ArrayList<LatLng> bumpAheadList = null;
	private LayoutInflater mInflater = null; 
	private boolean sessionOpen = false;
	private LocationManager mLocationManager = null;
	private AlertDialog mAlertDialogGPS = null;
	private AlertDialog mAlertDialogData = null;
	private OnClickListener deleteBumpListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			Toast.makeText(BumpActivity.this,"You wish to delete this bump", Toast.LENGTH_SHORT).show();
		}
		
	};
	private BumpAlertDialogFragment mDialogFragment = null;
	private Runnable mScoreRunnable = null;
	
	/*
	 * Activity Call Backs   
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Records this instance for finishActivity.
		mContext = this; 
		
		// Has to run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_bump);
		
		mScoreTV = (TextView) findViewById(R.id.scoreTV);
		
		ImageView settingsIV = (ImageView) findViewById(R.id.settings_IV);
		settingsIV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BumpActivity.this , BumpSettingsActivity.class);
				startActivity(intent);
			}
		});

		//Get the location manager
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		//Instantiate the Fetch Bumps Queue
		mFetchBumpsQueue = new ConcurrentLinkedQueue<Location>();
		fetchBumpsObject = new Object(); 
		
		//Instantiate the Bump Map
		mBumpMap = new ConcurrentSkipListSet<Long>();

		//Gets application preferences
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Get the SupportMapFragment Object
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap can return null, for example when Google Play services is unavailable, and then
		// the activity is finished.
		mMap = fm.getMap(); // Get a handle to the map

		//Close if the map is not available
		if (mMap == null) {
			finish();
		}
		else {
			
			//Show the current location on the map
			mMap.setMyLocationEnabled(true);
		}
		
		//Initialize GPS Tracker so that we can have location
		mGPS = GPSTracker.getInstance(this);
		// The listener is registered before updateLocation is asked for a fix, so that a fix it
		// reports can reach OnLocationChanged.
		mGPS.setOnLocationUpdate(this);
		mGPS.updateLocation();
		
		//Instantiate the arraylist
		bumpAheadList = new ArrayList<LatLng>();
		
		//Gets the layout inflater
		mInflater = LayoutInflater.from(this);

		//Set the trip score at every 10 seconds, until onDestroy removes it
		mScoreTV.postDelayed(mScoreRunnable = new Runnable(){

			@Override
			public void run() {
				mScoreTV.setText("Score : " + BumpMyRideApplication.incrementScore());
				mScoreTV.postDelayed(this, 10000);
			}
			
		}, 0);
	}
	
	@Override
	protected void onStart() {
		// Starts the detector service on every start. onBackPressed is where it is stopped.
		startService(new Intent(this, BumpDetectorService.class));
		
		//Sets on camera change listener, so that bumps can be shown
		mMap.setOnCameraChangeListener(new OnCameraChangeListener(){

			@Override
			public void onCameraChange(CameraPosition position) {
				// The first camera change marks the map as ready, which enables OnLocationChanged.
				isMapVisible = true;
				Location l1 = new Location(LocationManager.GPS_PROVIDER);
				l1.setLatitude(position.target.latitude);
				l1.setLongitude(position.target.longitude);
				// Older unfetched centres are dropped, because the view has moved past them and
				// only the newest area needs bumps.
				mFetchBumpsQueue.clear();
				mFetchBumpsQueue.add(l1);
				synchronized (fetchBumpsObject) {
					// When three tasks are already running, no new one starts. The queued centre
					// is still fetched by a running task, since each task keeps polling until the
					// queue is empty.
					if (fetchBumpsCount < 3){
						//Fetch the bumps now.
						fetchBumpsCount++;
						
						// THREAD_POOL_EXECUTOR lets the fetches run in parallel. AsyncTask.execute
						// would run them one after another on a serial executor.
						new getBumpsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				isDragging = true;
				// The tolerance shrinks as zoom grows: at zoom 10 it is 0.001 degrees and at zoom
				// 20 it is 0.0005. A centre inside that box around the fix counts as not dragged.
				double difference  = 0.01 / position.zoom;
				if (mGPS.location != null &&  
					l1.getLatitude() >=  mGPS.location.getLatitude() - difference && 					
					l1.getLatitude() <= mGPS.location.getLatitude() + difference &&
					l1.getLongitude() >=  mGPS.location.getLongitude() - difference &&
					l1.getLongitude() <= mGPS.location.getLongitude() + difference){
					isDragging = false;
				}
				
				// The first camera change after a fix exists frames a 0.02 by 0.02 degree box
				// around the user with 25 px padding. Clearing lastKnownLocation keeps
				// OnLocationChanged's second branch from recentring again.
				if (isFirstLocation && mGPS.location != null) {
					mGPS.lastKnownLocation = null;
					isFirstLocation = false;
					double lat = mGPS.location.getLatitude();
					double lng = mGPS.location.getLongitude();
					// LatLngBounds takes the south-west corner first, then the north-east one.
					LatLng latlngSW = new LatLng(lat - 0.01  , lng - 0.01);
					LatLng latlngNE = new LatLng(lat + 0.01 , lng + 0.01);
		        	CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(latlngSW,latlngNE),25);        	
		        	mMap.moveCamera(update);
				}
			}
			
		});
		
		// Returning null from getInfoWindow makes the Maps API keep its default frame and fill it
		// from getInfoContents.
		mMap.setInfoWindowAdapter(new InfoWindowAdapter(){

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View view = mInflater.inflate(R.layout.marker_info_popup, null);
				TextView latTV = (TextView) view.findViewById(R.id.LatTV);
				TextView lngTV = (TextView) view.findViewById(R.id.LngTV);
				
				// The snippet is "lat,lng" as written in onProgressUpdate and is split at the
				// first comma. For example, "12.5,77.6" becomes "Latitude 12.5" and "Longitude
				// 77.6".
				String LatLng = marker.getSnippet();
				String Lat = "Latitude " + LatLng.substring(0,LatLng.indexOf(","));
				String Lng = "Longitude " + LatLng.substring(LatLng.indexOf(",") + 1);
				
				latTV.setText(Lat);
				lngTV.setText(Lng);
				
				ImageView delIV = (ImageView) view.findViewById(R.id.DelIV);
				delIV.setTag("hello");
				delIV.setOnClickListener(deleteBumpListener);
				
				return view;
			}
			
		});
		
		SeekBar thresholdBar = (SeekBar) findViewById(R.id.ThresholdControlSB);
		// With no stored value, the default gZThresh maps to progress 0.
		float value = mPrefs.getFloat("com.calberex.smartroads.thresholdZThresh", BumpMyRideApplication.gZThresh);
		// The stored threshold is mapped back to seekbar progress at 4 steps per unit, the inverse
		// of onProgressChanged, which stores 0.5 per two steps. A stored offset of 2.0 gives
		// progress 8, and progress 8 stores 2.0.
		thresholdBar.setProgress((int) ((value - BumpMyRideApplication.gZThresh) * 4 ));
		thresholdBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int seekProgress, boolean fromUser) {
				// Odd progress values round down, so two steps make one increment. For example,
				// seekProgress 5 gives 2, which stores gZThresh + 1.0, gZDiff + 1.0 and gSTDev +
				// 12.
				int progress = seekProgress / 2; 
				Editor editor = mPrefs.edit();
				editor.putFloat("com.calberex.smartroads.thresholdZThresh", (float) (BumpMyRideApplication.gZThresh + progress * 0.5));
				editor.putFloat("com.calberex.smartroads.thresholdZDiff", (float) (BumpMyRideApplication.gZDiff + progress * 0.5));
				editor.putFloat("com.calberex.smartroads.thresholdSTDev",BumpMyRideApplication.gSTDev + progress * 6);
				// commit writes synchronously, so the detector reads the new thresholds from the
				// next read onward.
				editor.commit();
			}
			
		});
		
		mAddressesLV = (ListView) findViewById(R.id.AddressesLV);
		mAddressesLV.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos,
					long id) {
				// getView in AddressesAdapter tags each row with its Route.
				Route route = (Route) v.getTag();
				drawOnMap(route);
			}
			
		});
		ImageView myLocationIV = (ImageView) findViewById(R.id.myLocationIV);
		myLocationIV.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText fromET = (EditText) findViewById(R.id.fromET);
				// Only fills the field. The text is passed on as the start address when the map
				// icon is tapped.
				fromET.setText("My Location");
			}
			
		});
		
		ImageView mapIV = (ImageView) findViewById(R.id.mapIV);
		mapIV.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
		        ProgressBar loadingPB = (ProgressBar) findViewById(R.id.LoadingPB);
		        loadingPB.setVisibility(View.VISIBLE);
				// The adapter shares mRoutes, so clearing it empties the list the activity holds
				// as well.
				if (mAddAdapter != null) mAddAdapter.clear();
				EditText fromAddressET = (EditText) findViewById(R.id.fromET);
				EditText toAddressET = (EditText) findViewById(R.id.toET);
				
				//Get the address strings
				String fromAddress = fromAddressET.getEditableText().toString();
				String toAddress = toAddressET.getEditableText().toString();
				
				//Calculate map direction.
				new GMapV2Directions( mGPS, fromAddress, toAddress , new OnDirectionReceived(){

					@Override
					public void onDirections(ArrayList<Route> routes) {
				        ProgressBar loadingPB = (ProgressBar) findViewById(R.id.LoadingPB);
	    		        loadingPB.setVisibility(View.INVISIBLE);
	    		        
						// A fresh adapter wraps each non-empty result. A null or empty result
						// shows a toast and leaves the old list cleared.
						if (routes != null && routes.size() > 0){
							mRoutes = routes;
							mAddAdapter = new AddressesAdapter(BumpActivity.this,mRoutes);
							mAddressesLV.setAdapter(mAddAdapter);
						}
						else {
							Toast.makeText(BumpActivity.this, "No data found, please check network connection.",Toast.LENGTH_SHORT).show();
						}
					}
					
				} , new OnBumpsOnPathReceived() {

					@Override
					public void onBumpsOnPath(ArrayList<Route> routes) {
						if (routes != null && routes.size() > 0) {
							mAddAdapter.notifyDataSetChanged();
						}
					}
					
				});
			}
			
		});
		
		final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		ImageView expandIV = (ImageView) findViewById(R.id.expandIV);
		expandIV.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the drawer that slides in from the left edge.
				drawerLayout.openDrawer(Gravity.LEFT);
			}
			
			
		});

		// onStart removes notification id 1, which showNotification posts, and turns the onStop
		// notification back on.
		hideNotification();
		showNotification = true;

		super.onStart();
	}

	
	/*
	 *  GPS Tracker Callback
	 */
	@Override
	public void OnLocationChanged(Location location) {
		// Recentres on the fix while the user has not panned away, or when the first recentre is
		// still pending. Both branches frame a box 0.01 degrees on each side of the fix with 25 px
		// padding.
		if (location != null && isMapVisible && (isDragging == false || isFirstLocation == true)) {
			isFirstLocation = false;
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			LatLng latlngSW = new LatLng(lat - 0.01  , lng - 0.01);
			LatLng latlngNE = new LatLng(lat + 0.01 , lng + 0.01);
        	CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(latlngSW,latlngNE),25);        	
        	mMap.moveCamera(update);
		}
		
		else if (location != null && isMapVisible && mGPS.lastKnownLocation != null){
			mGPS.lastKnownLocation = null;
			isFirstLocation = false;
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			LatLng latlngSW = new LatLng(lat - 0.01  , lng - 0.01);
			LatLng latlngNE = new LatLng(lat + 0.01 , lng + 0.01);
        	CameraUpdate update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(latlngSW,latlngNE),25);        	
        	mMap.moveCamera(update);
		}
	}

	
	/*
	 * Build the map and draw on the map
	 */
	public void drawOnMap(Route route) {

		// Visits each step's start, its intermediate points and then its end, leg by leg, in
		// order. Old line and markers are removed first, so only one route is shown at a time.
		PolylineOptions rectLine = new PolylineOptions();
		rectLine.color(Color.argb(127,27,142,224));
		
		for ( Route.RouteLegs leg : route.legs){
			for ( Route.RouteLegs.Step step : leg.steps){
				rectLine.add(step.startLoc);
				for ( LatLng point : step.points){
					rectLine.add(point);
				}
				rectLine.add(step.endLoc);
			}
		}

		if (mDirectionLine != null)  mDirectionLine.remove();
		if (sMarker != null) sMarker.remove();
		if (dMarker != null) dMarker.remove();
		
		// Needs at least one leg and each used leg to have a step. The start is the first step of
		// the first leg, and the end is the last step of the last leg.
		LatLng start = route.legs.get(0).steps.get(0).startLoc;
		Route.RouteLegs leg = route.legs.get(route.legs.size() - 1);
		Route.RouteLegs.Step step = leg.steps.get(leg.steps.size() - 1);
		LatLng end = step.endLoc;
		
        sMarker = mMap.addMarker(new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.sourcemarker)));
        dMarker = mMap.addMarker(new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.destinationmarker)));

        mDirectionLine = mMap.addPolyline(rectLine);

	}

	@Override
	public void onStop() {
		Log.d("asd","OnStop Called");
		// Leaving by any route other than back posts the custom notification.
		if (showNotification){
			CustomNotification.showCustomNotification(getApplicationContext(), false);
		}
		super.onStop();
		
	}

	/**
	 * Closes the running instance from static code and does nothing when none is recorded.
	 */
	public static void finishActivity(){
		if (mContext != null){
			((BumpActivity) mContext).finish();
			mContext = null;
		}
	}
	@Override
	protected void onDestroy(){
		// Stops the score runnable from reposting itself after the activity is destroyed.
		mScoreTV.removeCallbacks(mScoreRunnable);
		super.onDestroy();
		mContext = null;
	}
	
	@Override
	public void onBackPressed() {
		// Clearing the flag first keeps the onStop that follows finish() from posting a
		// notification. GPS and both services are stopped before the activity closes.
		showNotification = false;
		mGPS.stopUsingGPS();
		stopService(new Intent(this, IntersectionDetectorService.class));
		stopService(new Intent(this, BumpDetectorService.class));
		hideNotification();
		finish();
	}
	
	public void showNotification(){
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.iconsmall);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.bumpdetectedsmallest)
		        .setAutoCancel(true)
		        .setLargeIcon(b)
		        .setContentTitle("Smart Roads")
		        .setContentText("This application will notify you of the bump on your way and help you take the best route");
		
		
		// Tapping the notification reopens this activity. FLAG_UPDATE_CURRENT updates an existing
		// matching PendingIntent instead of creating another one.
		Intent resultIntent = new Intent(this, BumpActivity.class);

		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		// hideNotification cancels the same id 1, so the two ids have to stay equal.
		int mNotificationId = 1;
		// Gets an instance of the NotificationManager service
		NotificationManager mNotifyMgr = 
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}
	
	public void hideNotification(){
		int mNotificationId = 1;
		NotificationManager mNotifyMgr = 
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification.
		mNotifyMgr.cancel(mNotificationId);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The vehicle prompt reappears on each resume until a choice is stored under "Vehicle".
		String vehicleType = mPrefs.getString("Vehicle", "NOT_SELECTED");
		if ("NOT_SELECTED".equals(vehicleType)){
			showVehicleChoiceDilog();
		}
		showGPSDisabledAlertToUser();
		dataConnectivity();
		BumpMyRideApplication.IsSilentMode = false;
		// Each receiver is created once and registered on every resume. onPause unregisters all
		// three, so the registrations stay paired.
		if (mIDBroadcastReceiver == null) {
			mIDBroadcastReceiver = new IntersectionDetectorBroadcastReceiver();
		}
		// "BumpAhead" and "BumpDetected" arrive as global broadcasts, while "BumpLocation" comes
		// through LocalBroadcastManager and has to be registered there.
		registerReceiver(mIDBroadcastReceiver, new IntentFilter("BumpAhead"));
		if (mBDBroadcastReceiver == null) {
			mBDBroadcastReceiver = new BumpDetectorBroadcastReceiver();
		}
		registerReceiver(mBDBroadcastReceiver, new IntentFilter("BumpDetected"));
		if (mBLBroadcastReceiver == null) {
			mBLBroadcastReceiver = new BumpLocationBroadcastReceiver();
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(mBLBroadcastReceiver, new IntentFilter("BumpLocation"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissing the alert dialogs on pause means none stays attached to a window the activity
		// is leaving.
		if (mAlertDialogData != null){
			mAlertDialogData.dismiss();
		}
		if (mAlertDialogGPS != null) {
			mAlertDialogGPS.dismiss();
		}
		if (mIDBroadcastReceiver != null){
			unregisterReceiver(mIDBroadcastReceiver);
		}
		if (mBDBroadcastReceiver != null){
			unregisterReceiver(mBDBroadcastReceiver);
		}
		if (mBLBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLBroadcastReceiver);
		}
	}
	
	/**
	 * Values 1, 2 and 3 pick the detected, ahead or verified layout, and any other value only
	 * dismisses the previous dialog. At most one dialog shows at a time. After 4000 ms the dialog
	 * that is current at that moment is dismissed, which may be a newer one.
	 */
	private void showMyDialog(int whichone){
		FragmentManager fm = getSupportFragmentManager();
		if (mDialogFragment != null){
			mDialogFragment.dismiss();
			mDialogFragment = null;
		}
		if (whichone == 1) {
			mDialogFragment = new BumpAlertDialogFragment();
			Bundle b = new Bundle();
			b.putInt("ResourceId", R.layout.bump_detected_dialog);
			mDialogFragment.setArguments(b);
			mDialogFragment.show(fm, "mDialogFragment");
		}
		else if (whichone == 2) {
			mDialogFragment = new BumpAlertDialogFragment();
			Bundle b = new Bundle();
			b.putInt("ResourceId", R.layout.bump_ahead_dialog);
			mDialogFragment.setArguments(b);
			mDialogFragment.show(fm, "mDialogFragment");
		}
		else if (whichone == 3) {
			mDialogFragment = new BumpAlertDialogFragment();
			Bundle b = new Bundle();
			b.putInt("ResourceId", R.layout.bump_verified_dialog);
			mDialogFragment.setArguments(b);
			mDialogFragment.show(fm, "mDialogFragment");
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				// Checks that the fragment is still added and visible before dismissing, since it
				// may already be gone.
				if (mDialogFragment != null && mDialogFragment.isAdded() && mDialogFragment.isVisible()){
					mDialogFragment.dismiss();
					mDialogFragment = null;
				}
			}
			
		}, 4000);
		
	}
	
	private void hideMyDialog() {
		if (mDialogFragment != null) { 
			mDialogFragment.dismiss();
			mDialogFragment = null;
		}
	}

	/**
	 * Static, so the framework can recreate it through its no-argument constructor. The layout to
	 * show arrives in the "ResourceId" argument.
	 */
	public static class BumpAlertDialogFragment extends DialogFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v =inflater.inflate(getArguments().getInt("ResourceId"), container, false);
			((TransitionDrawable) v.getBackground()).startTransition(2000);
			return v;
		}

	}
	
	/**
	 * Sends one DELETE request with count=5. Failures are only printed.
	 */
	public class deleteLastFewBumpsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			RestClient client = new RestClient("http://smart-roads.example/service/rest/bump?count=5");
			try {
				client.Execute(RestClient.RequestMethod.DELETE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}

	
	public class getBumpsTask extends AsyncTask<Void, Bump, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The queue is drained until it is empty, so targets added while this task is fetching
			// are served before the task ends. Each poll is made under the lock that
			// onCameraChange counts tasks with, and the task is uncounted in the same hold as the
			// empty poll, so a target queued after it finds room for a new task.
			while(true){
				Location location;
				synchronized(fetchBumpsObject){
					location = mFetchBumpsQueue.poll();
					if (location == null){
						fetchBumpsCount--;
						break;
					}
				}
				// Asks the service for bumps within radius=0.1 of the polled centre.
				RestClient client = new RestClient("http://smart-roads.example/service/rest/bump?lat="+location.getLatitude()+"&lng="+location.getLongitude()+"&radius=0.1");
				// A failed request is printed and then shows up as a null response, which skips
				// this centre.
				try {
					client.Execute(RestClient.RequestMethod.GET);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String response = client.getResponse();
				if (response != null){
					XmlParser parser = new XmlParser();
					ArrayList<Bump> bumps = parser.parse(response);
					if (bumps != null){
						for( Bump b : bumps){
							Long uid = b.getUid(); 
							// mBumpMap holds the uid of every bump already drawn, so overlapping
							// fetch areas do not add duplicate markers. Concurrent tasks share
							// this set, and only the task whose add succeeds draws the bump.
							if (mBumpMap.add(uid)){
								publishProgress(b);
							}
						}
					}
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Bump... values) {
			// publishProgress is called with one bump at a time, so only the first value is read.
			Bump b = values[0];
			// The "lat,lng" snippet is the format getInfoContents splits.
			mMap.addMarker(new MarkerOptions().position(new LatLng(b.getLat(), b.getLng())).icon(BitmapDescriptorFactory.fromResource(R.drawable.bumpdetectedsmallest))).setSnippet(b.getLat() + "," + b.getLng());
			super.onProgressUpdate(values);
		}
		
	}
	
	public class BumpLocationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class BumpDetectorBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			boolean bumpVerified = false;
			
			// A missing coordinate defaults to -1.
			double lat = intent.getDoubleExtra("Lat", -1);
			double lng = intent.getDoubleExtra("Lng", -1);
			
			// A detection within 0.0001 degrees in both latitude and longitude of any announced
			// bump counts as verified. For example, 12.34560,77.60000 announced and
			// 12.34565,77.59995 detected matches.
			for (LatLng l : bumpAheadList){
				if (lat >= l.latitude - 0.0001 && lat <= l.latitude + 0.0001
						&& lng >= l.longitude - 0.0001 && lng <= l.longitude + 0.0001){
					bumpVerified = true;
				}
			}
			
			if (bumpVerified == false) {
				showMyDialog(1);
			}
			else {
				showMyDialog(3);
				// A faster vehicle earns fewer points. At 10 m/s the score rises by 10. A standing
				// vehicle earns none, as 100 / 0 has no value to add.
				if (mGPS.location.getSpeed() > 0)
					BumpMyRideApplication.SCORE += (int)(100f / mGPS.location.getSpeed());
			}
			// Location accuracy is in metres and speed in metres per second. The toast appears
			// when the fix is worse than 20 m or the vehicle is below 3 m/s.
			if (mGPS.location.getAccuracy() > 20 || mGPS.location.getSpeed() < 3){
				Toast.makeText(BumpActivity.this, "Detecting Bump without GPS Accuracy, current accuracy = "+mGPS.location.getAccuracy() + " Vehicle speed = "+mGPS.location.getSpeed(), Toast.LENGTH_SHORT).show();
			}														
		}

	}
	public class IntersectionDetectorBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// A "BumpCancel" extra closes the current dialog. Any other broadcast records the bump
			// ahead, with coordinates defaulting to 0.0, and shows the ahead dialog.
			if (intent.hasExtra("BumpCancel")){
				hideMyDialog();
			}
			else {
				bumpAheadList.add(new LatLng(intent.getDoubleExtra("Lat", 0.0d), intent.getDoubleExtra("Lng", 0.0d)));
				showMyDialog(2);
			}
		}
		
	}
	private void showGPSDisabledAlertToUser(){
		
		// Runs on every resume. When GPS is on, the user sees a toast; when it is off, a dialog
		// offers to open the location settings.
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, "GPS is ON on your device", Toast.LENGTH_SHORT).show();
		}
		else{
	        AlertDialog.Builder alertDialogBuilderGPS = new AlertDialog.Builder(this);
	        alertDialogBuilderGPS.setMessage("This application requires GPS, do you wish to enable it ?")
	        .setPositiveButton("Ok", 
	        new DialogInterface.OnClickListener(){
	        	@Override
	        	public void onClick(DialogInterface dialog, int id){
				    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				    startActivity(callGPSSettingIntent);
	        	}
	        });
	        alertDialogBuilderGPS.setNegativeButton("Cancel", 
	        new DialogInterface.OnClickListener(){
	        	@Override
	        	public void onClick(DialogInterface dialog, int id){
	        	    dialog.cancel();
	        	}
		    });
	        mAlertDialogGPS = alertDialogBuilderGPS.create();
	        mAlertDialogGPS.show();
	    }
	}
	
	private void dataConnectivity(){
		// The dialog is kept in mAlertDialogData so onPause can dismiss it.
		if (!BumpMyRideApplication.isNetworkAvailable(getApplicationContext())){
			AlertDialog.Builder alertDialogBuilderData = new AlertDialog.Builder(this);
	        alertDialogBuilderData.setMessage("This application requires data connectivity, please enable it !")
	        .setPositiveButton("Ok", 
	        new DialogInterface.OnClickListener(){
	        	@Override
	        	public void onClick(DialogInterface dialog, int id){
	        	    dialog.cancel();
	        	}
	        });
	        mAlertDialogData = alertDialogBuilderData.create();
	        mAlertDialogData.show();
		}
	}
	/**
	 * Serves rows from its own list rather than ArrayAdapter storage, which is why getCount,
	 * getItem and clear are overridden. The list is the activity's mRoutes, so clear empties both.
	 */
	public class AddressesAdapter extends ArrayAdapter<Route>{

		private ArrayList<Route> mRoutes = null;
		private LayoutInflater mInflater = null;
		
		public AddressesAdapter(Context context, ArrayList<Route> r){
			super(context,R.layout.address_list_item);
			mInflater = LayoutInflater.from(context);
			mRoutes = r;
		}
		@Override
		public void clear(){
			mRoutes.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused and only its texts and tag are rewritten.
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.address_list_item , null);
			}
			Route route = mRoutes.get(position);
			
			((TextView) convertView.findViewById(R.id.AddressStringTV)).setText(route.summary);
			((TextView) convertView.findViewById(R.id.BumpsTV)).setText("via " + route.bumpCounts + " bumps");
			// The Route tag is what onItemClick reads to draw the route.
			convertView.setTag(route);
			return convertView;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return mRoutes == null ? 0 : mRoutes.size();
		}
		@Override
		public Route getItem(int position) {
			return mRoutes.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	// Intentionally saves no state
	}
    
	/**
	 * The dialog cannot be cancelled, so the user has to pick Bike or Car. Storing the choice
	 * stops onResume from asking again.
	 */
	private void showVehicleChoiceDilog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you riding Car or Bike?")
               .setPositiveButton("Bike", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       Editor editor = mPrefs.edit();
                       editor.putString("Vehicle", "Bike");
                       editor.commit();
                   }
               })
               .setCancelable(false)
               .setNegativeButton("Car", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   Editor editor = mPrefs.edit();
                   editor.putString("Vehicle", "Car");
                   editor.commit();
               }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
	
}
