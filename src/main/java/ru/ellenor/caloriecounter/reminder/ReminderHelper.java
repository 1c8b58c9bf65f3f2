/*
 * Turns the reminder settings into one daily repeating alarm per chosen hour of the day.
 * updateMaps walks hours 0 to 23, decides which reminder, if any, each hour carries, and builds a
 * broadcast PendingIntent to NotificationReceiver keyed by that hour. updateReminders then cancels
 * the alarms for unused hours and schedules the rest through AlarmManager. The singleton holds no
 * state of its own; updateReminders calls History.init before any settings are read through
 * SettingsRecord.
 */
package ru.ellenor.caloriecounter.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.utils.LogUtil;

public class ReminderHelper {

    /**
     * Extra keys shared with NotificationReceiver, which reads the type, title and text back from
     * the alarm intent.
     */
    public static final String EXTRA_NOTIFY_TYPE = "notify_type";
    public static final String EXTRA_NOTIFY_TITLE = "notify_title";
    public static final String EXTRA_NOTIFY_TEXT = "notify_text";
    public static final String EXTRA_NOTIFY_ICON = "notify_icon";

    /**
     * Notification types; NotificationReceiver also uses them as notification id and request code.
     */
    public static final int NOTIFICATION_DAILY = 1;
    public static final int NOTIFICATION_FOOD = 2;
    public static final int NOTIFICATION_WATER = 3;

    public static final int WATER_REMINDER_NONE = 0;
    public static final int WATER_REMINDER_1_HOUR = 1;
    public static final int WATER_REMINDER_2_HOURS = 2;

    private static ReminderHelper _instance;

    private ReminderHelper() {
    }

    public static ReminderHelper instance() {
        if (_instance == null) {
            _instance = new ReminderHelper();
        }

        return _instance;
    }

    public void updateReminders(Context context) {
        History.init(context.getApplicationContext(), null);

        Map<Integer, PendingIntent> intentsToSet = new HashMap<>();
        Map<Integer, PendingIntent> intentsToCancel = new HashMap<>();

        updateMaps(context, intentsToSet, intentsToCancel);

        // Today's date at 00:00:00 local time; each hour key is added to it as an offset.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        long timeMillis = calendar.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // Cancelling every unused hour removes alarms left over from earlier settings, for
            // example after food reminders are turned off.
            for (Map.Entry<Integer, PendingIntent> entry : intentsToCancel.entrySet()) {
                alarmManager.cancel(entry.getValue());
                LogUtil logUtil = new LogUtil(context);
                logUtil.writeToLogFile("Alarm canceled: id=" + entry.getKey());
            }

            for (Map.Entry<Integer, PendingIntent> entry : intentsToSet.entrySet()) {
                int hours = entry.getKey();
                // Hours run from 0 to 23, so the largest shift, 82,800,000 ms, fits in an int.
                long shift = hours * 60 * 60 * 1000;

                long time = timeMillis + shift;

                // Hour already passed today: start from tomorrow
                if (time <= GregorianCalendar.getInstance().getTimeInMillis()) {
                    time += 24L * 60L * 60L * 1000L;
                }

                // Example: key 14 gives today at 14:00; at 15:30 that time has passed, so the
                // first alarm is tomorrow at 14:00 and it then repeats every 24 hours.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 24L * 60L * 60L * 1000L, entry.getValue());

                LogUtil logUtil = new LogUtil(context);
                logUtil.writeToLogFile("Set repeating alarm: timestamp=" + time + " id=" + entry.getKey());
            }
        }
    }

    /**
     * Fills both maps so that all 24 hours are split between them; the hour is both the map key
     * and the PendingIntent request code.
     */
    private void updateMaps(Context context, Map<Integer, PendingIntent> intentsToSet, Map<Integer, PendingIntent> intentsToCancel) {

        intentsToSet.clear();
        intentsToCancel.clear();

        boolean remindFood = SettingsRecord.getBoolValue("notify_food", false);
        boolean remindDaily = SettingsRecord.getBoolValue("notify_daily", false);
        int waterReminder = SettingsRecord.getIntValue("water_reminders", WATER_REMINDER_NONE);

        int waterReminderStart = SettingsRecord.getIntValue("water_reminder_start", 10);
        int waterReminderEnd = SettingsRecord.getIntValue("water_reminder_end", 22);
        // Any water setting other than one hour, including two hours, gives a 2-hour step.
        int reminderInterval = waterReminder == WATER_REMINDER_1_HOUR ? 1 : 2;

        int dailyTime = -1;

        // The single daily reminder is used only when per-meal reminders are off; otherwise
        // dailyTime stays -1 and never matches an hour.
        if (remindDaily && !remindFood) {
            dailyTime = SettingsRecord.getIntValue("notify_time", 21);
        }

        int breakfastTime = -1;
        int dinnerTime = -1;
        int supperTime = -1;

        if (remindFood) {
            breakfastTime = SettingsRecord.getIntValue("breakfast_time", 9);
            dinnerTime = SettingsRecord.getIntValue("dinner_time", 14);
            supperTime = SettingsRecord.getIntValue("supper_time", 20);
        }

        boolean shouldBeSet;
        String title = "";
        String text = "";
        int notificationType = 0;

        // Each hour gets at most one reminder, with the daily one first, then meals, then water.
        // With water every 2 hours from 10 to 22 and meals at 9, 14 and 20, hours 10, 12, 16, 18
        // and 22 get water, while 14 and 20 stay meal reminders.
        for (int i = 0; i < 24; i++) {
            shouldBeSet = false;

            if (i == dailyTime) {
                shouldBeSet = true;
                notificationType = NOTIFICATION_DAILY;
                title = context.getString(R.string.notify_daily_title);
                text = context.getString(R.string.notify_daily_text);
            } else if (i == breakfastTime || i == dinnerTime || i == supperTime) {
                shouldBeSet = true;
                notificationType = NOTIFICATION_FOOD;
                if (i == breakfastTime) {
                    title = context.getString(R.string.notify_breakfast_title);
                    text = context.getString(R.string.notify_breakfast_text);
                } else if (i == dinnerTime) {
                    title = context.getString(R.string.notify_dinner_title);
                    text = context.getString(R.string.notify_dinner_text);
                } else {
                    title = context.getString(R.string.notify_supper_title);
                    text = context.getString(R.string.notify_supper_text);
                }
            } else if (waterReminder != WATER_REMINDER_NONE && i >= waterReminderStart && i <= waterReminderEnd) {

                if ((i - waterReminderStart) % reminderInterval == 0) {
                    shouldBeSet = true;
                    notificationType = NOTIFICATION_WATER;
                    title = context.getString(R.string.notify_water_title);
                    text = context.getString(R.string.notify_water_text);
                }
            }

            // Built for every hour, even unused ones, so that its PendingIntent matches the one an
            // earlier call scheduled for that hour and can be cancelled; intent matching ignores
            // extras.
            Intent intent = new Intent(context, NotificationReceiver.class);

            if (shouldBeSet) {
                intent.putExtra(EXTRA_NOTIFY_TYPE, notificationType);
                intent.putExtra(EXTRA_NOTIFY_TITLE, title);
                intent.putExtra(EXTRA_NOTIFY_TEXT, text);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this hour, so the new
            // extras take effect.
            int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent, pendingFlags);

            if (shouldBeSet) {
                LogUtil logUtil = new LogUtil(context);
                logUtil.writeToLogFile("New alarm: hour=" + i + ", type=" + notificationType);
                intentsToSet.put(i, alarmIntent);
            } else {
                intentsToCancel.put(i, alarmIntent);
            }
        }
    }
}
