/*
 * Robolectric tests that drive the app only through broadcasts. setUp makes AsyncTasks run inline,
 * starts the HrSite server from stubs/hr-site.txt, registers CalendarProvider for the calendar
 * authority and stores the login preferences. Each test then sends a boot or update broadcast and
 * idles the main looper, so that all queued work finishes before it checks the resulting alarms,
 * calendar rows, preferences or dialog. tearDown stops the server and restores the default time
 * zone, which one test replaces.
 */
package com.evvedex.shcworkschedule.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Base64;

import com.evvedex.shcworkschedule.stubs.CalendarProvider;
import com.evvedex.shcworkschedule.stubs.HrSite;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AutoWorkScheduleUpdateTest {
    /**
     * Action of the update broadcast; assertWeeklyAlarm also expects the alarm's PendingIntent to
     * carry this action.
     */
    private static final String UPDATE = "com.evvedex.shcworkschedule.updateSchedule";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    /**
     * Taken when JUnit creates the instance for a test, before the test can change it, so that
     * tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private HrSite site;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTask work on the calling thread, so one send() finishes the whole update,
        // network calls included, before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The path is relative to the working directory of the test run.
        site = new HrSite(Paths.get("stubs/hr-site.txt"));
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // The password is stored as Base64 of its UTF-8 bytes, the form Utils.decrypt turns back.
        // "server" points at the local port the HrSite server got.
        prefs.edit().putString("eId", "jworker").putString("hash", hash("Summer2026")).putString("server", site.url()).commit();
    }

    @After
    public void tearDown() {
        site.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootSetsTheWeeklyAlarmOnlyWithAutoUpdate() {
        // autoUpdate is still unset here, so no alarm is expected after the first boot.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        prefs.edit().putBoolean("autoUpdate", true).commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        // 0 days means Saturday 06:00 of the current week.
        assertWeeklyAlarm(0);
    }

    @Test
    public void updateWritesOneEventPerShift() {
        // notifyDelay is stored as a string, and 30 is expected back as the reminder's minutes.
        prefs.edit().putString("eventTitle", "Shift").putString("location", "Store 12").putInt("calendarID", 3)
                .putString("notifyDelay", "30").commit();
        send(UPDATE);
        // date, start and end of each shift in stubs/hr-site.txt for jworker
        int[][] shifts = {{2026, 12, 14, 9, 0, 17, 30}, {2026, 12, 15, 12, 0, 20, 0}, {2026, 12, 17, 0, 0, 8, 15},
                {2026, 12, 22, 10, 0, 18, 0}, {2026, 12, 30, 13, 45, 21, 45}};
        // CalendarProvider returns rows in insert order, so the loop pairs the n-th event and
        // reminder with the n-th shift.
        Cursor events = query("events");
        Cursor reminders = query("reminders");
        assertEquals(shifts.length, events.getCount());
        assertEquals(shifts.length, reminders.getCount());
        for (int[] shift : shifts) {
            events.moveToNext();
            reminders.moveToNext();
            // Times are compared in whole minutes of local time. For example, {2026, 12, 14, 9, 0}
            // is 14 Dec 2026 09:00.
            assertEquals(minute(shift[0], shift[1], shift[2], shift[3], shift[4]), value(events, Events.DTSTART) / 60000);
            assertEquals(minute(shift[0], shift[1], shift[2], shift[5], shift[6]), value(events, Events.DTEND) / 60000);
            assertEquals("Shift", events.getString(events.getColumnIndexOrThrow(Events.TITLE)));
            assertEquals("Store 12", events.getString(events.getColumnIndexOrThrow(Events.EVENT_LOCATION)));
            assertEquals(3, value(events, Events.CALENDAR_ID));
            // Each reminder must point at the id of the event written with it.
            assertEquals(value(events, Events._ID), value(reminders, Reminders.EVENT_ID));
            assertEquals(30, value(reminders, Reminders.MINUTES));
            assertEquals(Reminders.METHOD_ALERT, value(reminders, Reminders.METHOD));
        }
        // Expected to be the start of the last shift, written as year/month/day/hour/minute.
        assertEquals("2026/12/30/13/45", prefs.getString("lastDate", null));
    }

    @Test
    public void rerunWritesNothingNewAndMinusOneWritesNoReminder() {
        // With notifyDelay "-1", events are expected but no reminders.
        prefs.edit().putString("notifyDelay", "-1").commit();
        send(UPDATE);
        assertEquals(5, query("events").getCount());
        assertEquals(0, query("reminders").getCount());
        // A second update over the same shifts must leave the event count at 5, with no
        // duplicates.
        send(UPDATE);
        assertEquals(5, query("events").getCount());
    }

    @Test
    public void autoUpdateAfterSaturdaySixSetsTheNextWeeksAlarm() {
        // a zone in which it is now Saturday 12:00 (the epoch began on a Thursday)
        long now = System.currentTimeMillis();
        // The offset makes local time exactly Saturday 12:00. The epoch is Thursday 00:00 UTC, so
        // now minus 2.5 days, taken mod 7 days, is the time since the last Saturday noon UTC, and
        // subtracting it as the offset lands on that noon. For example, at Sunday 12:00 UTC the
        // offset is -24 h.
        TimeZone.setDefault(new SimpleTimeZone((int) -Math.floorMod(now - AlarmManager.INTERVAL_DAY * 5 / 2,
                AlarmManager.INTERVAL_DAY * 7), "Saturday noon"));
        prefs.edit().putBoolean("autoUpdate", true).commit();
        send(UPDATE);
        // Saturday 06:00 has already passed in this zone, so the first trigger is expected 7 days
        // later.
        assertWeeklyAlarm(7);
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndWritesNothing() {
        // Creates the activity so that ErrorAlert has one to show over; without it the error would
        // only be logged and no dialog would exist.
        Robolectric.buildActivity(ScheduleViewActivity.class).setup();
        // Replaces the password stored in setUp with a different one, so the logon must fail.
        prefs.edit().putString("hash", hash("Winter2026")).commit();
        send(UPDATE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Login Failed", shadowOf(dialog).getTitle().toString());
        assertEquals("Please sign in again and try again", shadowOf(dialog).getMessage().toString());
        assertEquals(0, query("events").getCount());
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the receivers and anything posted to the main thread, such as the ErrorAlert
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expects exactly one RTC_WAKEUP alarm that repeats every 7 days, fires a broadcast of UPDATE,
     * and first triggers at Saturday 06:00 of the current week plus days.
     */
    private void assertWeeklyAlarm(int days) {
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
        Calendar saturday = Calendar.getInstance();
        // Calendar moves within the current week as set by the locale's first day of the week;
        // with a Sunday start, Saturday is the last day of that week.
        saturday.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        saturday.set(Calendar.HOUR_OF_DAY, 6);
        saturday.set(Calendar.MINUTE, 0);
        saturday.set(Calendar.SECOND, 0);
        saturday.set(Calendar.MILLISECOND, 0);
        saturday.add(Calendar.DAY_OF_YEAR, days);
        // Compared in whole minutes, so an alarm anywhere within that minute passes.
        assertEquals(saturday.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    private Cursor query(String table) {
        // No projection or selection, so the whole table comes back.
        return app.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null);
    }

    private static long value(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    private static long minute(int year, int month, int day, int hour, int minute) {
        // Calendar months start at 0, hence month - 1.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis() / 60000;
    }

    private static String hash(String password) {
        // NO_WRAP gives a single line with no trailing newline.
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
