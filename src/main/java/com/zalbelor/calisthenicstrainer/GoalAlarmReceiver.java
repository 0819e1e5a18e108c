/*
 * Reacts to a broadcast by showing a short toast and playing the game_intro sound once. The player
 * is released in its completion listener. If MediaPlayer.create cannot build a player, it returns
 * null and nothing plays.
 */
package com.zalbelor.calisthenicstrainer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Toast;

public class GoalAlarmReceiver extends BroadcastReceiver {

    MediaPlayer alarm;
    private static final String TAG = "GoalAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Toast.makeText(context, "Intent received", Toast.LENGTH_SHORT).show();

        alarm = MediaPlayer.create(context, R.raw.game_intro);
        if (alarm == null) return;
        alarm.setLooping(false);
        alarm.start();

        alarm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.stop();
                mp.release();
            }
        });
    }
}
