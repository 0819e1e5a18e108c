/*
 * Runs in the foreground, looping the raw resource slience with MediaPlayer and showing an ongoing
 * notification. Each onStartCommand reuses the player and builds the notification from the title,
 * text and client-activity extras. It then calls startForeground and either rewinds playback if it
 * is already playing or starts it. onDestroy stops and releases the player. The service cannot be
 * bound because onBind returns null.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class MusicLooperService extends Service{
	
	public static final String NOTIFICATION_TITLE = "noitification_title";
	public static final String NOTIFICATION_TEXT = "noitification_text";

	public static final String CLIENT_ACTIVITY = "client_activity";
	/**
	 * These codes choose which activity the notification opens; any other value, including the
	 * default of 0, opens LauncherPagerActivity.
	 */
	public static final int ONEMOREREP = 1; 
	public static final int SUPERSET = 2;
	public static final int ROUTINE = 3;
	
	MediaPlayer mPlayer;
	
	Notification mNotification;
	Intent mNotificationIntent;
	PendingIntent mPendingIntent;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
    public void onCreate(){
		super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

		// The player is created once per service instance. MediaPlayer.create can return null, so
		// every later use checks for it.
		if(mPlayer == null) {
			mPlayer = MediaPlayer.create(MusicLooperService.this, R.raw.slience);
			if(mPlayer != null)mPlayer.setLooping(true);
		}

		int clientActivity = intent.getIntExtra(CLIENT_ACTIVITY, 0);
		
		String text_title = intent.getStringExtra(NOTIFICATION_TITLE);
		String text = intent.getStringExtra(NOTIFICATION_TEXT);
		
		// Null extras become empty strings before they reach the notification builder.
		setupNotificationSystem(clientActivity, (text_title != null)? text_title: "", (text != null)? text: "");

    	// Run service in foreground
    	startForeground(1, mNotification);
    	
    	// A repeat start while playing rewinds to the beginning instead of starting a second
    	// playback.
    	if(mPlayer != null) {
        	if(mPlayer.isPlaying()) {
        		mPlayer.seekTo(0);
        	} else {
        		mPlayer.start();
        	}
        }   

    	// START_NOT_STICKY means the system does not restart the service on its own after killing
    	// it.
    	return START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
		if(mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
    }
    
	private void setupNotificationSystem(int clientActivity, String text_title, String text){
		switch(clientActivity){
			case ONEMOREREP: {
				mNotificationIntent = new Intent(getApplicationContext(), NewOneMoreRepActivity.class);
				break;
			}
			case SUPERSET: {
				mNotificationIntent = new Intent(getApplicationContext(), SuperSetViewPagerActivity.class);
				break;
			}
			case ROUTINE: {
				mNotificationIntent = new Intent(getApplicationContext(), RoutineActivity.class);
				break;
			}
			default: {
				mNotificationIntent = new Intent(getApplicationContext(), LauncherPagerActivity.class);
				break;
			}
		}
		
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the
		// front instead of stacking a new one.
		mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	int immutable_mutability_flag = 0;
    	// FLAG_IMMUTABLE exists from API 23; below that no mutability flag is passed.
    	if (android.os.Build.VERSION.SDK_INT >= 23) immutable_mutability_flag = PendingIntent.FLAG_IMMUTABLE;

		mPendingIntent = PendingIntent.getActivity(this, 0, mNotificationIntent, immutable_mutability_flag);

    	String channel_id = "";
    	// Notification channels exist from API 26. On older versions the empty channel id is
    	// passed and the builder works without a channel.
    	if(android.os.Build.VERSION.SDK_INT >= 26) {
    		channel_id = Utils.createNotificationChannel(this, "com.zalbelor.calisthenicstrainer.MusicLooperService", "com.zalbelor.calisthenicstrainer.MusicLooperService.channelName");
    	}

    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channel_id) 
     			.setSmallIcon(R.drawable.ic_notification)
     			.setOngoing(true)
     			.setContentTitle(text_title)
     			.setContentText(text)
     			.setContentIntent(mPendingIntent);
     	
     	mNotification = mBuilder.build(); 
     	
	}
}
