/*
 * Runs as a foreground service while a meeting is active, showing a notification that opens
 * LiveMeetActivity, and stops itself when sent the end-meet action; binding is not offered.
 */
package com.belrazo.binder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetService extends Service {

	private static Logger logger = LoggerFactory
			.getLogger(MeetService.class);
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		logger.debug("MeetService", "onCreate()");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.mx_notification_small_icon);
        builder.setContentTitle(getString(R.string.mx_notification_title));
        builder.setContentText(getString(R.string.Meet_In_Progress));
        Intent intent = new Intent(this, LiveMeetActivity.class);
        // Marks the activity launch as coming from this notification.
        intent.putExtra("meet_foreground_notification", true);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its extras
        // with these.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        super.startForeground(-1001, notification);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any other action, or a null intent after a restart, leaves the service running.
		if(intent != null && "belrazo.intent.action.END_MEET".equals(intent.getAction())) {
			super.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
