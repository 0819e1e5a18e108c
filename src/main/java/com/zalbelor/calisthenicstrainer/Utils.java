package com.zalbelor.calisthenicstrainer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

class Utils {

    /**
     * Returns channelId for use with notification builders. The rest-finished and push channels
     * alert with IMPORTANCE_HIGH; the others (running rest, timing and foreground-service notices)
     * show quietly with IMPORTANCE_LOW. Calling again with the same id updates the existing
     * channel instead of adding one.
     */
    static String createNotificationChannel(Context context, String channelId, String channelName){

        NotificationChannel chan = new NotificationChannel(channelId, channelName,
                channelId.toLowerCase().contains("finished") || channelId.endsWith("FirebaseMessagingService")
                        ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }
}
