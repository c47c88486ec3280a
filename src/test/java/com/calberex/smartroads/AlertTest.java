/*
 * Robolectric tests that send the detectors' broadcasts to a launched BumpActivity and check the
 * dialog text, the sounds queued, the score and the toasts. setUp gives every test a fix with
 * speed 10 and accuracy 5 before any broadcast. send delivers each broadcast and drains the main
 * looper so the receivers have run before the assertions. alert reads the shown dialog's text, or
 * null.
 */
package com.calberex.smartroads;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** The on-screen alerts and their sounds, as the detectors' broadcasts arrive. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private BumpActivity activity;

	@Before
	public void setUp() throws Exception {
		Phone.ready();
		activity = Phone.launch();
		Phone.fix(12.9700, 77.5900, 10, 5);
	}

	@Test
	public void detectedBumpIsShownForFourSecondsWithItsSound() throws Exception {
		// Away from the bumps announced in the other tests: PlayAlertService keeps them in a static.
		send("BumpDetected", 12.9500, 77.5500, false);
		assertEquals("Bump detected", alert());
		assertEquals(Arrays.asList(R.raw.bumpdetected), Phone.playing());
		// Advancing the clock by 4000 ms removes the alert.
		Phone.idle(4000);
		assertNull(alert());
	}

	@Test
	public void bumpAheadThenDetectedThereIsVerifiedWithBonus() throws Exception {
		send("BumpAhead", 12.9800, 77.6000, false);
		assertEquals("Bump ahead", alert());
		assertEquals(Arrays.asList(R.raw.bumpahead), Phone.playing());
		Phone.idle(500);
		// Read after the warning so that only the verification's bonus is counted: a detection at
		// the announced spot adds 10.
		int score = BumpMyRideApplication.SCORE;
		send("BumpDetected", 12.9800, 77.6000, false);
		assertEquals("Bump verified", alert());
		assertEquals(Arrays.asList(R.raw.bumpverified), Phone.playing());
		assertEquals(score + 10, BumpMyRideApplication.SCORE);
		// Standing still there is no bonus to divide out.
		Phone.fix(12.9701, 77.5901, 0, 5);
		send("BumpDetected", 12.9800, 77.6000, false);
		// A second detection while the speed is 0 leaves the score where it was.
		assertEquals(score + 10, BumpMyRideApplication.SCORE);
	}

	@Test
	public void cancelHidesTheAlertAndLeavesTheNextBumpAheadAlone() throws Exception {
		send("BumpAhead", 12.9800, 77.6000, false);
		Phone.idle(500);
		// BumpCancel for the same spot closes the dialog and plays no sound.
		send("BumpAhead", 12.9800, 77.6000, true);
		assertNull(alert());
		assertEquals(Collections.emptyList(), Phone.playing());
		// A new announcement at another spot must still be verified by the detection there.
		send("BumpAhead", 12.9900, 77.6100, false);
		Phone.idle(500);
		send("BumpDetected", 12.9900, 77.6100, false);
		assertEquals(Arrays.asList(R.raw.bumpverified), Phone.playing());
	}

	@Test
	public void poorFixAddsAToastAndSilentModePlaysNothing() throws Exception {
		// Accuracy 50 adds a warning toast that names the accuracy.
		Phone.fix(12.9710, 77.5910, 10, 50);
		BumpMyRideApplication.IsSilentMode = true;
		send("BumpDetected", 12.9800, 77.6000, false);
		assertEquals("Bump detected", alert());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Detecting Bump without GPS Accuracy, current accuracy = 50.0"));
		assertEquals(Collections.emptyList(), Phone.playing());
		// In silent mode the player ends up released without having played.
		assertEquals(ShadowMediaPlayer.State.END, Phone.players.get(0).getState());
	}

	private static void send(String action, double lat, double lng, boolean cancel) {
		// BumpUid is always 7, so the broadcasts differ only in place and cancel flag.
		Intent intent = new Intent(action).putExtra("Lat", lat).putExtra("Lng", lng).putExtra("BumpUid", 7L);
		if (cancel) {
			intent.putExtra("BumpCancel", true);
		}
		Phone.app().sendBroadcast(intent);
		Phone.idle(0);
	}

	private String alert() {
		// The dialog is found by its tag; null when no alert is shown.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mDialogFragment");
		// The fragment's view is its layout inside the support library's frame.
		return dialog == null ? null : ((TextView) ((ViewGroup) dialog.getView()).getChildAt(0)).getText().toString();
	}
}
