/*
 * Runs on each alarm wake-up and posts at most one reminder notification, chosen from the user's
 * settings and the current hour of day. Meal reminders take precedence over the daily reminder,
 * and the water reminder is checked only when neither of those matched. The chosen type, icon and
 * texts then feed a single notification that opens MainActivity. The work happens in onStart,
 * reached through the inherited onStartCommand, and only for intents carrying the "notification"
 * extra that AlarmEventReceiver sets.
 */
package ru.ellenor.caloriecounter.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;

public class ReminderService extends Service {
    private static final Logger LOG = LoggerFactory
            .getLogger(ReminderService.class);

    /**
     * Obtained in onCreate and used to post every reminder under the same id.
     */
    private NotificationManager mNotificationManager;

    private boolean mRunning = true;

    /**
     * Reminder types sent to MainActivity as the "reminderType" extra of the notification's tap
     * intent.
     */
    public static final int NOTIFICATION_DAILY  = 1;
    public static final int NOTIFICATION_FOOD   = 2;
    public static final int NOTIFICATION_WATER  = 3;

    /**
     * Values of the "water_reminders" setting: none, or a reminder every one or two hours from the
     * configured start hour.
     */
    public static final int WATER_REMINDER_NONE         = 0;
    public static final int WATER_REMINDER_1_HOUR       = 1;
    public static final int WATER_REMINDER_2_HOURS      = 2;

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        History.init(getApplicationContext(), null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent can arrive when the system restarts the service; such starts, and starts
        // without the extra, post nothing.
        if (intent != null && intent.hasExtra("notification")) {
            boolean reminderFood = SettingsRecord.getBoolValue("notify_food", false);
            boolean reminderDaily = SettingsRecord.getBoolValue("notify_daily", false);
            int      reminderWater = SettingsRecord.getIntValue ("water_reminders", WATER_REMINDER_NONE);

            // These defaults remain when no branch below matches, and then notifyUser stays false
            // and nothing is shown; the daily branch relies on NOTIFICATION_DAILY being the
            // default type.
            int reminderType   = NOTIFICATION_DAILY;
            int smallIcon      = 0;
            boolean notifyUser = false;
            String msgTitle    = "";
            String msg         = "";

            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);

            LOG.info("Service wakeup: hour " + hour + ", minute " + minute);

            // When meal reminders are on, the daily reminder is never considered, even at its
            // hour. Matching uses the hour only, so with breakfast_time 9 every wake-up from 9:00
            // to 9:59 yields the breakfast message.
            if (reminderFood)
            {
                int breakfastTime = SettingsRecord.getIntValue("breakfast_time", 9);
                int dinnerTime = SettingsRecord.getIntValue("dinner_time", 14);
                int supperTime = SettingsRecord.getIntValue("supper_time", 20);
                smallIcon = R.drawable.food_white;
                notifyUser = true;
                reminderType = NOTIFICATION_FOOD;

                LOG.info("Notification activated: hour=" + hour + ", minute=" + minute);

                if (hour == breakfastTime)
                {
                    msgTitle = getString(R.string.notify_breakfast_title);
                    msg = getString(R.string.notify_breakfast_text);
                }
                else if (hour == dinnerTime)
                {
                    msgTitle = getString(R.string.notify_dinner_title);
                    msg = getString(R.string.notify_dinner_text);
                }
                else if (hour == supperTime)
                {
                    msgTitle = getString(R.string.notify_supper_title);
                    msg = getString(R.string.notify_supper_text);
                }
                else
                    notifyUser = false;
            }
            else if (reminderDaily)
            {
                int notifyTime = SettingsRecord.getIntValue("notify_time", 21);
                if (hour == notifyTime) {
                    smallIcon = R.drawable.food_white;
                    notifyUser = true;
                    msgTitle = getString(R.string.notify_daily_title);
                    msg = getString(R.string.notify_daily_text);
                }
            }

            // Water reminders fill in only when no meal or daily message was chosen, and they
            // override the type and icon set by the meal branch.
            if (!notifyUser && reminderWater != WATER_REMINDER_NONE)
            {
                int reminderTimeStart = SettingsRecord.getIntValue("water_reminder_start", 10);
                int reminderTimeEnd = SettingsRecord.getIntValue("water_reminder_end", 22);

                if (hour >= reminderTimeStart && hour <= reminderTimeEnd) {
                    // Counts hours from the start hour: with start 10 and the two-hour setting,
                    // hours 10, 12 and so on up to 22 match, while 11 does not. The end hour is
                    // inclusive.
                    if ((hour - reminderTimeStart) % (reminderWater == WATER_REMINDER_1_HOUR ? 1 : 2) == 0) {
                        smallIcon = R.drawable.ic_water_white;
                        notifyUser = true;
                        msgTitle = getString(R.string.notify_water_title);
                        msg = getString(R.string.notify_water_text);
                        reminderType = NOTIFICATION_WATER;
                    }
                }
            }

            if (notifyUser)
            {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("service", "true");
                notificationIntent.putExtra("reminderType", reminderType);

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // a tap delivers this wake-up's reminderType rather than an earlier one.
                PendingIntent contentIntent = null;
                if (notificationIntent != null)
                    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                android.support.v4.app.NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(smallIcon)
                                .setContentTitle(msgTitle)
                                .setContentText(msg)
                                .setContentIntent(contentIntent);
                Notification notify = builder.build();

                // These are set after build: the posting time, the default sound, and auto-cancel
                // so that tapping dismisses the notification.
                notify.when = System.currentTimeMillis();
                notify.defaults |= Notification.DEFAULT_SOUND;
                notify.flags |= Notification.FLAG_AUTO_CANCEL;

                // The fixed id 121 makes each new reminder replace the previous one instead of
                // stacking.
                mNotificationManager.notify(121, notify);

            }
        }
    }

    /**
     * Delegates to Service's default implementation, which calls onStart above.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mRunning = false;
    }
}
