/*
 * On each broadcast it receives, checks for an active connected network and starts
 * UploadBumpService when at least one bump row is stored, closing its own database helper
 * afterwards.
 */
package com.calberex.smartroads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calberex.smartroads.dao.BumpMyRideDBHelper;
import com.calberex.smartroads.services.UploadBumpService;

public class NetworkAvailableReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context cxt, Intent intent) {
		
		if(BumpMyRideApplication.isNetworkAvailable(cxt)) {
			BumpMyRideDBHelper dbHelper = new BumpMyRideDBHelper(cxt);
			if(dbHelper.getBumpsCount() > 0)
				cxt.startService(new Intent(cxt,UploadBumpService.class));
			dbHelper.close();
		}
			
	}

}
