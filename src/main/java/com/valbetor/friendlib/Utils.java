package com.valbetor.friendlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

// utility functions
public class Utils {
    // is there an active network connection?
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivitymanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        return networkinfo != null && networkinfo.isConnected();
    }



    // Creates a notification compat builder.
    // sID: the notification channel ID.
    // sChannelName: the notification channel name.
    // bPriorityHigh: true if high importance, false if low importance
    public static NotificationCompat.Builder getNotificationCompatBuilder(Context context, String sID, String sChannelName, boolean bPriorityHigh) {
        // From Android O on, a notification needs a channel; creating a channel that already
        // exists with the same ID does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // New post-Oreo stuff needed.

            int iImportance;
            if (bPriorityHigh) {
                // Only high or low importance is used; the default level is never chosen.
                iImportance = NotificationManager.IMPORTANCE_HIGH;
            } else {
                iImportance = NotificationManager.IMPORTANCE_LOW;
            }

            // Create channel to show notifications.
            NotificationChannel notificationChannel = new NotificationChannel(sID, sChannelName, iImportance);
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
            // The builder is tied to the channel ID, so sID must match the channel created just
            // above.
            return new NotificationCompat.Builder(context, sID);
        } else {
            // This is the original Pre-Oreo procedure.
            return new NotificationCompat.Builder(context);
        }
    }
}
