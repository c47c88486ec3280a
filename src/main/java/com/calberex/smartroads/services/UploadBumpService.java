/*
 * Runs on the IntentService worker thread and uploads each stored bump row as one POST whose
 * values travel in the URL's query string. A row is deleted only after RestClient returns a 2xx
 * body for it. A thrown exception or any other status leaves the row for a later run. The database
 * helper is closed on both exit paths.
 */
package com.calberex.smartroads.services;

import android.app.IntentService;
import android.content.Intent;

import com.calberex.smartroads.Log;
import com.calberex.smartroads.dao.BumpMyRideDBHelper;
import com.calberex.smartroads.model.BumpInfo;
import com.calberex.smartroads.util.RestClient;

import java.util.List;

/**
 * Sends every stored bump to the bump server and deletes the rows it answered; a failed one stays
 * for the next start.
 */
public class UploadBumpService extends IntentService {

	public UploadBumpService() {
		super("UploadBumpService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BumpMyRideDBHelper dbHelper = new BumpMyRideDBHelper(this);
		List<BumpInfo> bumps = dbHelper.getBumps();
		// A null list ends the run without any request.
		if (bumps == null) {
			dbHelper.close();
			return;
		}
		for (BumpInfo bi : bumps) {
			RestClient client = new RestClient("http://smart-roads.example/service/rest/bump?lat=" + bi.bumpLat
					+ "&lng=" + bi.bumpLng + "&distLat=" + bi.distanceLat + "&distLng=" + bi.distanceLng
					+ "&intensity=" + bi.bumpIntensity);
			try {
				client.Execute(RestClient.RequestMethod.POST);
			} catch (Exception e) {
				Log.e("asd", "Upload of bump " + bi.uid + " failed: " + e);
			}
			// Execute clears the response before sending, so a request that failed or was refused
			// leaves it null and the row stays.
			if (client.getResponse() != null) {
				dbHelper.deleteBump(bi.uid);
			}
		}
		dbHelper.close();
	}
}
