/*
 * Schedules a repeating wake-up alarm that broadcasts back to this receiver, and on each broadcast
 * starts ReminderService with a "notification" extra so the service can decide whether to post a
 * reminder. setAlarm and cancelAlarm build intents for the same component with request code 0, so
 * cancelAlarm removes what setAlarm registered.
 */
package ru.ellenor.caloriecounter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import ru.ellenor.caloriecounter.reminder.ReminderService;

public class AlarmEventReceiver extends  BroadcastReceiver {
    public final static String ONE_TIME = "onetime";

    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager.WakeLock wl;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU awake while the service start is handed off, and it
        // is released as soon as startService returns.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.ellenor.caloriecounter");
        wl.acquire();

        Intent background = new Intent(context, ReminderService.class);
        background.putExtra("notification", true);
        context.startService(background);
        wl.release();
    }

    public void setAlarm(Context context, int period) {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmEventReceiver.class);
        i.putExtra(ONE_TIME, Boolean.FALSE);
        // With RTC_WAKEUP the device is woken; for example, a period of 3600 first fires 3,600,000
        // ms from now and then repeats at that interval.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // period is given in seconds
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * period, period * 1000, pi);
    }

    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmEventReceiver.class);
        // Extras are ignored when PendingIntents are matched, so this intent without ONE_TIME
        // still finds the alarm set by setAlarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
