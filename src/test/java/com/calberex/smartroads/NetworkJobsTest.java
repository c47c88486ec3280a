package com.calberex.smartroads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.calberex.smartroads.dao.BumpMyRideDBHelper;
import com.calberex.smartroads.model.Bump;
import com.calberex.smartroads.services.IntersectionDetector;
import com.calberex.smartroads.services.IntersectionDetectorService;
import com.calberex.smartroads.services.UploadBumpService;
import com.calberex.smartroads.util.RestClient;
import com.calberex.smartroads.util.XmlParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.StubServer;

/** Uploading stored bumps, and the bump ahead, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

	private BumpMyRideDBHelper db;

	@Before
	public void setUp() throws Exception {
		Phone.ready();
		db = new BumpMyRideDBHelper(Phone.app());
	}

	@Test
	public void waitingBumpIsUploadedWhenTheNetworkComesBack() throws Exception {
		Phone.setNetwork(false);
		db.addBump(12.8001, 77.4001, 12.8000, 77.4001, 10);
		Phone.setNetwork(true);
		Phone.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle(0);
		Phone.startNext();
		Phone.await(() -> db.getBumpsCount() == 0);

		RestClient client = new RestClient("http://bump-server.example/bumpserver/rest/bump?lat=12.8001&lng=77.4001&radius=0.00001");
		client.Execute(RestClient.RequestMethod.GET);
		ArrayList<Bump> bumps = new XmlParser().parse(client.getResponse());
		assertEquals(1, bumps.size());
		// Driving north, the bump lies across the road from west to east.
		assertEquals(12.8001, bumps.get(0).getLatL(), 1e-9);
		assertEquals(0.0002, Math.abs(bumps.get(0).getLngL() - bumps.get(0).getLngR()), 1e-9);
	}

	@Test
	public void bumpStaysStoredWhileTheServerIsDown() throws Exception {
		db.addBump(12.8101, 77.4101, 12.8100, 77.4100, 10);
		StubServer.stop();
		try {
			UploadBumpService service = Robolectric.buildService(UploadBumpService.class).create().startCommand(0, 1).get();
			Phone.await(() -> shadowOf(service).isStoppedBySelf());
			assertEquals(1, db.getBumpsCount());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void drivingTowardABumpAnnouncesItAndTurningAwayWithdrawsIt() throws Exception {
		Phone.upload(12.9000, 77.5000, 12.8990, 77.4990);
		BumpActivity activity = Phone.launch();
		Phone.fix(12.8990, 77.4990, 10, 5);
		Phone.fix(12.8991, 77.4991, 10, 5);
		assertEquals(IntersectionDetectorService.class.getName(), shadowOf(Phone.app()).peekNextStartedService().getComponent().getClassName());
		Phone.startNext();
		Phone.fix(12.8997, 77.4997, 10, 5);
		Phone.await(() -> alert(activity) != null);
		Intent ahead = lastBroadcast("BumpAhead");
		assertEquals(12.9000, ahead.getDoubleExtra("Lat", 0), 1e-9);
		assertEquals(77.5000, ahead.getDoubleExtra("Lng", 0), 1e-9);
		assertTrue(ahead.getLongExtra("BumpUid", 0) > 0);

		Phone.fix(12.89965, 77.4999, 10, 5);
		Phone.await(() -> alert(activity) == null);
		assertTrue(lastBroadcast("BumpAhead").getBooleanExtra("BumpCancel", false));
	}

	@Test
	public void fixesWithoutSpeedStillStartTheBumpAheadService() throws Exception {
		Phone.launch();
		Phone.fix(12.7000, 77.3000, Float.NaN, 5);
		Phone.fix(12.7001, 77.3001, Float.NaN, 5);
		boolean started = false;
		for (Intent intent : shadowOf(Phone.app()).getAllStartedServices()) {
			started |= IntersectionDetectorService.class.getName().equals(intent.getComponent().getClassName());
		}
		assertTrue(started);
	}

	@Test
	public void fixesTakenAtOneTimeGiveNoSpeed() throws Exception {
		Phone.launch();
		Phone.fix(12.7100, 77.3100, Float.NaN, 10);
		// The more accurate fix of the same moment, from the other provider.
		Phone.clock -= 1000;
		Phone.fix(12.7101, 77.3101, Float.NaN, 5);
		assertEquals(0f, GPSTracker.getInstance(Phone.app()).location.getSpeed(), 0);
		for (Intent intent : shadowOf(Phone.app()).getAllStartedServices()) {
			assertNotEquals(IntersectionDetectorService.class.getName(), intent.getComponent().getClassName());
		}
	}

	@Test
	public void pathDueNorthCrossesTheBumpAcrossIt() {
		Bump bump = new Bump(1, 12.9000, 77.5000, 12.9000, 77.4999, 12.9000, 77.5001);
		assertTrue(new IntersectionDetector(12.8997, 77.5000, 12.8996, 77.5000).intersect(bump));
	}

	@Test
	public void serviceClosedDuringItsFetchSchedulesNothing() throws Exception {
		Phone.upload(12.8800, 77.4800, 12.8790, 77.4790);
		GPSTracker.getInstance(Phone.app()).updateLocation();
		Phone.fix(12.8790, 77.4790, 10, 5);
		Phone.fix(12.8791, 77.4791, 10, 5);
		Phone.startNext().onDestroy();
		// The fetch ends on the main thread once the server has answered.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle()
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		Phone.idle(0);
	}

	private static DialogFragment alert(BumpActivity activity) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mDialogFragment");
	}

	private static Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(Phone.app()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}
}
