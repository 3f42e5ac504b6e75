package com.jn.latinartv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jn.latinartv.data.DataRadioStationAlarm;

/**
 * Receives a fired station alarm: plays its station in the player service and arms it for the
 * next day. A removed or disabled alarm is ignored.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RadioAlarmManager alarmManager = new RadioAlarmManager(context, null);
        DataRadioStationAlarm alarm = alarmManager.get(intent.getIntExtra(RadioAlarmManager.EXTRA_ALARM_ID, -1));
        if (alarm != null && alarm.enabled) {
            // A receiver's own context may not bind services.
            PlayerServiceUtil.play(alarm.station, context.getApplicationContext());
            alarmManager.schedule(alarm);
        }
    }
}
