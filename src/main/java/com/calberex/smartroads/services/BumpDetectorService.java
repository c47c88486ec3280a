/*
 * Detects road bumps from phone acceleration while GPS has a location, and records each accepted
 * bump. A start command spawns a looper thread that registers a linear-acceleration listener if
 * that sensor exists and an accelerometer listener if that one exists. The accelerometer listener
 * picks the device axis that carries gravity, and one listener then feeds that axis's samples to
 * detectBump. detectBump runs four detectors whose flag fields are shared with Timer threads, and
 * after 2 seconds a weighted vote decides whether uploadBump broadcasts the location, stores the
 * bump and starts an upload. Thresholds come from shared preferences and grow with GPS speed.
 */
package com.calberex.smartroads.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.calberex.smartroads.BumpMyRideApplication;
import com.calberex.smartroads.GPSTracker;
import com.calberex.smartroads.Log;
import com.calberex.smartroads.model.BumpInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class BumpDetectorService extends Service {

	/**
	 * Static thresholds start from the application defaults and are overwritten in onCreate and,
	 * for the first three, by the preference listener.
	 */
	private static double mLinearAccelerationThreashold = BumpMyRideApplication.gZThresh;
	private static double mZDiffThreshold = BumpMyRideApplication.gZDiff;
	private static double ZStDevLimit = BumpMyRideApplication.gSTDev;
	private static double mZSINE_MIN = BumpMyRideApplication.gZSINE_MIN;
	private static double mZSINE_MAX = BumpMyRideApplication.gZSINE_MAX;
	private static double mZSINE_COUNT = BumpMyRideApplication.gZSINE_COUNT;
	/**
	 * Length in milliseconds of the window in which one up wave and one down wave must both be
	 * seen.
	 */
	private static final double mMaxWaveDurartion = 1000;
	
	private boolean DEBUG = true; // set this to false for not printing logs
	
	private GPSTracker mGPSTracker = null;
	private SensorManager mSensorManager = null;
	private Sensor mSensorLinearAcceleration = null;
	private Sensor mSensorAcceleration = null;
	private boolean isLinearAccelerationAvailable = true;
	// Formats with a decimal point in every locale, so Double.parseDouble can read the result back.
	private DecimalFormat df = new DecimalFormat("#####.#", DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * Above 5.5 m/s the excess speed raises the thresholds: Z-Thresh by excess/3, Z-Diff by excess
	 * and the 30-sample sum by 1.5 times the excess. At 8.5 m/s the excess is 3, so they rise by
	 * 1, 3 and 4.5.
	 */
	private static final double speedAdjustmentDivideFactor = 3.0;
	private static final double speedAdjustmentMultFactor = 1.5;
	private static final double speedAdjustmentIgnoredAt = 5.5;
		
	// Z-Values Related Vaiables
	double[] ZArray = {0,0,0,0,0};
	
	// Flags to determine if Bump Related
	boolean timerStarted = false;
	/**
	 * Collects magnitudes during the 500 ms Z-Thresh window. A copy-on-write list lets the timer
	 * thread iterate while the sensor thread keeps adding.
	 */
	CopyOnWriteArrayList<Double> ZThreshArray = null;
	boolean ZThreshFlag = false;
	long ZThreshInt = 0;
	boolean ZThreshBumpDetected = false;
	
	boolean ZDiffFlag = false;
	/**
	 * Raw signed samples collected during the 500 ms Z-Diff window.
	 */
	CopyOnWriteArrayList<Double> ZDiffArray = null;
	long ZDiffInt = 0;
	boolean ZDiffBumpDetected = false;
	
	/**
	 * The 30 most recent magnitudes, newest first. Their plain sum is what gets compared with
	 * ZStDevLimit.
	 */
	double[] ZStDevArray = new double[30];
	boolean ZStDevFlag = false;
	long ZStDevInt = 0;
	boolean ZStDevBumpDetected = false;
	
	/**
	 * Oscillation state: the current run direction, how many consecutive samples stayed beyond
	 * plus or minus mZSINE_MIN in that direction, and the largest magnitude in the run.
	 */
	boolean ZSineFlag = false;
	boolean ZSineDirection = true; // true means up and false means down
	double ZSineMax = 0;
	int ZSineCount = 0;
	boolean ZSineBumpDetected = false;
	boolean ZSineUpWave = false;
	boolean ZSineDownWave = false;

	/**
	 * 1, 2 or 3 selects X, Y or Z as vertical. While it is -1, no sample reaches detectBump.
	 */
	private int pseudoZ = -1;	// no axis chosen yet
	
	private SharedPreferences mPrefs = null; 
	private SharedPreferenceChangeListener listener = null;
	private Thread mThread = null;
	private Handler mHandler = null;
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		private int XCount = 0;
		private int YCount = 0;
		private int ZCount = 0;
		// Weight of the previous gravity estimate in the low-pass filter used when there is no
		// linear-acceleration sensor.
		final double alpha = 0.8;
		private double[] gravity = new double[3];
		private double[] linear_acceleration = new double[3];
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			boolean changeDetected;
			double X;
			double Y;
			double Z;
			float GravityWithTolerance;
			
			changeDetected = false;
			// A sample counts as gravity-dominated if its magnitude reaches 9.80665 - 0.5.
			GravityWithTolerance = (float) (SensorManager.GRAVITY_EARTH - 0.5); // This is 9.30665
			// Rounding through df keeps one decimal, so 9.84 becomes 9.8 before the axis test.
			X = Double.parseDouble(df.format(event.values[0]));
			Y =  Double.parseDouble(df.format(event.values[1]));
			Z =  Double.parseDouble(df.format(event.values[2]));
			
			// Fallback path: subtracting the filtered gravity leaves linear acceleration, which is
			// fed to detectBump in place of the missing sensor's output.
			if(!isLinearAccelerationAvailable) {
				// low-pass filter isolates gravity, the rest is linear acceleration
				gravity[0] = (alpha * gravity[0]) + ((1 - alpha) * event.values[0]);
				gravity[1] = (alpha * gravity[1]) + ((1 - alpha) * event.values[1]);
				gravity[2] = (alpha * gravity[2]) + ((1 - alpha) * event.values[2]);
				
				linear_acceleration[0] = event.values[0] - gravity[0];
				linear_acceleration[1] = event.values[1] - gravity[1];
				linear_acceleration[2] = event.values[2] - gravity[2];
				
				if(mGPSTracker.location != null) {
					if(pseudoZ == 1) {
						detectBump(linear_acceleration[0]);
					} else if(pseudoZ == 2) {
						detectBump(linear_acceleration[1]);
					} else if(pseudoZ == 3) {
						detectBump(linear_acceleration[2]);
					}
				}
			}
			
			// The axis is chosen only while no 3-second hold is running. It changes after 10
			// consecutive samples with that axis at or above 9.30665 while another axis is
			// current. A phone lying flat with Z near 9.8 for 10 samples gives pseudoZ = 3. Any
			// other sample clears all counters.
			if(!timerStarted) {
				if(Math.abs(X) >= GravityWithTolerance && pseudoZ != 1) {
					XCount++; YCount = 0; ZCount = 0;
					if(XCount == 10) {
						pseudoZ = 1;
						changeDetected = true;
						XCount = 0;
					}
				} else if (Math.abs(Y) >= GravityWithTolerance  && pseudoZ != 2) {
					XCount = 0; YCount++; ZCount = 0;
					if(YCount == 10) {
						pseudoZ = 2;
						changeDetected = true;
						YCount = 0;
					}
				} else if (Math.abs(Z) >= GravityWithTolerance  && pseudoZ != 3) {
					XCount = 0; YCount = 0; ZCount++;
					if(ZCount == 10) {
						pseudoZ = 3;
						changeDetected = true;
						ZCount = 0;
					}
				}else {
					XCount = 0; YCount = 0; ZCount = 0;
				}
					
				// After an axis change, timerStarted blocks further axis changes and new bump
				// votes for 3 seconds, and then all detector state is cleared.
				if(changeDetected) {
					Log.d("asd", "New Z is =" +pseudoZ);
					timerStarted = true;
					Timer timer = new Timer(); //At this line a new Thread will be created
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							timerStarted = false;
							ZStDevFlag = false;
							ZDiffFlag = false;
							ZThreshFlag = false;
							ZSineFlag = false;
							ZThreshBumpDetected = false;
							ZDiffBumpDetected = false;
							ZStDevBumpDetected = false;
							ZSineBumpDetected = false;
							ZSineCount = 0;
							ZSineMax = 0;
							ZSineUpWave = false;
							ZSineDownWave = false;
						}
					}, 3*1000); // after 3 second (or 3000 milliseconds), the task will be active.
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		}
	};
	
	private  SensorEventListener linearAccelerationListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			double X;
			double Y;
			double Z;
			
			X = Double.parseDouble(df.format(event.values[0]));
			Y =  Double.parseDouble(df.format(event.values[1]));
			Z =  Double.parseDouble(df.format(event.values[2]));
			
			if(mGPSTracker.location != null) {
				if(Z > 0.8) {
				}else if (Z < -0.8) {
				}else if (X > 0.8) {
				}else if (X < -0.8) {
				}
			}
			
			
			// Samples pass only with a location, because detectBump reads its speed and accuracy.
			if(mGPSTracker.location != null) {
				if(pseudoZ == 1) {
					detectBump(X);
				} else if(pseudoZ == 2) {
					detectBump(Y);
				} else if(pseudoZ == 3) {
					detectBump(Z);
				}
			}
			
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int value) {
			Log.d("asd", "Sensor " + sensor + "  value " + value);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// detectBump and uploadBump read the location fields of this shared tracker.
		mGPSTracker = GPSTracker.getInstance(BumpDetectorService.this);
		ZThreshArray = new CopyOnWriteArrayList<Double>();
		ZDiffArray = new CopyOnWriteArrayList<Double>();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		listener = new SharedPreferenceChangeListener();
		mPrefs.registerOnSharedPreferenceChangeListener(listener);
		// The direct call loads the three thresholds before any preference changes. The lines that
		// follow also load the three sine values, which the listener never reloads.
		listener.onSharedPreferenceChanged(mPrefs, null);
		mLinearAccelerationThreashold = mPrefs.getFloat("com.calberex.smartroads.thresholdZThresh", BumpMyRideApplication.gZThresh);
		mZDiffThreshold = mPrefs.getFloat("com.calberex.smartroads.thresholdZDiff", BumpMyRideApplication.gZDiff);
		ZStDevLimit = mPrefs.getFloat("com.calberex.smartroads.thresholdSTDev", BumpMyRideApplication.gSTDev);
		mZSINE_MIN = mPrefs.getFloat("com.calberex.smartroads.thresholdSineMin", BumpMyRideApplication.gZSINE_MIN);
		mZSINE_MAX = mPrefs.getFloat("com.calberex.smartroads.thresholdSineMax", BumpMyRideApplication.gZSINE_MAX);
		mZSINE_COUNT = mPrefs.getFloat("com.calberex.smartroads.thresholdSineCount", BumpMyRideApplication.gZSINE_COUNT);
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sensors are registered on a handler bound to this thread's looper, so both listeners run
		// on this thread and not on the main thread. Later start commands reuse the thread.
		if (mThread == null) {
			// Sensors are registered on this thread's handler, so both listeners run here and not
			// on the main thread.
			mThread = new Thread(new sensorRunnable());
			mThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The message is handled on the sensor thread, which unregisters both listeners and then
		// quits its looper to end the thread. There is no handler before the thread has made it.
		if (mHandler != null)
			mHandler.sendEmptyMessage(0); 
		super.onDestroy();
	}
	
	/**
	 * Reloads the three thresholds on a change to any preference key and ignores which key
	 * changed.
	 */
	public class SharedPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        	mLinearAccelerationThreashold = mPrefs.getFloat("com.calberex.smartroads.thresholdZThresh", BumpMyRideApplication.gZThresh);
    		mZDiffThreshold = mPrefs.getFloat("com.calberex.smartroads.thresholdZDiff", BumpMyRideApplication.gZDiff);
    		ZStDevLimit = mPrefs.getFloat("com.calberex.smartroads.thresholdSTDev", BumpMyRideApplication.gSTDev);
        	if(DEBUG)
        		Log.d("asd", "New thresh values are = " + mLinearAccelerationThreashold + " " + mZDiffThreshold + " " + ZStDevLimit);
        }
    }
	
	private class sensorRunnable implements Runnable {

		@Override
		public void run() {
			// The looper must exist before the Handler is created so that the Handler binds to
			// this thread.
			Looper.prepare();

			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.d("asd", "Inside onHandleMessage");
					mSensorManager.unregisterListener(linearAccelerationListener);
					mSensorManager.unregisterListener(accelerometerListener);
					Looper.myLooper().quit();					
				}
			};
			
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSensorLinearAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			if(mSensorLinearAcceleration != null) {
				isLinearAccelerationAvailable = true;
				mSensorManager.registerListener(linearAccelerationListener, mSensorLinearAcceleration, SensorManager.SENSOR_DELAY_FASTEST, mHandler);
			} else {
				isLinearAccelerationAvailable = false;
			}
			
			mSensorAcceleration = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if(mSensorAcceleration != null) {
				mSensorManager.registerListener(accelerometerListener,mSensorAcceleration, SensorManager.SENSOR_DELAY_FASTEST, mHandler);
			} else {
				// The toast can be shown from this thread because it has a looper.
				Toast.makeText(BumpDetectorService.this, "No Acceleration Present in this phone,  Bump Detection will not work", Toast.LENGTH_LONG).show();
			}
			
			// Blocks here and dispatches sensor events until the stop message quits the looper.
			Looper.loop();
		}
		
	}
	
	/**
	 * Takes one vertical sample and requires a non-null location. It updates four detectors:
	 * Z-Thresh for a large single value, Z-Diff for a sudden change, a 30-sample magnitude sum,
	 * and an oscillation counter. Each sets a flag that starts a shared vote.
	 */
	public void detectBump(double Z) {
		double lLinearAccelerationThreashold;
		double lZDiffThreshold;
		double lZStDevLimit;
		double speedAdjustment = 0;
		
		if(mGPSTracker.location.getSpeed() > speedAdjustmentIgnoredAt)
			speedAdjustment = mGPSTracker.location.getSpeed() - speedAdjustmentIgnoredAt ;
		lLinearAccelerationThreashold = mLinearAccelerationThreashold + (speedAdjustment)/speedAdjustmentDivideFactor;
		lZDiffThreshold = mZDiffThreshold + (speedAdjustment);
		lZStDevLimit = ZStDevLimit + (speedAdjustmentMultFactor * speedAdjustment); 
		
		double maxVal;

		// Adding the new Z Value at the right place in ZArray
		for(int count= 3 ; count >= 0; count--) {
			ZArray[count+1] = ZArray[count];
		}
		ZArray[0] = Z;
		
		// Checking if a Bump has been detected in Z-Thresh
		if((Math.abs(Z) >= lLinearAccelerationThreashold) && !ZThreshFlag && !ZThreshBumpDetected) {
			if((mGPSTracker.location.getAccuracy() < 20) && (mGPSTracker.location.getSpeed() > 3)) {
				ZThreshFlag = true;
				if (DEBUG)
					Log.e("asd", "Z-THRESH Detected the bump");
				ZThreshArray.clear();
				Timer timer = new Timer(); //At this line a new Thread will be created
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						double temp = 0;
						ZThreshFlag = false;
						for(Double val : ZThreshArray) {
							if(temp < val)
								temp = val;
						}
						ZThreshBumpDetected = true;
						ZThreshInt = (long) temp;
					}
				}, 500); // after 0.5 second (or 500 milliseconds), the task will be active.
			}
		}
		
		// The flag is set before this check, so the triggering sample itself is the first value
		// collected.
		if(ZThreshFlag) {
			ZThreshArray.add(Math.abs(Z));
		}
		
		// Checking if a bump has been detected in Z-Diff
		maxVal = Math.max(Math.abs(ZArray[0]-ZArray[1]), Math.max(Math.abs(ZArray[0]-ZArray[2]), Math.max( Math.abs(ZArray[0]-ZArray[3]), Math.abs(ZArray[0]-ZArray[4]))));
		// Triggers when the newest sample differs from any of the previous four by more than the
		// adjusted limit. With a limit of 2.0 and a history of {2.5, 0.1, ...}, the difference of
		// 2.4 opens a 500 ms window.
		if(((Math.abs(ZArray[0]-ZArray[1])) > lZDiffThreshold || (Math.abs(ZArray[0]-ZArray[2])) > lZDiffThreshold || (Math.abs(ZArray[0]-ZArray[3])) > lZDiffThreshold || (Math.abs(ZArray[0]-ZArray[4])) > lZDiffThreshold) && !ZDiffFlag  && !ZDiffBumpDetected) {
			if((mGPSTracker.location.getAccuracy() < 20) && (mGPSTracker.location.getSpeed() > 3)) {
				ZDiffFlag = true;
				if (DEBUG)
					Log.e("asd", "Z-DIFF Detected the bump ");
				ZDiffArray.clear();
				
				Timer timer = new Timer(); //At this line a new Thread will be created
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						double temp1;
						int count;
						
						temp1 = 0;
						ZDiffFlag = false;
						
						// Takes the largest difference between samples two apart in the window.
						// With fewer than three samples, ZDiffInt stays 0.
						for(count =2; count < ZDiffArray.size(); ++count) {
							double temp = Math.abs(ZDiffArray.get(count) - ZDiffArray.get(count-2));
							if(temp1 < temp) {
								temp1 = temp;
							}
						}
						ZDiffInt = (long) temp1;
						ZDiffBumpDetected = true;
					}
				}, 500); // after 0.5 second (or 500 milliseconds), the task will be active.
			}
		}
		
		if(ZDiffFlag) {
			ZDiffArray.add(Z);
		}
		
		// Checking if a bump has been detected in Z-StDev
		double sumOfDev = 0;
		// The loop sums the 29 kept values after shifting them, and the new magnitude makes up the
		// 30th. This test has no window and is checked again on every sample.
		for(int count = 28; count >= 0 ; count--) {
			ZStDevArray[count+1] = ZStDevArray[count];
			sumOfDev = sumOfDev + Math.abs(ZStDevArray[count+1]);
		}
		ZStDevArray[0] = Math.abs(Z);
		sumOfDev = sumOfDev + Math.abs(Z);
		
		if((sumOfDev > lZStDevLimit) && (mGPSTracker.location.getAccuracy() < 20) && (mGPSTracker.location.getSpeed() > 3)) {
			// The cast applies before the division, so a sum of 95.7 gives 95 / 30 = 3.
			ZStDevInt = (long) sumOfDev/30;
			ZStDevFlag = true;
			ZStDevBumpDetected = true;
			if (DEBUG)
				Log.e("asd", "STDEV(Z) Detected the bump sumOfDev = " + sumOfDev);
		}

		// Counts consecutive samples beyond the minimum in one direction and restarts the count on
		// a sign change. Any sample inside the band resets everything. With a minimum of 1.0, the
		// samples 1.2, 1.5, 1.1 give an up run of 3 with max 1.5. A following -1.3 starts a down
		// run at 1, and then 0.4 clears it.
		if(Z >= mZSINE_MIN) {
			if(ZSineDirection) {
					ZSineCount++;
					if(ZSineCount >= 10)
						Log.d("asd", "Incrementing up Count "+ ZSineCount);
					if(ZSineMax < Math.abs(Z))
						ZSineMax = Math.abs(Z);
			} else {
					// Changing Direction
					ZSineCount = 1;
					ZSineDirection = true;
					ZSineMax = Math.abs(Z);
			}
		} else if(Z <= -mZSINE_MIN) {
			if(!ZSineDirection) {
					ZSineCount++;
					if(ZSineCount >= 10)
						Log.d("asd", "Incrementing down Count "+ ZSineCount);
					if(ZSineMax < Math.abs(Z))
						ZSineMax = Math.abs(Z);
			} else {
				// Changing Direction
				ZSineCount = 1;
				ZSineDirection = false;
				ZSineMax = Math.abs(Z);
			}
		} else {
			// Changing to up direction
			ZSineCount = 0;
			ZSineDirection = true;
			ZSineMax = 0;
		}
		
		// A long and tall enough run marks an up or down wave. The first such wave starts a
		// 1-second window, and only if both directions are seen before it ends does the sine
		// detector count.
		if(ZSineCount >= (mZSINE_COUNT) && ZSineMax >= mZSINE_MAX) {
			if(ZSineDirection) {
				ZSineUpWave = true;
				Log.e("asd", "Detected Up Bump"); 
			} else {
				ZSineDownWave = true;
				Log.e("asd", "Detected Down Bump");
			}

			if(!ZSineFlag) {
				ZSineFlag = true;
				Log.e("asd", "ZSINE timer started");
				Timer timer2 = new Timer();
				timer2.schedule(new TimerTask() {				
					@Override
					public void run() {
						ZSineFlag = false;
						ZSineCount = 0;
						ZSineMax = 0;
						
						if(ZSineUpWave && ZSineDownWave)  {
							Log.e("asd", "Detected Both Bumps for ZSINE");
							ZSineBumpDetected = true;
						}
						
						ZSineUpWave = false;
						ZSineDownWave = false;
					}
				}, (long) mMaxWaveDurartion); // after 1 second (or 1000 milliseconds), the task will be active.

			}
		}

		// Now checking if we should upload/log this bump or not
		if((ZSineFlag || ZStDevFlag || ZDiffFlag || ZThreshFlag) && !timerStarted) { 
			if(DEBUG)
				Log.d("asd", "timer Started by ZThreshFlag=" + ZThreshFlag + " ZDiffFlag=" + ZDiffFlag + " ZStDevFlag="+ ZStDevFlag);
				
			timerStarted = true;
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(DEBUG)
						Log.d("asd", "Checking if I should detect a bump");
					double count = 0;
					if(ZSineBumpDetected) {
						Log.e("asd", "Bump Detected By ZSineBumpDetected");
						count = count + 2.5;
					}
					if(ZThreshBumpDetected) {
						Log.e("asd", "Bump Detected By ZThreshBumpDetected");
						count = count + 1.5;
					}
					if(ZDiffBumpDetected)  {
						Log.e("asd", "Bump Detected By ZDiffBumpDetected");
						count = count + 1.5;
					}
					if(ZStDevBumpDetected) {
						Log.e("asd", "Bump Detected By ZStDevBumpDetected");
						count = count + 2.0;
					}
					if(count >= 3.5) {
						Log.e("asd", "Bump Accepted");
						// Every accepted bump is stored with intensity 10. The ZThreshInt,
						// ZDiffInt and ZStDevInt values are not used.
						uploadBump(10);
					}
				}
			}, 2*1000); // after 2 second (or 2000 milliseconds), the task will be active.
			
			// Shares the Timer with the vote. At 3 seconds it clears every flag, which allows a
			// new vote and a new axis choice.
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if(DEBUG)
						Log.d("asd", "Reseting them back to false");
					timerStarted = false;
					ZStDevFlag = false;
					ZDiffFlag = false;
					ZThreshFlag = false;
					ZSineFlag = false;
					ZThreshBumpDetected = false;
					ZDiffBumpDetected = false;
					ZStDevBumpDetected = false;
					ZSineBumpDetected = false;
					ZSineCount = 0;
					ZSineMax = 0;
					ZSineUpWave = false;
					ZSineDownWave = false;
				}
			}, 3*1000); // after 3 second (or 3000 milliseconds), the task will be active.
		}
		
	}


	/**
	 * Needs both the current and the previous location. It stores both coordinate pairs and
	 * broadcasts the current one.
	 */
	public void uploadBump(long intensity) {
		if(mGPSTracker.location == null || mGPSTracker.location_1 == null) {
			if(DEBUG)
				Log.d("asd", "No movement so not uploading any bump");
			return;
		}
			Intent intent = new Intent("BumpDetected");
			intent.putExtra("Lat", mGPSTracker.location.getLatitude());
			intent.putExtra("Lng", mGPSTracker.location.getLongitude());
			sendBroadcast(intent);
			((BumpMyRideApplication)getApplication()).mDBHelper.addBump(mGPSTracker.location.getLatitude(), mGPSTracker.location.getLongitude(), mGPSTracker.location_1.getLatitude(), mGPSTracker.location_1.getLongitude(), intensity);
			if(DEBUG)
				Log.d("asd", "Uploading the bump");
			// Without a network the bump stays only in the local database.
			if(BumpMyRideApplication.isNetworkAvailable(BumpDetectorService.this)) {
				startService(new Intent(this, UploadBumpService.class));
			}
	}
	
	/**
	 * If external storage is mounted, appends the fields of bi as one comma-separated line to
	 * Bump.txt in the public Pictures directory and creates the file first if needed. An
	 * IOException is printed and otherwise ignored.
	 */
	public void LogBumpToFile(BumpInfo bi) {
		File appFile;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            try {
                File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                appFile = new File(root.getAbsolutePath(), "Bump.txt");
                  if (!appFile.exists()) {
                    appFile.createNewFile();
                }
                OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(appFile,true));                
                stream.append("\nbumpId="+String.valueOf(bi.bumpId)+",");
                stream.append("bumpLat="+String.valueOf(bi.bumpLat)+",");
                stream.append("bumpLng="+String.valueOf(bi.bumpLng)+",");
                stream.append("distanceLat="+String.valueOf(bi.distanceLat)+",");
                stream.append("distanceLng="+String.valueOf(bi.distanceLng)+",");  
                stream.append("bumpIntensity="+String.valueOf(bi.bumpIntensity)+"\n"); 
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } 		}
	}
}
