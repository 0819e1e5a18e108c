/*
 * Reacts to a broadcast by showing a short toast and playing the bundled notification chime once,
 * then releases the player when playback ends.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Toast;

public class NotifyMe2AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "NotifyMe2AlarmReceiver";

    // sound
    MediaPlayer restAlarm;

    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context, "Intent received", Toast.LENGTH_SHORT).show();

        // play resource
        restAlarm = MediaPlayer.create(context, R.raw.notification_chime);
        // create returns null when the sound cannot be prepared, and in that case only the toast
        // appears.
        if (restAlarm == null) return;
        restAlarm.setLooping(false);
        restAlarm.start();

        restAlarm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
            }
        });
    }
}
