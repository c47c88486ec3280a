/*
 * Builds and posts a notification that opens BumpActivity when tapped. The fixed id 1 makes each
 * post replace the previous one rather than stack.
 */
package com.calberex.smartroads.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.calberex.smartroads.BumpActivity;
import com.calberex.smartroads.R;

/**
 * Posts notification 1 (the one BumpActivity.hideNotification cancels), which reopens BumpActivity.
 */
public class CustomNotification {

	public static void showCustomNotification(Context context, boolean ongoing) {
		// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity; request
		// code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, BumpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// setAutoCancel removes the notification when it is tapped; passing ongoing as true also
		// keeps the user from swiping it away.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.bumpdetectedsmallest)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.iconsmall))
				.setContentTitle("Smart Roads")
				.setContentText("This application will notify you of the bump on your way and help you take the best route")
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setOngoing(ongoing);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(1, builder.build());
	}
}
