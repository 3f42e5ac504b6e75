/*
 * Handles any broadcast it receives by calling resetAllAlarms on a new RadioAlarmManager; it does
 * not check the intent's action.
 */
package com.jn.latinartv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new RadioAlarmManager(context, null).resetAllAlarms();
    }
}
