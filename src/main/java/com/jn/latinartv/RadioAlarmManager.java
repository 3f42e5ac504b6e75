package com.jn.latinartv;

import android.content.Context;

import com.jn.latinartv.data.DataRadioStation;

/**
 * Stores station alarms and arms them with the system AlarmManager. Skeleton for now.
 */
public class RadioAlarmManager {

    /**
     * listener: notified of alarm list changes (every caller passes null).
     */
    public RadioAlarmManager(Context context, Object listener) {
    }

    public void add(DataRadioStation station, int hourOfDay, int minute) {
    }

    /**
     * Arms every enabled alarm again (after a reboot).
     */
    public void resetAllAlarms() {
    }
}
