/*
 * Runs when its broadcast arrives. It first sets up Protect and History with the application
 * context, then refreshes the reminders through ReminderHelper.
 */
package ru.ellenor.caloriecounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.reminder.ReminderHelper;

public class BootUpReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        Protect.getInstance().setContext(context.getApplicationContext());
        History.init(context.getApplicationContext(), null);
            
        ReminderHelper.instance().updateReminders(context.getApplicationContext());
    }
}
