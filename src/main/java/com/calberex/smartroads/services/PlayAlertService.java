/*
 * Plays a sound for each broadcast it receives. "BumpDetected" plays one of two clips, depending
 * on whether its location falls within 0.0002 of an announced bump ahead in both coordinates.
 * "BumpAhead" records the bump's location and plays its clip, unless a clip started here is still
 * playing. Cancel intents play nothing, and in silent mode the new player is released without
 * playing.
 */
package com.calberex.smartroads.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.google.android.gms.maps.model.LatLng;
import com.calberex.smartroads.BumpMyRideApplication;
import com.calberex.smartroads.Log;
import com.calberex.smartroads.R;

import java.util.ArrayList;

public class PlayAlertService extends BroadcastReceiver {
	
	public MediaPlayer mediaPlayer = null;
	private boolean playingBumpAhead = false;
	public static OnCompletetionListener listener = null;
	
	// Locations of announced bumps ahead, used to verify detected bumps
	private static ArrayList<LatLng> bumpAheadList = new ArrayList<LatLng>();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equalsIgnoreCase("BumpDetected")) {
			boolean bumpVerified = false;
			// Missing coordinates default to -1.
			double lat = intent.getDoubleExtra("Lat", -1);
			double lng = intent.getDoubleExtra("Lng", -1);
			
			for(LatLng l: bumpAheadList) {
				double tolerance = 0.0002;
				// A box test: an announced latitude of 10.0000 accepts detected values from 9.9998
				// to 10.0002, and longitude is tested the same way.
				if(lat >= l.latitude - tolerance && lat <= l.latitude + tolerance) {
					if(lng >= l.longitude - tolerance && lng <= l.longitude + tolerance) {
						bumpVerified = true;
					}
				}
			}
			
			if (!bumpVerified) {
				mediaPlayer = MediaPlayer.create(context, R.raw.bumpdetected);
			} else {
				mediaPlayer = MediaPlayer.create(context, R.raw.bumpverified);
			}
		} else if (intent.getAction().equalsIgnoreCase("BumpAhead") && !intent.hasExtra("BumpCancel")) {
			// While a clip is playing, further announcements are neither played nor recorded.
			if (!playingBumpAhead) {
				playingBumpAhead = true;
				mediaPlayer = MediaPlayer.create(context, R.raw.bumpahead);
				
				bumpAheadList.add(new LatLng(intent.getDoubleExtra("Lat", 0),
							intent.getDoubleExtra("Lng", 0)));
			}

		}
		
		String bumpUid = intent.getStringExtra("BumpUid");
		Log.d("asd", "In Play Alert Service playing for " + bumpUid);
		
		// Cancel intents never start playback. In silent mode the player made above is released
		// unplayed, as its completion would have done.
		if(!intent.hasExtra("BumpCancel") && !BumpMyRideApplication.IsSilentMode) {	
			mediaPlayer.start();
			listener = new OnCompletetionListener();
			mediaPlayer.setOnCompletionListener(listener);
		} else if (!intent.hasExtra("BumpCancel")) {
			new OnCompletetionListener().onCompletion(mediaPlayer);
		}

	}
	
	public class OnCompletetionListener implements MediaPlayer.OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Clearing the flag after release lets the next announcement play.
			if (mp != null) {
				mp.stop();
				mp.release();
				playingBumpAhead = false;
			}
		}
	}

}
