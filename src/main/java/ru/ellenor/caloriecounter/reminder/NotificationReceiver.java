/*
 * Posts a reminder notification when an alarm broadcast arrives, then re-arms the daily reminder
 * alarms. onReceive first makes sure the notification channel exists. While holding a partial wake
 * lock, it reads the type, title and text extras that ReminderHelper put on the alarm intent and
 * builds a notification that opens MainActivity. It then calls ReminderHelper.updateReminders so
 * the scheduled alarms match the current settings. The channel is kept in a static field shared by
 * all receiver instances in the process.
 */
package ru.ellenor.caloriecounter.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;

import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.utils.LogUtil;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "ru.ellenor.caloriecounter.ANDROID";
    private static final String CHANNEL_NAME = "Channel name";
    private static final String CHANNEL_DESCRIPTION = "Channel description";
    /**
     * Cached per process so the channel is built and registered once; it stays null below Android
     * O.
     */
    private static NotificationChannel mNotificationChannel;

    public NotificationReceiver() {
    }

    /**
     * Channels exist only from Android O, and NotificationCompat ignores the channel id on older
     * versions, so returning early is enough there. If no NotificationManager is returned, the
     * field stays null and the next call tries again.
     */
    public void initChannels(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        if (mNotificationChannel == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                mNotificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                mNotificationChannel.setDescription(CHANNEL_DESCRIPTION);
                mNotificationChannel.enableLights(true);
                mNotificationChannel.enableVibration(true);
                mNotificationChannel.setLightColor(0xFF00FF00);
                mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mNotificationChannel);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        initChannels(appContext);

        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // The partial lock keeps the CPU running until the notification is posted and the alarms
        // are rescheduled; it is released at the end of the method.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.ellenor.caloriecounter");

        mWakeLock.acquire();

        // A missing type reads as 0, which is not the water type, so such a broadcast gets the
        // food icon.
        int notificationType = intent.getIntExtra(ReminderHelper.EXTRA_NOTIFY_TYPE, 0);

        @DrawableRes int icon = notificationType == ReminderHelper.NOTIFICATION_WATER ? R.drawable.ic_water_white : R.drawable.food_white;
        String title = intent.getStringExtra(ReminderHelper.EXTRA_NOTIFY_TITLE);
        String text = intent.getStringExtra(ReminderHelper.EXTRA_NOTIFY_TEXT);

        LogUtil logUtil = new LogUtil(appContext);
        logUtil.writeToLogFile("Alarm notification received, type=" + notificationType);

        // The extras let MainActivity tell that it was opened from a reminder and of which kind;
        // NEW_TASK is needed because the start comes from a receiver, not an activity.
        Intent resultIntent = new Intent(appContext, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("service", "true");
        resultIntent.putExtra("reminderType", notificationType);

        // The type is used as the request code, so each call cancels only the PendingIntent held by
        // the earlier notification of the same type. FLAG_IMMUTABLE is required from API 31.
        int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, notificationType, resultIntent, pendingFlags);

        try {
            Notification notification = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setTicker(appContext.getString(R.string.app_name))
                    .setSmallIcon(icon)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();

            NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The type doubles as the notification id, so a reminder replaces a still-shown one of
            // the same type: a water reminder at 12:00 replaces the one from 10:00, while a food
            // reminder stays shown beside it.
            mNotificationManager.notify(notificationType, notification);

            logUtil.writeToLogFile("Notification raised: type=" + notificationType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Re-arms all alarms from the current settings each time any alarm fires.
        ReminderHelper.instance().updateReminders(appContext);

        mWakeLock.release();
    }
}
