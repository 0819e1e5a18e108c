/*
 * Runs a timed interval workout as a foreground service, stepping through a Routine's items over
 * its cycles and reporting every tick to in-process listeners through LocalBroadcastManager and to
 * an ongoing notification. onStartCommand reads the routine, builds the notification and starts a
 * get-ready countdown. Each phase's timer starts the next phase on its tick with one whole second
 * left: countdown to exercise, exercise to rest or next exercise, and rest to exercise. The fields
 * positionInHiit and positionInCycles are shared by all these timers and track the next item and
 * the current cycle. Short beeps play from 6 down to 2 seconds and a long beep at 1, and the end
 * of the last cycle marks every item done, plays two sounds and sends the finished broadcast.
 */
package com.zalbelor.calisthenicstrainer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class IntervalTrainingBroadcastService extends Service {
    private static final String TAG = "IntervalTrainingBroadcastService";
    LocalBroadcastManager broadcaster;
    Notification timingNotification;
    /**
     * Action strings for the four broadcasts this service sends, followed by the extra keys the
     * receivers read.
     */
    static final public String COUNTDOWN_BROADCAST = "com.exampledev.onemorerep.countdown_broadcast";
    static final public String EXERCISE_BROADCAST = "com.exampledev.onemorerep.exercise_broadcast";
    static final public String REST_BROADCAST = "com.exampledev.onemorerep.rest_broadcast";
    static final public String FINISHED_ROUTINE_BROADCAST = "com.exampledev.onemorerep.finished_routine";
    static final public String MILLIS_UNTILL_FINISHED = "millisUntilFinished";
    static final public String NEXT_EXERCISE_NAME = "next_exercise_countdown";
    static final public String EXERCISE_COUNTDOWN = "exercise_countdown";
    static final public String REST_COUNTDOWN = "rest_countdown";
    static final public String EXERCISE_NAME = "exercise_name";
    static final public String SET_NUMBER = "set_number";

    /**
     * One Intent per broadcast kind is reused for every tick, and putExtra overwrites the same
     * keys each time, so each send carries only the latest values.
     */
    Intent cb = new Intent(COUNTDOWN_BROADCAST);
    Intent eb = new Intent(EXERCISE_BROADCAST);
    Intent rb = new Intent(REST_BROADCAST);
    Intent fb = new Intent(FINISHED_ROUTINE_BROADCAST);

    /**
     * Four pools with one stream each, each loading a single sound in setupSoundPools; the ids
     * that load returns are needed both to play and to unload.
     */
    private SoundPool countdownBeep;
    private int countdownBeepId;
    private SoundPool countdownLongBeep;
    private int countdownLongBeepId;
    private SoundPool notifyme;
    private int notifymeId;
    private SoundPool notifyme2;
    private int notifyme2Id;
    Intent notificationIntent;
    PendingIntent pendingIntent;

    Routine thisRoutine;
    /**
     * Index of the item whose exercise starts next; startHiitExercise reads it and then advances
     * it, and it is reset to 0 when a cycle ends.
     */
    private int positionInHiit;
    private int positionInCycles;
    /**
     * The timers are kept in fields only so that onDestroy can cancel them.
     */
    CountDownTimer countdownTimer = null;
    CountDownTimer hiitExerciseTimer = null;
    CountDownTimer hiitRestTimer = null;
    String nextExerciseNameString;

    private static final int NOTIFICATION_ID = 1;

    public IntervalTrainingBroadcastService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Entered onCreate");
        broadcaster = LocalBroadcastManager.getInstance(this);
        setupSoundPools();
        positionInHiit = 0;
        // Cycle numbers are 1-based and are compared with getNumCycles using <, so with 3 cycles
        // the last cycle is number 3.
        positionInCycles = 1;  //start routines at 1st cycle
    }

    @Override
    public void onDestroy() {
        // Timers are cancelled before the sounds are released, because a later tick would call
        // play on a pool that releaseSoundResources has set to null.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (hiitExerciseTimer != null) {
            hiitExerciseTimer.cancel();
        }
        if (hiitRestTimer != null) {
            hiitRestTimer.cancel();
        }

        releaseSoundResources();
        Log.i(TAG, "Timer cancelled");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Entered onStartCommand");

        // Every timer method dereferences thisRoutine, so the starting intent must carry the
        // routine under this key.
        thisRoutine = (Routine) intent.getSerializableExtra("routine_from_activity_name");
        // This has to run before startForeground, which posts timingNotification; the
        // pendingIntent it builds is also reused by every updateNotification call.
        setupNotificationSystem();
        startHiitCountdown();
        startForeground(NOTIFICATION_ID, timingNotification);

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void setupNotificationSystem() {
        notificationIntent = new Intent(getApplicationContext(), RoutineActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, tapping the notification brings back an existing
        // RoutineActivity instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int requestCode = 0;
        int flags = 0;
        // FLAG_IMMUTABLE is only set from API 23 on; older versions pass no flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        pendingIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, flags);

        String channelId = "";
        // Notification channels exist only from Android O, so the channel is created, and its
        // returned id used, only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = Utils.createNotificationChannel(
                    IntervalTrainingBroadcastService.this,
                    "com.zalbelor.calisthenicstrainer.IntervalTraining.timing",
                    "com.zalbelor.calisthenicstrainer.IntervalTraining.timing.channelName");
        }
        timingNotification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.notify_one_36)
                .setOngoing(true)
                .setContentTitle(getString(R.string.zalbelor))
                .setContentText(getString(R.string.hiit))
                .setContentIntent(pendingIntent).build();
    }

    /**
     * Rebuilds the whole notification on each call and reposts it under NOTIFICATION_ID, which
     * replaces the foreground notification in place; every tick of every phase calls it.
     */
    private void updateNotification(String contentTitle, String contentText) {
        String channelId = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = Utils.createNotificationChannel(
                    IntervalTrainingBroadcastService.this,
                    "com.zalbelor.calisthenicstrainer.IntervalTraining.updateNotificaton",
                    "com.zalbelor.calisthenicstrainer.IntervalTraining.updateNotificaton.channelName");
        }
        timingNotification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.notify_one_36)
                .setOngoing(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, timingNotification);
    }

    private void setupSoundPools() {
        // Init sound pool
        countdownBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        countdownLongBeep = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        notifyme = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        notifyme2 = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // Load sound to memory
        countdownBeepId = countdownBeep.load(getApplicationContext(), R.raw.countdown_beep, 1);
        countdownLongBeepId = countdownLongBeep.load(getApplicationContext(), R.raw.countdown_long_beep, 1);
        notifymeId = notifyme.load(getApplicationContext(), R.raw.power_up, 1);
        notifyme2Id = notifyme2.load(getApplicationContext(), R.raw.game_intro, 1);
    }

    /**
     * Each pool is unloaded, released and then set to null, and the null checks make a second call
     * do nothing.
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
        if (notifyme != null) {
            notifyme.unload(notifymeId);
            notifyme.release();
            notifyme = null;
        }
        if (notifyme2 != null) {
            notifyme2.unload(notifyme2Id);
            notifyme2.release();
            notifyme2 = null;
        }
    }

    private void runHiitWorkout() {
        RoutineListItem routineListItem = thisRoutine.getRoutineListItems().get(positionInHiit);
        Exercise exercise = routineListItem.getExercise();
        startHiitCountdown();
    }

    //called at the beginning of the routine
    private void startHiitCountdown() {
        // At routine start positionInHiit is 0, so the countdown announces the first item's
        // exercise.
        Exercise thisExercise = thisRoutine.getRoutineListItems().get(positionInHiit).getExercise();
        //extra delay
        long initialDelay = 2000;
        long countdownInterval = 1000;
        // The timer runs for the routine's countdown time plus 2000 ms; for example, a countdown
        // of 10000 gives a 12000 ms timer ticking about once a second.
        countdownTimer = new CountDownTimer(thisRoutine.getCountdownTime() + initialDelay, countdownInterval) {
            public void onTick(long millisUntilFinished) {
                cb.putExtra(MILLIS_UNTILL_FINISHED, millisUntilFinished);
                cb.putExtra(NEXT_EXERCISE_NAME, thisExercise.getName());
                broadcaster.sendBroadcast(cb);

                //update notification
                String get_ready_ = String.format("%02d:%02d",
                        (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000);
                String get_ready_scr = getString(R.string.get_ready_) + get_ready_;
                String up_next_ = getString(R.string.up_next_) + thisExercise.getName();
                updateNotification(get_ready_scr, up_next_);

                // Integer division maps 6000 to 6999 ms to 6. The next phase starts on the tick
                // with 1 whole second left and not in onFinish, which is empty.
                long seconds = millisUntilFinished / 1000;
                if (seconds == 6 || seconds == 5 || seconds == 4 || seconds == 3 || seconds == 2) {
                    countdownBeep.play(countdownBeepId, 1.0f, 1.0f, 1, 0, 1.0f);
                }
                if (seconds == 1) {
                    countdownLongBeep.play(countdownLongBeepId, 1.0f, 1.0f, 1, 0, 1.0f);
                    startHiitExercise();
                }
            }

            public void onFinish() {
            }
        }.start();
    }

    //called at the beginning of each exercise in routine
    private void startHiitExercise() {
        RoutineListItem routineListItem = thisRoutine.getRoutineListItems().get(positionInHiit);
        final Exercise thisExercise = routineListItem.getExercise();
        // The label for what follows is chosen before positionInHiit advances. For the last item
        // of a non-final cycle it is the rest label, or the first item's name if the rest time is
        // 0. The last item of the last cycle gets the last-exercise text. Any other item gets the
        // rest label or the following item's name.
        if (positionInHiit == thisRoutine.getRoutineListItems().size() - 1) {
            //last exercise in set
            if (positionInCycles < thisRoutine.getNumCycles()) {
                if (thisRoutine.getRestTime() > 0) {
                    nextExerciseNameString = getString(R.string.up_next_rest);
                } else {
                    RoutineListItem nextItem = thisRoutine.getRoutineListItems().get(0);
                    Exercise nextItemExercise = nextItem.getExercise();
                    nextExerciseNameString = getString(R.string.up_next_) + nextItemExercise.getName();
                }
            } else {
                //last exercise of the last set
                nextExerciseNameString = getString(R.string.last_exercise);
            }
        } else {
            if (thisRoutine.getRestTime() > 0) {
                nextExerciseNameString = getString(R.string.up_next_rest);
            } else {
                RoutineListItem nextItem = thisRoutine.getRoutineListItems().get(positionInHiit + 1);
                Exercise nextItemExercise = nextItem.getExercise();
                nextExerciseNameString = getString(R.string.up_next_) + nextItemExercise.getName();
            }
        }

        // After this increment positionInHiit points at the following item, and it equals the list
        // size when the item just started was the last one.
        positionInHiit++;
        //extra delay
        long initialDelay = 2000;
        long hiitTime = routineListItem.getHiitTime();
        hiitExerciseTimer = new CountDownTimer(hiitTime + initialDelay, 1000) {
            public void onTick(long millisUntilFinished) {
                eb.putExtra(MILLIS_UNTILL_FINISHED, millisUntilFinished);
                eb.putExtra(EXERCISE_NAME, thisExercise.getName());
                eb.putExtra(NEXT_EXERCISE_NAME, nextExerciseNameString);
                // positionInCycles is read on every tick, so an increment made at the end of a
                // cycle shows up in the next cycle's broadcasts.
                eb.putExtra(SET_NUMBER, positionInCycles);
                broadcaster.sendBroadcast(eb);

                //update notification
                String exercise_scr = String.format("%02d:%02d",
                        (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000);
                String exercise_title = thisExercise.getName() + " " + exercise_scr;
                updateNotification(exercise_title, nextExerciseNameString);

                long seconds = millisUntilFinished / 1000;
                if (seconds == 6 || seconds == 5 || seconds == 4 || seconds == 3 || seconds == 2) {
                    countdownBeep.play(countdownBeepId, 1.0f, 1.0f, 1, 0, 1.0f);
                }
                if (seconds == 1) {
                    countdownLongBeep.play(countdownLongBeepId, 1.0f, 1.0f, 1, 0, 1.0f);

                    // For example, with 3 items and 2 cycles, after the third item starts
                    // positionInHiit is 3, equal to the size, so it wraps to 0. In cycle 1, since
                    // 1 < 2, a rest starts and the cycle becomes 2. At the end of cycle 2 the else
                    // branch finishes the routine.
                    if (positionInHiit == thisRoutine.getRoutineListItems().size()) {
                        positionInHiit = 0;
                        //if there are more sets
                        if (positionInCycles < thisRoutine.getNumCycles()) {
                            // Between cycles a rest phase always runs, lasting the rest time plus
                            // 2000 ms; incrementing afterwards still comes before the rest timer
                            // starts the next exercise on a later tick.
                            startHiitRest();
                            positionInCycles++;
                        } else {
                            //if there are no more sets
                            positionInCycles = 1;  //reset to 1 for next workout

                            for (RoutineListItem routineListItem : thisRoutine.getRoutineListItems()) {
                                routineListItem.setDone(true);
                            }

                            notifyme.play(notifymeId, 1.0f, 1.0f, 1, 0, 1.0f);
                            notifyme2.play(notifyme2Id, 1.0f, 1.0f, 1, 0, 1.0f);
                            // The finished broadcast carries no extras, so receivers learn only
                            // that the routine ended.
                            broadcaster.sendBroadcast(fb);

                            String good_job_ = getString(R.string.good_job_);
                            String routine_completed = getString(R.string.routine_completed);
                            updateNotification(good_job_, routine_completed);
                        }
                    } else {
                        //not the last exercise in the set
                        if (thisRoutine.getRestTime() > 0) {
                            startHiitRest();
                        } else {
                            startHiitExercise();
                        }
                    }
                }
            }
            public void onFinish() {
            }
        }.start();
    }

    private void startHiitRest() {
        // positionInHiit has already been advanced, so this is the exercise that follows the rest,
        // or index 0 after a cycle wrap.
        Exercise nextExercise = thisRoutine.getRoutineListItems().get(positionInHiit).getExercise();
        //extra delay
        long initialDelay = 2000;
        hiitRestTimer = new CountDownTimer(thisRoutine.getRestTime() + initialDelay, 1000) {
            public void onTick(long millisUntilFinished) {
                rb.putExtra(MILLIS_UNTILL_FINISHED, millisUntilFinished);
                rb.putExtra(NEXT_EXERCISE_NAME, nextExercise.getName());
                broadcaster.sendBroadcast(rb);

                //update notification
                String rest_ = String.format("%02d:%02d",
                        (millisUntilFinished - 1000) / 60000, (millisUntilFinished - 1000) % 60000 / 1000);
                String rest_scr = getString(R.string.rest_) + rest_;
                updateNotification(rest_scr, nextExercise.getName());

                long seconds = millisUntilFinished / 1000;
                if (seconds == 6 || seconds == 5 || seconds == 4 || seconds == 3 || seconds == 2) {
                    countdownBeep.play(countdownBeepId, 1.0f, 1.0f, 1, 0, 1.0f);
                }
                if (seconds == 1) {
                    countdownLongBeep.play(countdownLongBeepId, 1.0f, 1.0f, 1, 0, 1.0f);
                    // Hands over to the exercise at positionInHiit, which advances the index
                    // again.
                    startHiitExercise();
                }
            }
            public void onFinish() {
            }
        }.start();
    }
}
