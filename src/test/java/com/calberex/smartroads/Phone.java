package com.calberex.smartroads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import com.calberex.smartroads.dao.BumpMyRideDBHelper;
import com.calberex.smartroads.services.UploadBumpService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Plays the phone's part for tests and the start: its state, the launcher and Android's starts. */
final class Phone {

	static long clock = 1_000_000L;
	/** The activity opened last, to pause, stop or restart it. */
	static ActivityController<? extends Activity> screen;
	/** The players that the app made, oldest first. */
	static final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** Network connected, GPS on, sounds playable, both motion sensors, the stand-in server up. */
	static void ready() throws Exception {
		// The app keeps its GPS tracker in a static; each run is a fresh process on a phone.
		Field tracker = GPSTracker.class.getDeclaredField("mGPSTracker");
		tracker.setAccessible(true);
		tracker.set(null, null);
		setNetwork(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
		StubServer.start();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Taps the launcher icon: SplashActivity for 2 s, then the BumpActivity it opens and its service. */
	static BumpActivity launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		open(launcher);
		idle(2000);
		BumpActivity activity = (BumpActivity) open(shadowOf(app()).getNextStartedActivity());
		startNext();
		return activity;
	}

	/** Builds and shows the activity that an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(type, intent).setup();
		return screen.get();
	}

	/** Runs the service of the oldest start request that the app made, as Android would. */
	@SuppressWarnings("unchecked")
	static Service startNext() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** A GPS fix, a second after the one before; a speed of NaN is a provider that gives none. */
	static void fix(double lat, double lng, float speed, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		if (!Float.isNaN(speed)) {
			l.setSpeed(speed);
		}
		l.setAccuracy(accuracy);
		l.setTime(clock += 1000);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		idle(0);
	}

	/** A bump stored as the detector stores it (felt at lat/lng, coming from the fix before) and uploaded. */
	static void upload(double lat, double lng, double fromLat, double fromLng) throws Exception {
		BumpMyRideDBHelper db = new BumpMyRideDBHelper(app());
		db.addBump(lat, lng, fromLat, fromLng, 10);
		Robolectric.buildService(UploadBumpService.class).create().startCommand(0, 1);
		await(() -> db.getBumpsCount() == 0);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds of real time. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(0);
		}
	}

	/** One reading of a motion sensor, to the listeners of that sensor. */
	static void sense(int type, float x, float y, float z) {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(type);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build(), sensor);
	}

	/** The raw sounds that are playing now. */
	static List<Integer> playing() {
		List<Integer> sounds = new ArrayList<>();
		for (ShadowMediaPlayer player : players) {
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				sounds.add(player.getSourceResId());
			}
		}
		return sounds;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
