/*
 * Tests the alarm path from end to end: setting an alarm from a station row, reading the stored
 * list back through RadioAlarmManager, firing a scheduled alarm into the player service,
 * rescheduling after boot, and toggling and removing alarms on the alarm list screen. Scheduled
 * alarms are checked through Robolectric's shadow AlarmManager, which records every set and cancel
 * call. assertNextTime ties each trigger time to the next occurrence of the chosen hour and
 * minute. tearDown clears the static country id that the shared stationsOf helper sets, so it does
 * not carry into later tests.
 */
package com.jn.latinartv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import com.jn.latinartv.activities.ActivityStations;
import com.jn.latinartv.activities.AlarmActivity;
import com.jn.latinartv.activities.CountryActivity;
import com.jn.latinartv.data.DataRadioStation;
import com.jn.latinartv.data.DataRadioStationAlarm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // COUNTRY_ID is static and outlives the test instance, so it is reset here after every
        // test.
        CountryActivity.COUNTRY_ID = null;
    }

    /**
     * The shadow lets a test list, peek at and fire the alarms the app has scheduled with the
     * system service.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static DataRadioStation station(String id, String name) {
        DataRadioStation s = new DataRadioStation();
        s.id = id;
        s.name = name;
        s.type = "audio";
        s.url = "http://127.0.0.1:1/stream/" + id;
        return s;
    }

    /** The next time hour:minute comes: after now, within a day, on the minute. */
    private static void assertNextTime(long at, int hour, int minute) {
        // The trigger must fall after now and at most one day ahead. For example, with now at
        // 06:50 and a target of 06:45, the next 06:45 is tomorrow, 23 h 55 min ahead, which is
        // still within the bound.
        long now = System.currentTimeMillis();
        assertTrue(at > now && at <= now + 24 * 3600 * 1000L);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // Comparing the four fields as one list shows every mismatch in a single failure, and it
        // also requires the seconds and milliseconds to be zero.
        assertEquals(Arrays.asList(hour, minute, 0, 0), Arrays.asList(c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND)));
    }

    @Test
    public void alarmFromStationRowIsStoredAndScheduled() {
        // The stub server must be running before the screen is built, so that the station rows
        // load from it.
        TestSupport.server();
        ActivityStations activity = BrowseTest.stationsOf("ar", "audio");
        RecyclerView list = BrowseTest.shown(activity.findViewById(R.id.listView));
        // The row text starts with the station name followed by " | ". split takes a regex, so the
        // bar is escaped.
        String name = TestSupport.rows(list).get(0).split(" \\| ")[0];

        list.getChildAt(0).findViewById(R.id.buttonSetTimer).performClick();
        // Running the main looper lets the click's fragment transaction finish before the picker
        // is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerFragment picker = (TimePickerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        // Setting 06:45 and pressing the positive button stands in for a user picking the time and
        // confirming it.
        dialog.updateTime(6, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A new RadioAlarmManager reads the alarms back, so this check does not rely on the
        // instance the picker used.
        List<DataRadioStationAlarm> stored = new RadioAlarmManager(app, null).getList();
        assertEquals(1, stored.size());
        assertEquals(name, stored.get(0).station.name);
        assertEquals(Arrays.asList(6, 45), Arrays.asList(stored.get(0).hour, stored.get(0).minute));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertNextTime(alarms().getScheduledAlarms().get(0).triggerAtTime, 6, 45);
    }

    @Test
    public void firedAlarmPlaysItsStationAndArmsTheNextDay() {
        PlayerServiceUtil.shutdownService();
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
        // Robolectric does not start a service when it is bound. Registering this binder for the
        // PlayerService component makes a bind from the app get this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        new RadioAlarmManager(app, null).add(station("1001", "Radio Pampa"), 7, 5);
        // Peeking returns the earliest scheduled alarm without removing it. Firing it then sends
        // that alarm's PendingIntent.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().peekNextScheduledAlarm();

        alarms().fireAlarm(scheduled);
        shadowOf(Looper.getMainLooper()).idle();

        // The station id may appear only after asynchronous work, so the test waits until it reads
        // 1001 instead of checking once.
        assertTrue(TestSupport.waitFor(() -> "1001".equals(PlayerServiceUtil.getStationId())));
        // After firing, exactly one alarm is scheduled again, and it is for the next 07:05.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertNextTime(alarms().getScheduledAlarms().get(0).triggerAtTime, 7, 5);
        PlayerServiceUtil.shutdownService();
        service.destroy();
    }

    @Test
    public void bootSchedulesTheEnabledAlarmsAgain() {
        RadioAlarmManager manager = new RadioAlarmManager(app, null);
        manager.add(station("1001", "Radio Pampa"), 7, 5);
        manager.add(station("1002", "Radio Sol"), 8, 30);
        // The first alarm in the list, 07:05, is disabled, so only the 08:30 alarm should come
        // back after boot.
        manager.setEnabled(manager.getList().get(0).id, false);
        AlarmManager system = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            system.cancel(a.operation); // a reboot forgets every alarm
        }

        // setClass makes the broadcast explicit, so it is delivered to BootReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms().getScheduledAlarms().size());
        assertNextTime(alarms().getScheduledAlarms().get(0).triggerAtTime, 8, 30);
    }

    @Test
    public void alarmActivityListsTogglesAndRemoves() {
        RadioAlarmManager manager = new RadioAlarmManager(app, null);
        manager.add(station("1001", "Radio Pampa"), 7, 5);
        manager.add(station("1002", "Radio Sol"), 18, 30);
        // Rows read "name | HH:mm" with zero padding, so 7 and 5 show as "07:05".
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Radio Pampa | 07:05", "Radio Sol | 18:30"), TestSupport.rows(list));
        assertTrue(((Checkable) list.getChildAt(0).findViewById(R.id.switchAlarm)).isChecked());

        // A click on the first row disables that alarm, unchecks its switch and cancels its system
        // alarm, which leaves only 18:30 scheduled.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.getList().get(0).enabled);
        assertFalse(((Checkable) list.getChildAt(0).findViewById(R.id.switchAlarm)).isChecked());
        assertEquals(1, alarms().getScheduledAlarms().size());

        // A long click on the second row removes it. With the first alarm disabled, no system
        // alarm remains.
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Radio Pampa | 07:05"), TestSupport.rows(list));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
