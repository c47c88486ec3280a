package com.calberex.smartroads;

import static org.junit.Assert.*;

import com.calberex.smartroads.model.Route;
import com.calberex.smartroads.util.XmlParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formats that the map, the route search and the bump ahead read: the bump server's XML and Google's directions. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@Test
	public void unreadableBumpXmlGivesNull() {
		assertNull(new XmlParser().parse("<bumps><bump><uid>1</uid><lat>north</lat></bump></bumps>"));
		assertNull(new XmlParser().parse("Service Unavailable"));
	}

	@Test
	public void legStepsCarryTheirDecodedPolyline() throws Exception {
		Route.RouteLegs leg = new Route().parseLeg(new JSONObject("{\"steps\":["
				+ "{\"start_location\":{\"lat\":38.5,\"lng\":-120.2},\"end_location\":{\"lat\":43.252,\"lng\":-126.453},"
				+ "\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}},"
				+ "{\"start_location\":{\"lat\":1,\"lng\":2},\"end_location\":{\"lat\":3,\"lng\":4}}]}"));
		assertEquals(2, leg.steps.size());
		assertEquals(3, leg.steps.get(0).points.size());
		assertEquals(40.7, leg.steps.get(0).points.get(1).latitude, 1e-9);
		assertEquals(-126.453, leg.steps.get(0).points.get(2).longitude, 1e-9);
		assertEquals(3, leg.steps.get(1).endLoc.latitude, 1e-9);
		assertTrue(leg.steps.get(1).points.isEmpty());
	}
}
