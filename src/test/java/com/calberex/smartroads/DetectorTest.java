/*
 * Robolectric tests that feed location fixes and sensor readings to the running detectors and
 * check the BumpDetected broadcast, the stored bump row and the start of UploadBumpService. Other
 * tests check that the threshold SeekBar and the settings screen write their values to the default
 * SharedPreferences and that those values take effect. driveOverBump supplies the motion for the
 * detection tests, and bumpBroadcast finds the resulting broadcast.
 */
package com.calberex.smartroads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;

import com.calberex.smartroads.dao.BumpMyRideDBHelper;
import com.calberex.smartroads.services.UploadBumpService;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The threshold bar, the settings screen and bump detection. */
@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Phone.ready();
		prefs = PreferenceManager.getDefaultSharedPreferences(Phone.app());
	}

	@Test
	public void bumpWhileDrivingIsBroadcastAndStored() throws Exception {
		Phone.launch();
		driveOverBump();
		Phone.await(() -> bumpBroadcast() != null);
		// The broadcast latitude is that of the last fix before the bump, 12.9701.
		assertEquals(12.9701, bumpBroadcast().getDoubleExtra("Lat", 0), 1e-9);
		Phone.await(() -> shadowOf(Phone.app()).peekNextStartedService() != null);
		// Exactly one row is stored, and the upload service is started to send it.
		assertEquals(1, new BumpMyRideDBHelper(Phone.app()).getBumpsCount());
		assertEquals(UploadBumpService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bumpIsDetectedWhereNumbersTakeADecimalComma() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma; the default locale is JVM-wide, so
		// finally restores it for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			Phone.launch();
			driveOverBump();
			Phone.await(() -> bumpBroadcast() != null);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void raisedThresholdBarReachesTheRunningDetector() throws Exception {
		BumpActivity activity = Phone.launch();
		((SeekBar) activity.findViewById(R.id.ThresholdControlSB)).setProgress(100);
		// Progress 100 stores a z threshold of 27 and a standard deviation of 360, which the same
		// bump does not reach.
		assertEquals(27f, prefs.getFloat("com.calberex.smartroads.thresholdZThresh", 0), 0);
		assertEquals(360f, prefs.getFloat("com.calberex.smartroads.thresholdSTDev", 0), 0);
		driveOverBump();
		// The vote comes 2 s after the first detector fired.
		Thread.sleep(3000);
		Phone.idle(0);
		// With the raised thresholds, nothing is broadcast.
		assertNull(bumpBroadcast());
	}

	@Test
	public void thresholdBarShowsTheStoredValueOnTheNextStart() throws Exception {
		BumpActivity activity = Phone.launch();
		((SeekBar) activity.findViewById(R.id.ThresholdControlSB)).setProgress(8);
		// A second launch reads the stored progress back as 8.
		activity = Phone.launch();
		assertEquals(8, ((SeekBar) activity.findViewById(R.id.ThresholdControlSB)).getProgress());
	}

	@Test
	public void settingsShowAndSaveNumbersOnly() throws Exception {
		BumpActivity activity = Phone.launch();
		activity.findViewById(R.id.settings_IV).performClick();
		BumpSettingsActivity settings = (BumpSettingsActivity) Phone.open(shadowOf(Phone.app()).getNextStartedActivity());
		EditText sineCount = settings.findViewById(R.id.sineCountET);
		// The sine count default shows as "7.0" before anything has been saved.
		assertEquals("7.0", sineCount.getText().toString());
		sineCount.setText("9.5");
		settings.findViewById(R.id.saveBT).performClick();
		assertEquals(9.5f, prefs.getFloat("com.calberex.smartroads.thresholdSineCount", 0), 0);

		((EditText) settings.findViewById(R.id.zThreshET)).setText("3");
		sineCount.setText("lots");
		settings.findViewById(R.id.saveBT).performClick();
		assertEquals("Please enter numbers only", ShadowToast.getTextOfLatestToast());
		// One bad field rejects the whole save: the valid "3" is not written, and the stored z
		// threshold stays 2.
		assertEquals(2f, prefs.getFloat("com.calberex.smartroads.thresholdZThresh", 0), 0);
	}

	/** Drives at 4 m/s with the phone flat and goes over a bump. */
	private static void driveOverBump() throws Exception {
		SensorManager sensors = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
		// Waits until both sensor listeners are registered, so the readings below have somewhere
		// to go.
		Phone.await(() -> shadowOf(sensors).getListeners().size() == 2);
		// Two fixes at 4 m/s with accuracy 10 give a speed and a last position before the bump.
		Phone.fix(12.9700, 77.5900, 4, 10);
		Phone.fix(12.9701, 77.5901, 4, 10);
		for (int i = 0; i < 10; i++) {
			// Ten flat readings put all of gravity on the z axis.
			Phone.sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		}
		// The detector waits 3 s after it has found which axis carries gravity.
		Thread.sleep(3500);
		// Eight readings of +5 then eight of -5 on z make one up-and-down swing.
		for (int i = 0; i < 16; i++) {
			Phone.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0, 0, i < 8 ? 5 : -5);
		}
	}

	private static Intent bumpBroadcast() {
		// Returns the first BumpDetected among all broadcasts sent so far, or null.
		for (Intent sent : shadowOf(Phone.app()).getBroadcastIntents()) {
			if ("BumpDetected".equals(sent.getAction())) {
				return sent;
			}
		}
		return null;
	}
}
