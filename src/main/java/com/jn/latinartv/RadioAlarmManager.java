/*
 * Each change method reads the whole stored list through getList, edits it, writes it back through
 * save, then schedules or cancels only the affected alarm, so the stored list and the armed system
 * alarms stay in step. An alarm's id is both the PendingIntent request code and the extra read by
 * the receiver, which is how schedule and cancel find the same system alarm. Objects from getList
 * or get are decoded fresh from JSON on every call, so editing one changes nothing until a list
 * holding it is passed to save.
 */
package com.jn.latinartv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.reflect.TypeToken;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.data.DataRadioStationAlarm;
import com.jn.latinartv.network.SharedGson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stores station alarms (JSON in SharedPreferences) and arms each enabled one with the system
 * AlarmManager for the next time its hour and minute come. AlarmReceiver plays it and arms it
 * again for the next day.
 */
public class RadioAlarmManager {

    /** Told after any alarm is added, switched or removed. */
    public interface Listener {
        void changed();
    }

    /**
     * Intent extra that carries the alarm id to AlarmReceiver; pendingIntent is where it is set.
     */
    public static final String EXTRA_ALARM_ID = "alarm_id";
    /**
     * Name of the private preferences file; the whole alarm list lives in it as one JSON string
     * under KEY.
     */
    private static final String PREFS = "alarms";
    private static final String KEY = "list";

    private final Context context;
    private final Listener listener;

    /**
     * listener: notified of alarm list changes (may be null).
     */
    public RadioAlarmManager(Context context, Listener listener) {
        // The application context is kept so the manager does not hold on to the Activity or
        // Service that created it.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void add(DataRadioStation station, int hourOfDay, int minute) {
        List<DataRadioStationAlarm> alarms = getList();
        DataRadioStationAlarm alarm = new DataRadioStationAlarm();
        alarm.station = station;
        alarm.hour = hourOfDay;
        alarm.minute = minute;
        alarm.enabled = true;
        for (DataRadioStationAlarm a : alarms) {
            // The new id ends up one past the largest stored id, so stored ids 0 and 3 give at
            // least 4; ids are never reused while higher ones remain.
            alarm.id = Math.max(alarm.id, a.id + 1);
        }
        alarms.add(alarm);
        // The list is saved before the alarm is armed, so a receiver firing early can already find
        // the alarm through get.
        save(alarms);
        schedule(alarm);
    }

    public List<DataRadioStationAlarm> getList() {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        List<DataRadioStationAlarm> list = json == null ? null : SharedGson.getGson().fromJson(json,
                new TypeToken<List<DataRadioStationAlarm>>() { }.getType());
        // fromJson returns null for a stored JSON null, so both that and a missing key yield a new
        // empty, mutable list.
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Linear search over a freshly decoded list; returns null for an unknown or removed id.
     */
    public DataRadioStationAlarm get(int id) {
        for (DataRadioStationAlarm a : getList()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * An id that is not stored changes nothing and notifies no one.
     */
    public void setEnabled(int id, boolean enabled) {
        List<DataRadioStationAlarm> alarms = getList();
        for (DataRadioStationAlarm a : alarms) {
            if (a.id == id) {
                a.enabled = enabled;
                save(alarms);
                if (enabled) {
                    schedule(a);
                } else {
                    cancel(id);
                }
            }
        }
    }

    public void remove(int id) {
        List<DataRadioStationAlarm> alarms = getList();
        for (DataRadioStationAlarm a : alarms) {
            if (a.id == id) {
                alarms.remove(a);
                save(alarms);
                cancel(id);
                // Returning right after the removal stops the for-each from advancing over the
                // changed list, which would throw ConcurrentModificationException.
                return;
            }
        }
    }

    /**
     * Arms every enabled alarm again (after a reboot).
     */
    public void resetAllAlarms() {
        // Re-arming is harmless for alarms still pending: the same request code and
        // FLAG_UPDATE_CURRENT give the same PendingIntent, and AlarmManager replaces an alarm set
        // with the same PendingIntent.
        for (DataRadioStationAlarm a : getList()) {
            if (a.enabled) {
                schedule(a);
            }
        }
    }

    /**
     * Arms the alarm for the next time its hour and minute come, strictly after now.
     */
    public void schedule(DataRadioStationAlarm alarm) {
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, alarm.hour);
        next.set(Calendar.MINUTE, alarm.minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: at 07:30:20 an alarm for 07:30 gives 07:30:00 today, which is not after now, so
        // it moves to tomorrow; an alarm for 08:00 stays today.
        if (next.getTimeInMillis() <= now) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = pendingIntent(alarm.id);
        // On Android 12 and later, without the exact-alarm permission the exact call would throw
        // SecurityException, so the inexact call is used and the alarm may fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), operation);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), operation);
        }
    }

    private void cancel(int id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent(id));
    }

    /**
     * The request code is the alarm id, so alarms with different ids get separate PendingIntents
     * even though their intents differ only in extras.
     */
    private PendingIntent pendingIntent(int id) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_ALARM_ID, id);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent; FLAG_IMMUTABLE is
        // required for apps targeting Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    private void save(List<DataRadioStationAlarm> alarms) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the listener's call to getList already sees the new list.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, SharedGson.getGson().toJson(alarms)).apply();
        if (listener != null) {
            listener.changed();
        }
    }
}
