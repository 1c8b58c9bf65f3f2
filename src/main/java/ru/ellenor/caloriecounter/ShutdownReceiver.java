/*
 * Receives broadcasts and ignores them, since onReceive has an empty body.
 */
package ru.ellenor.caloriecounter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
