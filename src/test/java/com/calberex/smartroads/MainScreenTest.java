/*
 * Robolectric tests of the app's start and its main screen. They check that the splash screen
 * hands over to BumpActivity after two seconds and that the score ticks up while the screen lives
 * and is stored. They also check that the first-start vehicle question and the GPS and data alerts
 * appear, and that the drawer opens. The last test covers leaving and returning, when notification
 * 1 is posted and cancelled, and the back button, which removes location updates and stops both
 * detector services. dialog finds a shown AlertDialog by its message.
 */
package com.calberex.smartroads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.calberex.smartroads.services.BumpDetectorService;
import com.calberex.smartroads.services.IntersectionDetectorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the main screen, the drawer, leaving and coming back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		Phone.ready();
	}

	@Test
	public void splashOpensMainScreenAfterTwoSeconds() throws Exception {
		Activity splash = Phone.open(Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName()));
		assertTrue(splash instanceof SplashActivity);
		Phone.idle(1800);
		// At 1800 ms nothing has been started yet.
		assertNull(shadowOf(Phone.app()).peekNextStartedActivity());
		Phone.idle(200);
		// Another 200 ms, 2000 in all, starts BumpActivity and finishes the splash.
		assertEquals(BumpActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void scoreRisesEveryTenSecondsAndIsStored() throws Exception {
		BumpActivity activity = Phone.launch();
		TextView score = activity.findViewById(R.id.scoreTV);
		// The starting score need not be zero, so it is read by stripping the "Score : " prefix.
		int first = Integer.parseInt(score.getText().toString().replace("Score : ", ""));
		Phone.idle(10000);
		assertEquals("Score : " + (first + 1), score.getText().toString());
		// The new value is also stored under the score preference key.
		assertEquals(first + 1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("com.calberex.smartroads.score", 0));
		assertTrue(ShadowToast.showedToast("GPS is ON on your device"));
		// A closed screen, as on rotation, counts no more.
		Phone.screen.pause().stop().destroy();
		Phone.idle(20000);
		// With the activity destroyed, 20 more seconds add nothing, so the score timer does not
		// outlive the screen.
		assertEquals(first + 1, BumpMyRideApplication.SCORE);
	}

	@Test
	public void firstStartAsksForTheVehicleOnce() throws Exception {
		BumpActivity activity = Phone.launch();
		AlertDialog choice = (AlertDialog) dialog("Are you riding Car or Bike?");
		// The negative button answers Car, which is stored under Vehicle.
		choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle(0);
		assertEquals("Car", PreferenceManager.getDefaultSharedPreferences(activity).getString("Vehicle", null));
		// Forgets the dialogs shown so far, so the next check sees only the second launch's.
		ShadowDialog.reset();
		Phone.launch();
		assertNull(dialog("Are you riding Car or Bike?"));
	}

	@Test
	public void gpsOffAndNoDataAreAlerted() throws Exception {
		LocationManager lm = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
		// With GPS off and no network, both alerts appear on launch.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Phone.setNetwork(false);
		Phone.launch();
		assertNotNull(dialog("This application requires data connectivity, please enable it !"));
		AlertDialog gps = (AlertDialog) dialog("This application requires GPS, do you wish to enable it ?");
		// The positive answer opens the system's location settings.
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void expandIconOpensTheDrawer() throws Exception {
		BumpActivity activity = Phone.launch();
		activity.findViewById(R.id.expandIV).performClick();
		// Robolectric draws no frames of its own: the drawer slides in as frames are drawn.
		Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		// Thirty frames 16 ms apart give the drawer about half a second to slide in.
		for (int i = 0; i < 30; i++) {
			activity.getWindow().getDecorView().draw(new Canvas(frame));
			Phone.idle(16);
		}
		assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
	}

	@Test
	public void leavingPostsTheNotificationAndBackClosesEverything() throws Exception {
		BumpActivity activity = Phone.launch();
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing and stopping, as when the user leaves, posts notification 1.
		Phone.screen.pause().stop();
		assertEquals("Smart Roads", shadowOf(nm).getNotification(1).extras.getString("android.title"));
		assertEquals(BumpActivity.class.getName(),
				shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent().getComponent().getClassName());
		Phone.screen.restart().start().resume();
		// Coming back cancels it.
		assertNull(shadowOf(nm).getNotification(1));

		// Back finishes the activity and leaves no notification or location listener behind.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(nm).getNotification(1));
		LocationManager lm = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// The services stop in this order: IntersectionDetectorService first, then
		// BumpDetectorService.
		assertEquals(IntersectionDetectorService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(BumpDetectorService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
	}

	private static Dialog dialog(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs are compared, by their message text; null when none matches.
			if (d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				return d;
			}
		}
		return null;
	}
}
