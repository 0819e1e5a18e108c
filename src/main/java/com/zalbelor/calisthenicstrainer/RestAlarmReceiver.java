package com.zalbelor.calisthenicstrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

public class RestAlarmReceiver extends BroadcastReceiver {

	MediaPlayer restAlarm;
	private SoundPool alarm;
	private int alarmId;

	private static final String TAG = "RestAlarmReceiver";

	/**
	 * Plays the rest alarm once per broadcast, with a new player each time.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "Intent received");

		// create() returns an already prepared MediaPlayer
		restAlarm = MediaPlayer.create(context, R.raw.rest_alarm);
		if (restAlarm == null) return;

		// Set MediaPlayer to not loop
		restAlarm.setLooping(false);

		// Use this method to play a sound
		restAlarm.start();

		// Release MediaPlayer after it has finished playing
		restAlarm
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player is released when playback ends, because each broadcast
						// creates its own player.
						mp.stop();
						mp.release();
					}
				});

	}
}
