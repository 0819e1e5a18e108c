/*
 * Runs a countdown as a foreground service and reports each second to the rest of the app through
 * local broadcasts. onStartCommand reads the superset and first-exercise flags and a length in
 * milliseconds from the intent. It then starts a one-second CountDownTimer and builds the ongoing
 * notification that startForeground needs. Each tick sends the remaining time on one of two reused
 * intents and plays a beep near the end. The sound pools are created in onCreate, and they are
 * released in onDestroy after the timer is cancelled.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CountdownBroadcastService extends Service {
    private final static String TAG = "CountdownBService";
    public static final String COUNTDOWN_BR = "com.example.onemorerep.countdown_br";
    public static final String COUNTDOWN_FINISHED_BR = "com.example.onemorerep.countdown_finished_br";
    /**
     * Each tick reuses these two intents and overwrites their extras, so receivers must read them
     * during onReceive.
     */
    Intent bi = new Intent(COUNTDOWN_BR);
    Intent fi = new Intent(COUNTDOWN_FINISHED_BR);
    public static final String COUNTDOWN = "countdown";
    public static final String MILLIS_UNTILL_FINISHED = "millisUntilFinished";

    /**
     * Stays null until startCountdown runs, which is why onDestroy checks it before cancelling.
     */
    CountDownTimer cdt = null;
    LocalBroadcastManager broadcaster;
    boolean isSuperset;
    boolean isFirstExercise;

    Notification timingNotification;
    Intent notificationIntent;
    PendingIntent pendingIntent;

    private SoundPool countdownBeep;
    private int countdownBeepId;
    private SoundPool countdownLongBeep;
    private int countdownLongBeepId;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        broadcaster = LocalBroadcastManager.getInstance(this);
        setupSoundPools();
    }

    @Override
    public void onDestroy() {
        if (cdt != null) {
            cdt.cancel();
        }
        releaseSoundResources();
        Log.i(TAG, "Timer cancelled");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Entered onStartCommand");

        // The superset flag picks which activity the notification reopens; the first-exercise flag
        // is copied into every broadcast.
        isSuperset = intent.getBooleanExtra("super_set_boolean", false);
        isFirstExercise = intent.getBooleanExtra("first_exercise", false);

        long timeLength = intent.getLongExtra(COUNTDOWN, 0);

        // The notification is built after the timer starts but before startForeground, which needs
        // a notification that is not null.
        startCountdown(timeLength);
        setupNotificationSystem();

        startForeground(1, timingNotification);

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void setupNotificationSystem() {
        int flags = 0;

        if (isSuperset) {
            notificationIntent = new Intent(getApplicationContext(), SuperSetViewPagerActivity.class);
        } else {
            notificationIntent = new Intent(getApplicationContext(), NewOneMoreRepActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // PendingIntent.FLAG_IMMUTABLE only exists from API 23, so older devices pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        String channelId = "";

        // A notification channel is only created on API 26 and later, where a notification must
        // name a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Utils.createNotificationChannel(
                    this,
                    "com.zalbelor.calisthenicstrainer.CountDownBroadcastService",
                    "com.zalbelor.calisthenicstrainer.CountDownBroadcastService.channelName");
        }

        timingNotification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.notify_one_36)
                .setOngoing(true)
                .setContentTitle("Stopwatch")
                .setContentText("Timing")
                .setUsesChronometer(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void setupSoundPools() {
        // Each pool plays at most one stream; load is asynchronous and returns the id that onTick
        // later plays.
        countdownBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownBeepId = countdownBeep.load(getApplicationContext(), R.raw.countdown_beep, 1);

        countdownLongBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownLongBeepId = countdownLongBeep.load(getApplicationContext(), R.raw.countdown_long_beep, 1);
    }

    /**
     * The fields are set to null after release so that a second call does nothing.
     */
    private void releaseSoundResources() {
        if (countdownBeep != null) {
            countdownBeep.unload(countdownBeepId);
            countdownBeep.release();
            countdownBeep = null;
        }
        if (countdownLongBeep != null) {
            countdownLongBeep.unload(countdownLongBeepId);
            countdownLongBeep.release();
            countdownLongBeep = null;
        }
    }

    private void startCountdown(long timeLength) {
        Log.i(TAG, "Starting timer...");
        // One extra second so the tick for the last second still arrives
        cdt = new CountDownTimer(timeLength + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 5990 ms remaining reads as 5 and 1999 ms reads as
                // 1.
                long sec = millisUntilFinished / 1000;

                Log.i(TAG, "Countdown seconds remaining: " + sec);

                // Short beeps for the final seconds, a long beep and the finished broadcast at one second
                if (sec == 6 || sec == 5 || sec == 4 || sec == 3 || sec == 2) {
                    countdownBeep.play(countdownBeepId,
                            1,
                            1, 1, 0, 1f);
                }
                // Only the tick whose second is 1 goes out as COUNTDOWN_FINISHED_BR; all other
                // ticks use COUNTDOWN_BR with the same extras.
                if (sec == 1) {
                    countdownLongBeep.play(countdownLongBeepId, 1, 1, 1, 0, 1f);
                    fi.putExtra("first_exercise", isFirstExercise);
                    fi.putExtra(MILLIS_UNTILL_FINISHED, millisUntilFinished);
                    broadcaster.sendBroadcast(fi);
                } else {
                    bi.putExtra("first_exercise", isFirstExercise);
                    bi.putExtra(MILLIS_UNTILL_FINISHED, millisUntilFinished);
                    broadcaster.sendBroadcast(bi);
                }
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timer finished");
            }
        };

        cdt.start();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
