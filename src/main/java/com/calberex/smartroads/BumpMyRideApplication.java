/*
 * Holds app-wide state: the SQLite helper, bump-detection thresholds and a score saved in the
 * default shared preferences. onCreate must run before incrementScore, because it sets the
 * preferences handle that incrementScore writes through.
 */
package com.calberex.smartroads;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.calberex.smartroads.dao.BumpMyRideDBHelper;

public class BumpMyRideApplication extends Application {
	
	private static SharedPreferences mPrefs 		= null;
	
	public static float gZThresh   = 2.0f;
	public static float gZDiff   = 7.0f;
	public static float gSTDev   = 60.0f;
	public static float gZSINE_MIN = 2.0f;
	public static float gZSINE_MAX = 5.0f;
	public static float gZSINE_COUNT = 7.0f;
	
	public static int SCORE 		= 0;
	
	public static Boolean IsSilentMode = true;
	
	public BumpMyRideDBHelper mDBHelper	= null;
	@Override
	public void onCreate(){
		
		mDBHelper  = new BumpMyRideDBHelper(this);
		
		mPrefs  = PreferenceManager.getDefaultSharedPreferences(this);

		// The Z-threshold key acts as a first-run marker: when it is missing, all default
		// thresholds and a score of 0 are written in one commit, so later launches keep the stored
		// values.
		if(!mPrefs.contains("com.calberex.smartroads.thresholdZThresh")){
			SharedPreferences.Editor prefEdt = mPrefs.edit();
			prefEdt.putFloat("com.calberex.smartroads.thresholdZThresh", gZThresh);
			prefEdt.putFloat("com.calberex.smartroads.thresholdZDiff", gZDiff);
			prefEdt.putFloat("com.calberex.smartroads.thresholdSTDev", gSTDev);
			prefEdt.putFloat("com.calberex.smartroads.thresholdSineMin", gZSINE_MIN);
			prefEdt.putFloat("com.calberex.smartroads.thresholdSineMax", gZSINE_MAX);
			prefEdt.putFloat("com.calberex.smartroads.thresholdSineCount", gZSINE_COUNT);
			prefEdt.putInt("com.calberex.smartroads.score", SCORE);
			
			prefEdt.commit();
		}
		// The fallback of 1 is used only when the score key is absent; on first run the block
		// above has already stored 0, so SCORE reads 0.
		SCORE = mPrefs.getInt("com.calberex.smartroads.score", 1);
		
		Log.init(this);
		
		super.onCreate();
	}
	
	/**
	 * Increments in memory, then commits synchronously, so a stored 4 becomes 5 on disk before 5
	 * is returned.
	 */
	public static int incrementScore(){
		SCORE++;
		
		SharedPreferences.Editor prefEdt = mPrefs.edit();
		prefEdt.putInt("com.calberex.smartroads.score", SCORE);
		prefEdt.commit();
		
		return SCORE;
	}
	@Override
	public void onTerminate(){
		Log.deinit();
		super.onTerminate();
	}
	
	public static boolean isNetworkAvailable(Context cxt){
		ConnectivityManager connectivityManager = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
}
