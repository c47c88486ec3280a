/*
 * Fetches road bumps near the device each time it has moved far enough, then passes them through
 * three queue stages run on a three-thread scheduled pool. AddedQueue feeds a direction check that
 * moves bumps ahead of the device to OnMyWayList. An intersection check wraps those in containers
 * on IntersectList. A vicinity check there broadcasts "BumpAhead" intents, or a cancel intent when
 * the intersection is lost. Bumps that fail a later check flow back to an earlier queue. Each
 * stage reschedules itself with a growing delay while it holds bumps, and a lock-guarded counter
 * or flag keeps it from being scheduled again while a run is pending.
 */
package com.calberex.smartroads.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;

import com.calberex.smartroads.GPSTracker;
import com.calberex.smartroads.Log;
import com.calberex.smartroads.model.Bump;
import com.calberex.smartroads.model.BumpContainer;
import com.calberex.smartroads.model.BumpStateInfo;
import com.calberex.smartroads.util.RestClient;
import com.calberex.smartroads.util.XmlParser;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IntersectionDetectorService extends Service {
	/**
	 * Gates the log calls only; no stage logic depends on it.
	 */
	private boolean DEBUG = true;
	private GPSTracker mGPS = null;

	// Containers
	private ConcurrentHashMap<Long, BumpStateInfo> BumpInfoMap = null;
	/**
	 * Static queues shared by the stages and the fetch task; each onCreate replaces them with new
	 * empty ones, so bumps queued by an earlier instance are dropped.
	 */
	private static ConcurrentLinkedQueue<Bump> AddedQueue;
	private static ConcurrentLinkedQueue<Bump> OnMyWayList;
	private static ConcurrentLinkedQueue<BumpContainer> IntersectList;

	// Task managers
	private int mBumpProcessorTaskCount = 0;
	/**
	 * Guards mBumpProcessorTaskCount, which is 0 when no first-stage run is pending; a scheduler
	 * raises it to 1 only after seeing it below 1 under this lock.
	 */
	private Object mBumpProcessorTaskObject = new Object();
	private int mIntersectionDetectorTaskCount = 0;
	private Object mIntersectionDetectorTaskObject = new Object();
	/**
	 * The third stage uses a boolean where the other two use a counter, but it follows the same
	 * raise-before-schedule, clear-when-empty rule.
	 */
	private boolean mLevel0IntersectionDetectorTaskFlag = false;
	private Object mLevel0IntersectionDetectorTaskObject = new Object();

	// Thread pool executor
	private ScheduledThreadPoolExecutor pool = null;

	// Runnables
	private OnMyWayDetectorRunnable mOnMyWayDetectorRunnable = null;
	private IntersectionDetectorRunnable mIntersectionDetectorRunnable = null;
	private Level0IntersectionDetectorRunnable mLevel0IntersectionDetectorRunnable = null;

	// Runnable timers
	private int mOnMyWayDetectorRunnableTime = 1000;
	/**
	 * Base delays in milliseconds; each retry with no progress adds 50, and progress or a new
	 * fetch puts the base value back.
	 */
	private int mIntersectionDetectorRunnableTime = 500;
	private int mLevel0IntersectionDetectorRunnableTime = 300;

	// Previous latitude and longitude
	private double mPrevLat = 0, mPrevLng = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind and the service is driven only through
		// onStartCommand.
		return null;
	}

	/**
	 * First stage: decides for each newly fetched bump whether it lies in the device's direction.
	 */
	public class OnMyWayDetectorRunnable implements Runnable {
		private IntersectionDetector mDetector = null;
		/**
		 * Holds bumps to retry and is merged back only after the loop, because adding them
		 * straight to AddedQueue would keep the while loop from ending.
		 */
		private ConcurrentLinkedQueue<Bump> tempQueue = null;

		OnMyWayDetectorRunnable() {
			tempQueue = new ConcurrentLinkedQueue<Bump>();
		}

		@Override
		public void run() {
			// check for On my Way
			while (!AddedQueue.isEmpty()) {
				// Get the bump from list
				Bump bump = AddedQueue.poll();

				if (bump != null) {
					// A detector is built per bump from the tracker's location and location_1, so
					// each check uses the newest fixes.
					mDetector = new IntersectionDetector(mGPS.location
							.getLatitude(), mGPS.location.getLongitude(),
							mGPS.location_1.getLatitude(),
							mGPS.location_1.getLongitude());

					BumpStateInfo bi = BumpInfoMap.get(bump.getUid());

					// A positive result counts as in direction; zero or negative sends the bump to
					// the radius check.
					if (mDetector.isInDirection(bump.getLat(), bump.getLng()) > 0) {
						if (DEBUG) {
							Log.e("asd", "In direction uid=" + bump.getUid());
						}
						OnMyWayList.add(bump);
						bi.state = BumpStateInfo.BUMP_ONMYWAY;
						// Progress puts the delay back to its base, so the next retry starts at
						// 1000 ms.
						mOnMyWayDetectorRunnableTime = 1000;
						BumpInfoMap.replace(bump.getUid(), bi);
					} else {
						if (DEBUG) {
							Log.e("asd", "Out of Direction uid=" + bump.getUid());
						}
						// A bump out of radius is dropped, and removing its uid lets a later fetch
						// queue it again through putIfAbsent.
						if (mDetector.isOutOfRadius(bump)) {
							// Remove it from maps
							BumpInfoMap.remove(bump.getUid());
						} else {
							bi.state = BumpStateInfo.BUMP_OUTOFWAY;
							tempQueue.add(bump);
							BumpInfoMap.replace(bump.getUid(), bi);
						}
					}
				}
			}

			// Reschedule or schedule next map
			if (!tempQueue.isEmpty()) {
				AddedQueue.addAll(tempQueue);
				tempQueue.clear();
				// With no progress the delay grows 1000, 1050, 1100 ms across retries until a bump
				// moves on or a new fetch resets it.
				mOnMyWayDetectorRunnableTime = mOnMyWayDetectorRunnableTime + 50;
				pool.schedule(mOnMyWayDetectorRunnable,
						mOnMyWayDetectorRunnableTime, TimeUnit.MILLISECONDS);
			} else {
				// Checked under the lock that adders count with: a bump queued after the loop ended
				// is served by running again, and only an empty queue releases the counter.
				synchronized (mBumpProcessorTaskObject) {
					if (AddedQueue.isEmpty()) {
						mBumpProcessorTaskCount--;
					} else {
						pool.schedule(mOnMyWayDetectorRunnable,
								mOnMyWayDetectorRunnableTime, TimeUnit.MILLISECONDS);
					}
				}
			}

			// Hands work to the second stage, scheduling it only if its counter shows no pending
			// run.
			if (!OnMyWayList.isEmpty()) {
				mIntersectionDetectorRunnableTime = 500;
				synchronized (mIntersectionDetectorTaskObject) {

					if (mIntersectionDetectorTaskCount < 1) {
						mIntersectionDetectorTaskCount++;
						pool.schedule(mIntersectionDetectorRunnable,
								mIntersectionDetectorRunnableTime,
								TimeUnit.MILLISECONDS);
					}
				}
			}
		}
	};

	/**
	 * Second stage: checks whether each bump ahead is intersected by the current movement.
	 */
	public class IntersectionDetectorRunnable implements Runnable {
		private IntersectionDetector mDetector = null;
		private ConcurrentLinkedQueue<Bump> tempQueue = null;

		IntersectionDetectorRunnable() {
			tempQueue = new ConcurrentLinkedQueue<Bump>();
		}

		@Override
		public void run() {
			while (!OnMyWayList.isEmpty()) {
				// remove the object
				Bump bump = OnMyWayList.poll();

				if (bump != null) {
					mDetector = new IntersectionDetector(mGPS.location
							.getLatitude(), mGPS.location.getLongitude(),
							mGPS.location_1.getLatitude(),
							mGPS.location_1.getLongitude());

					if (mDetector.intersect(bump)) {
						if (DEBUG) {
							Log.e("asd", "Intersection detected uid="
									+ bump.getUid());
						}
						IntersectList.add(new BumpContainer(bump));
						mIntersectionDetectorRunnableTime = 500;
					} else if (mDetector.isInDirection(bump.getLat(),
							bump.getLng()) > 0) {
						// Still ahead but not yet intersected, so it is retried in this stage.
						tempQueue.add(bump);
					} else {
						// No longer ahead, so it goes back to the first stage, which is scheduled
						// below.
						AddedQueue.add(bump);
						mIntersectionDetectorRunnableTime = 500;
					}
				}
			}

			// Same retry rule as the first stage: reschedule with 50 ms more delay, or release the
			// counter once the queue is drained, checked under its lock.
			if (!tempQueue.isEmpty()) {
				OnMyWayList.addAll(tempQueue);
				tempQueue.clear();
				mIntersectionDetectorRunnableTime = mIntersectionDetectorRunnableTime + 50;
				pool.schedule(mIntersectionDetectorRunnable,
						mIntersectionDetectorRunnableTime, TimeUnit.MILLISECONDS);
			} else {
				synchronized (mIntersectionDetectorTaskObject) {
					if (OnMyWayList.isEmpty()) {
						mIntersectionDetectorTaskCount--;
					} else {
						pool.schedule(mIntersectionDetectorRunnable,
								mIntersectionDetectorRunnableTime, TimeUnit.MILLISECONDS);
					}
				}
			}

			// Starts the third stage for newly intersected bumps unless its flag shows a run
			// already pending.
			if (!IntersectList.isEmpty()) {

				if (DEBUG) {
					Log.e("asd", "Starting level 0 service 1");
				}

				mLevel0IntersectionDetectorRunnableTime = 300;
				synchronized (mLevel0IntersectionDetectorTaskObject) {

					if (!mLevel0IntersectionDetectorTaskFlag) {
						mLevel0IntersectionDetectorTaskFlag = true;
						if (DEBUG) {
							Log.e("asd", "Starting level 0 service 2");
						}
						pool.schedule(mLevel0IntersectionDetectorRunnable,
								mLevel0IntersectionDetectorRunnableTime,
								TimeUnit.MILLISECONDS);
					}
				}
			}

			// Restarts the first stage for bumps sent back at 176.
			if (!AddedQueue.isEmpty()) {
				mOnMyWayDetectorRunnableTime = 1000;
				synchronized (mBumpProcessorTaskObject) {

					// Check whether the task is scheduled
					if (mBumpProcessorTaskCount < 1) {
						++mBumpProcessorTaskCount;
						pool.schedule(mOnMyWayDetectorRunnable,
								mOnMyWayDetectorRunnableTime,
								TimeUnit.MILLISECONDS);
					}
				}
			}
		}

	};

	/**
	 * Third stage: announces intersected bumps that are close enough and withdraws the
	 * announcement when the intersection is lost.
	 */
	public class Level0IntersectionDetectorRunnable implements Runnable {
		private IntersectionDetector mDetector = null;
		private ConcurrentLinkedQueue<BumpContainer> tempQueue = null;
		/**
		 * Position of the last bump broadcast, starting at 0,0; a new announcement is sent only
		 * when the next bump is more than 50 away by this measure.
		 */
		private double lastLat = 0;
		private double lastLng = 0;

		Level0IntersectionDetectorRunnable() {
			tempQueue = new ConcurrentLinkedQueue<BumpContainer>();
		}

		@Override
		public void run() {
			while (!IntersectList.isEmpty()) {
				BumpContainer bumpCont = IntersectList.poll();

				if (bumpCont != null && bumpCont.bump != null) {
					mDetector = new IntersectionDetector(mGPS.location
							.getLatitude(), mGPS.location.getLongitude(),
							mGPS.location_1.getLatitude(),
							mGPS.location_1.getLongitude());

					if (mDetector.intersect(bumpCont.bump)) {
						if (DEBUG) {
							Log.e("asd", "Checking vicinity bumpCont > indicatorId = "
									+ bumpCont.indicatorId);
						}

						// Only containers without an id are checked for vicinity, so each
						// container passes this branch once until its id is reset at 315.
						if (bumpCont.indicatorId == 0) {
							if (mDetector.checkVicinity(bumpCont, mGPS.location
									.getSpeed())) {

								// Takes the shared counter's value and advances it; the id is set
								// even when the distance test below suppresses the broadcast.
								bumpCont.indicatorId = BumpContainer.idIncrement++;

								if (DEBUG) {
									Log.e("asd", "Requesting for playing bump ahead indicator id > "
											+ bumpCont.indicatorId);
								}
								if (DEBUG) {
									Log.e("asd", "bumpId = " + bumpCont.bump.getUid());
								}

								double diffLat = 100000 * (bumpCont.bump.getLat() - lastLat);
								double diffLng = 100000 * (bumpCont.bump.getLng() - lastLng);
								// Same measure as distance(): a bump 0.0003 degrees of latitude
								// from the last gives 30 × 1.1 = 33, so nothing is sent, while
								// 0.0005 gives 55 and is broadcast.
								double distance = 1.1 * Math.sqrt(diffLat
										* diffLat + diffLng * diffLng);

								if (distance > 50) {
									// Send broadcast
									Intent intent = new Intent("BumpAhead");
									intent.putExtra("BumpUid",
											bumpCont.bump.getUid());
									intent.putExtra("Lat",
											bumpCont.bump.getLat());
									intent.putExtra("Lng",
											bumpCont.bump.getLng());
									sendBroadcast(intent);

									lastLat = bumpCont.bump.getLat();
									lastLng = bumpCont.bump.getLng();
								}
							}
						}

						// Kept for the next pass as long as the intersection holds.
						tempQueue.add(bumpCont);
					} else {
						if (DEBUG) {
							Log.d("asd", "If intersection failed then remove the notification");
						}

						// Only containers given an id get a cancel broadcast.
						if (bumpCont.indicatorId != 0) {
							// Withdraws the announcement of this bump
							Intent intent = new Intent("BumpAhead");
							intent.putExtra("BumpCancel", true);
							intent.putExtra("BumpUid", bumpCont.bump.getUid());
							sendBroadcast(intent);
						}
						bumpCont.indicatorId = 0;
						mLevel0IntersectionDetectorRunnableTime = 300;
						// The bump goes back to the second stage without its container, which that
						// stage wraps anew if it intersects again.
						OnMyWayList.add(bumpCont.bump);
					}
				}
			}

			if (!tempQueue.isEmpty()) {
				IntersectList.addAll(tempQueue);
				tempQueue.clear();
				mLevel0IntersectionDetectorRunnableTime = mLevel0IntersectionDetectorRunnableTime + 50;
				pool.schedule(mLevel0IntersectionDetectorRunnable,
						mLevel0IntersectionDetectorRunnableTime,
						TimeUnit.MILLISECONDS);
			} else {
				// As in the other stages, the flag is cleared only while the list is seen empty
				// under its lock.
				synchronized (mLevel0IntersectionDetectorTaskObject) {
					if (IntersectList.isEmpty()) {
						mLevel0IntersectionDetectorTaskFlag = false;
					} else {
						pool.schedule(mLevel0IntersectionDetectorRunnable,
								mLevel0IntersectionDetectorRunnableTime, TimeUnit.MILLISECONDS);
					}
				}
			}

			// Restarts the second stage for bumps sent back at 317.
			if (!OnMyWayList.isEmpty()) {
				mIntersectionDetectorRunnableTime = 500;

				synchronized (mIntersectionDetectorTaskObject) {

					if (mIntersectionDetectorTaskCount < 1) {
						mIntersectionDetectorTaskCount++;
						pool.schedule(mIntersectionDetectorRunnable,
								mIntersectionDetectorRunnableTime,
								TimeUnit.MILLISECONDS);
					}
				}
			}
		}

	};

	@Override
	public void onCreate() {
		mGPS = GPSTracker.getInstance(this);
		BumpInfoMap = new ConcurrentHashMap<Long, BumpStateInfo>();
		// All three queues must exist before any runnable or fetch task uses them.
		AddedQueue = new ConcurrentLinkedQueue<Bump>();
		OnMyWayList = new ConcurrentLinkedQueue<Bump>();
		IntersectList = new ConcurrentLinkedQueue<BumpContainer>();
		// Three threads, so the three stages can run at the same time.
		pool = new ScheduledThreadPoolExecutor(3);

		// Initialize flags
		mBumpProcessorTaskCount = 0;
		mIntersectionDetectorTaskCount = 0;
		mLevel0IntersectionDetectorTaskFlag = false;

		// Initialize runnables
		mOnMyWayDetectorRunnable = new OnMyWayDetectorRunnable();
		mIntersectionDetectorRunnable = new IntersectionDetectorRunnable();
		mLevel0IntersectionDetectorRunnable = new Level0IntersectionDetectorRunnable();

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stops the pool taking new runs; onPostExecute checks isShutdown before scheduling.
		pool.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// geting location
		if (mGPS.location != null) {
			// A new fetch starts only after the distance from the last fetch point exceeds 300.
			// mPrevLat and mPrevLng start at 0, so the first fix far from 0,0 triggers one.
			if (distance(mGPS.location.getLatitude(),
					mGPS.location.getLongitude(), mPrevLat, mPrevLng) > 300) {
				mPrevLat = mGPS.location.getLatitude();
				mPrevLng = mGPS.location.getLongitude();
				// Runs on AsyncTask's shared pool, so fetches from quick successive starts can
				// overlap; the putIfAbsent below deduplicates them.
				new getBumpsTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, mGPS.location);
				// A new area puts all three stage delays back to their base values.
				mOnMyWayDetectorRunnableTime = 1000;
				mIntersectionDetectorRunnableTime = 500;
				mLevel0IntersectionDetectorRunnableTime = 300;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Scales the coordinate differences by 100000 and the result by 1.1. For example, a gap of
	 * 0.002 in x and 0 in y gives 200 × 1.1 = 220, below the 300 threshold.
	 */
	private double distance(double x1, double y1, double x2, double y2) {
		y1 = y1 - y2;
		x1 = x1 - x2;

		double distance = (y1 * 100000) * (y1 * 100000) + (x1 * 100000) * (x1 * 100000);

		return 1.1 * Math.sqrt(distance);
	}

	/**
	 * Fetches bumps around a location and queues each uid not already mapped, then starts the
	 * first stage.
	 */
	public class getBumpsTask extends AsyncTask<Location, Bump, Void> {

		@Override
		protected Void doInBackground(Location... params) {
			Location location = params[0];
			RestClient client = new RestClient(
					"http://bumps-api.example/roadserver/rest/bump?lat="
							+ location.getLatitude() + "&lng="
							+ location.getLongitude() + "&radius=0.01");
			try {
				// A failed request is only printed; the response is still read, and a null one is
				// logged and skipped.
				client.Execute(RestClient.RequestMethod.GET);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String response = client.getResponse();
			if (response == null) {
				Log.e("asd", "Data Came NULL");
			} else {
				XmlParser parser = new XmlParser();
				// A null result from the parser queues nothing.
				ArrayList<Bump> bumps = parser.parse(response);

				if (bumps != null) {
					for (Bump b : bumps) {
						Long uid = b.getUid();
						// Duplicate uids from overlapping fetch areas are skipped, so a bump is
						// queued at most once while it is mapped, even by fetches running at once.
						if (BumpInfoMap.putIfAbsent(uid,
									new BumpStateInfo(b.getUid())) == null) {
							if (DEBUG) {
								Log.e("asd", "Adding new Bump uid=" + uid);
							}
							AddedQueue.add(b);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void bumps) {
			// Runs on the main thread after the background fetch. Scheduling is guarded by the
			// same counter the first stage releases. A service destroyed meanwhile has shut its
			// pool down and schedules nothing.
			if (!AddedQueue.isEmpty() && !pool.isShutdown()) {
				mOnMyWayDetectorRunnableTime = 1000;
				synchronized (mBumpProcessorTaskObject) {
					// Check whether the task is scheduled
					if (mBumpProcessorTaskCount < 1) {
						++mBumpProcessorTaskCount;
						pool.schedule(mOnMyWayDetectorRunnable,
								mOnMyWayDetectorRunnableTime,
								TimeUnit.MILLISECONDS);
					}
				}
			}

			super.onPostExecute(bumps);
		}
	}
}
