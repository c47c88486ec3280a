/*
 * Turns the bump server's XML text into a list of Bump objects with a pull parser. While a bump
 * element is open, a map collects its children's texts; when the element closes, the map becomes
 * one Bump. Any parse or number error makes the whole call return null, so callers can tell
 * failure from an empty list.
 */
package com.calberex.smartroads.util;

import android.util.Xml;

import com.calberex.smartroads.model.Bump;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the bump server's XML: one bump element per bump, whose child elements hold uid, lat,
 * lng, latL, lngL, latR and lngR.
 */
public class XmlParser {

	public ArrayList<Bump> parse(String xml) {
		ArrayList<Bump> bumps = new ArrayList<Bump>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			HashMap<String, String> fields = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Start tags outside a bump, such as a root element, fall through because fields
				// is still null.
				if (event == XmlPullParser.START_TAG && parser.getName().equals("bump")) {
					fields = new HashMap<String, String>();
				} else if (event == XmlPullParser.START_TAG && fields != null) {
					// nextText reads the child's text and moves to its end tag, and a later child
					// with the same name overwrites the earlier value; <lat> 12.65 </lat> stores
					// lat -> "12.65".
					fields.put(parser.getName(), parser.nextText().trim());
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("bump")) {
					bumps.add(new Bump(Long.parseLong(fields.get("uid")),
							Double.parseDouble(fields.get("lat")), Double.parseDouble(fields.get("lng")),
							Double.parseDouble(fields.get("latL")), Double.parseDouble(fields.get("lngL")),
							Double.parseDouble(fields.get("latR")), Double.parseDouble(fields.get("lngR"))));
					// Cleared so that tags between bumps are not collected into the next one.
					fields = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bumps;
	}
}
