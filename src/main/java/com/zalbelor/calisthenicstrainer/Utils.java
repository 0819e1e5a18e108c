package com.zalbelor.calisthenicstrainer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

class Utils {

    /**
     * Returns channelId for use with notification builders. IMPORTANCE_DEFAULT shows this channel's
     * notifications with a sound. Calling again with the same id updates the existing channel
     * instead of adding one.
     */
    static String createNotificationChannel(Context context, String channelId, String channelName){

        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }
}
