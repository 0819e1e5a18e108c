/*
 * On each broadcast it shows a short toast and plays the bundled sound once. The player releases
 * itself when playback completes.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Toast;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationAlarmReceiver";
	MediaPlayer restAlarm;
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
		Toast.makeText(context, "Intent received", Toast.LENGTH_SHORT).show();
		
		restAlarm = MediaPlayer.create(context, R.raw.power_up);
		// MediaPlayer.create returns null when the sound can't be prepared; nothing is played
		// then.
		if (restAlarm == null) return;
		restAlarm.setLooping(false);
		restAlarm.start();       

		// Stop and release on completion free the player without the receiver having to keep track
		// of it.
		restAlarm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.release();

			}
		});
    }
}
