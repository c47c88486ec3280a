/*
 * Robolectric tests of the map in BumpActivity: the camera following location fixes, markers and
 * info windows for known bumps, the route search list with each route's bump count, and the
 * drawing of a tapped route. launch keeps the activity and its GoogleMap for the assertions.
 * search fills the address fields and presses the search icon, and row and markersAt read back the
 * list rows and the markers.
 */
package com.calberex.smartroads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The map following the user, bumps on the map, route search and drawing. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private BumpActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		Phone.ready();
	}

	private void launch() throws Exception {
		activity = Phone.launch();
		map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void mapFollowsTheUserUntilDraggedAway() throws Exception {
		launch();
		Phone.fix(12.6000, 77.2000, 4, 10);
		// The first fix centres the camera on the user.
		assertEquals(12.6000, map.getCameraPosition().target.latitude, 1e-9);
		Phone.fix(12.6010, 77.2010, 4, 10);
		assertEquals(77.2010, map.getCameraPosition().target.longitude, 1e-9);
		// Moving the camera by hand stops the following: its centre, 12.05, stays put after the
		// next fix.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(12.0, 77.0), new LatLng(12.1, 77.1)), 0));
		Phone.fix(12.6020, 77.2020, 4, 10);
		assertEquals(12.05, map.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void knownBumpsBecomeMarkersWithInfoWindows() throws Exception {
		// Stores a known bump at 12.65, 77.25 before launch.
		Phone.upload(12.6500, 77.2500, 12.6490, 77.2500);
		launch();
		Phone.fix(12.6490, 77.2490, 4, 10);
		// A fix nearby brings it onto the map as one marker.
		Phone.await(() -> markersAt(12.6500, 77.2500) == 1);
		// A second look at the same place adds no second marker.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(12.64, 77.24), new LatLng(12.66, 77.26)), 0));
		// Half a second, then the queued main-thread work, lets any reload for the new view finish
		// before the markers are counted.
		Thread.sleep(500);
		Phone.idle(0);
		assertEquals(1, markersAt(12.6500, 77.2500));

		for (Marker marker : map.getMarkers()) {
			if (marker.getPosition().latitude == 12.6500 && marker.getPosition().longitude == 77.2500) {
				marker.showInfoWindow();
			}
		}
		// The info window fills these views with the marker's coordinates.
		assertEquals("Latitude 12.65", ((TextView) activity.findViewById(R.id.LatTV)).getText().toString());
		assertEquals("Longitude 77.25", ((TextView) activity.findViewById(R.id.LngTV)).getText().toString());
		activity.findViewById(R.id.DelIV).performClick();
		// The delete icon only shows a toast.
		assertEquals("You wish to delete this bump", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routesAreListedWithTheBumpsEachOneCrosses() throws Exception {
		// On the north-south leg of the first route, driving north.
		Phone.upload(12.9843, 77.5720, 12.9833, 77.5720);
		// On the straight line from the first route's end back to the start: on no route.
		Phone.upload(12.9840, 77.5810, 12.9834, 77.5801);
		launch();
		search("Central Station", "lake view");
		ListView routes = activity.findViewById(R.id.AddressesLV);
		// Two routes come back, and the first one's bump count may be filled in after the list
		// appears, hence the separate wait.
		Phone.await(() -> routes.getAdapter() != null && routes.getAdapter().getCount() == 2);
		Phone.await(() -> row(routes, 0, R.id.BumpsTV).equals("via 1 bumps"));
		assertEquals("North-south first", row(routes, 0, R.id.AddressStringTV));
		assertEquals("East-west first", row(routes, 1, R.id.AddressStringTV));
		// The bump that lies off both routes is counted by neither.
		assertEquals("via 0 bumps", row(routes, 1, R.id.BumpsTV));
	}

	@Test
	public void unknownAddressFindsNothingAndTheOldRoutesGo() throws Exception {
		launch();
		search("Central Station", "Lake View");
		ListView routes = activity.findViewById(R.id.AddressesLV);
		Phone.await(() -> routes.getAdapter() != null && routes.getChildCount() == 2);
		// An address the search cannot find shows this toast.
		search("Central Station", "Atlantis");
		Phone.await(() -> "No data found, please check network connection.".equals(ShadowToast.getTextOfLatestToast()));
		// A touch on the list lays it out again.
		routes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Phone.idle(500);
		// The old routes are gone from the list.
		assertEquals(0, routes.getChildCount());
	}

	@Test
	public void tappedRouteFromMyLocationIsDrawnInPlaceOfTheLastOne() throws Exception {
		launch();
		Phone.fix(12.9600, 77.5700, 4, 10);
		Phone.fix(12.9601, 77.5701, 4, 10);
		// Uses my location as the start, so the search below leaves the from field alone.
		activity.findViewById(R.id.myLocationIV).performClick();
		search(null, "Lake View");
		ListView routes = activity.findViewById(R.id.AddressesLV);
		Phone.await(() -> routes.getAdapter() != null && routes.getAdapter().getCount() == 2);
		Phone.idle(100);
		// Tapping two routes in turn leaves only the second one drawn.
		shadowOf(routes).performItemClick(0);
		shadowOf(routes).performItemClick(1);
		assertEquals(1, map.getPolylines().size());
		// The drawn route starts at the last fix.
		assertEquals(12.9601, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
		// The second route turns east first.
		assertEquals(12.9601, map.getPolylines().get(0).getPoints().get(22).latitude, 1e-4);
		// One marker is at the start and one at 12.99, 77.59.
		assertEquals(1, markersAt(12.9601, 77.5701));
		assertEquals(1, markersAt(12.9900, 77.5900));
	}

	private void search(String from, String to) {
		if (from != null) {
			((EditText) activity.findViewById(R.id.fromET)).setText(from);
		}
		((EditText) activity.findViewById(R.id.toET)).setText(to);
		activity.findViewById(R.id.mapIV).performClick();
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter, so it works whether or not the list has laid
		// that row out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private int markersAt(double lat, double lng) {
		int count = 0;
		for (Marker marker : map.getMarkers()) {
			// Markers match when both coordinates are within 1e-9 degrees.
			if (Math.abs(marker.getPosition().latitude - lat) < 1e-9 && Math.abs(marker.getPosition().longitude - lng) < 1e-9) {
				count++;
			}
		}
		return count;
	}
}
