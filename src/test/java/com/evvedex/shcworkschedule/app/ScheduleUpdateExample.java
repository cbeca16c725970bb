/*
 * Runs one full pass of the app and prints what it left instead of asserting anything. It is built
 * like AutoWorkScheduleUpdateTest: AsyncTasks run inline, and the main looper is idled after each
 * broadcast. After the two broadcasts the server is stopped, and the calendar tables and scheduled
 * alarms are read back and printed.
 */
package com.evvedex.shcworkschedule.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.evvedex.shcworkschedule.stubs.CalendarProvider;
import com.evvedex.shcworkschedule.stubs.HrSite;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: the app under Robolectric against the HR-site and calendar stand-ins. It stores the preferences
 * that a user sets (the data file's first account unless -DeId and -Dpassword are given; -Dserver, -DautoUpdate,
 * -DeventTitle, -Dlocation, -DnotifyDelay and -DcalendarID when given), sends BOOT_COMPLETED and then
 * updateSchedule, and prints the events, reminders and alarms that the app left.
 * Run: mvn -B test -Dtest=ScheduleUpdateExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleUpdateExample {

    @Test
    public void run() throws Exception {
        // Makes AsyncTask work run in-line, so each idle() below finishes the whole update before
        // the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HrSite site = new HrSite(Paths.get("stubs/hr-site.txt"));
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Application app = RuntimeEnvironment.getApplication();
        // The first account in file order, because accounts is a LinkedHashMap. A data file with
        // no account line throws NoSuchElementException here.
        Map.Entry<String, String> account = site.accounts.entrySet().iterator().next();
        // The fallback is always the first account's password, so a -DeId for another account
        // without a -Dpassword logs on with the wrong password.
        String password = System.getProperty("password", account.getValue());
        SharedPreferences.Editor editor = app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("eId", System.getProperty("eId", account.getKey()))
                .putString("hash", Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .putString("server", System.getProperty("server", site.url()));
        // A property that is not given leaves its preference unset rather than empty.
        for (String name : new String[] {"eventTitle", "location", "notifyDelay"}) {
            if (System.getProperty(name) != null) {
                editor.putString(name, System.getProperty(name));
            }
        }
        if (System.getProperty("autoUpdate") != null) {
            // Boolean.getBoolean is true only for "true" in any case, so -DautoUpdate=yes stores
            // false.
            editor.putBoolean("autoUpdate", Boolean.getBoolean("autoUpdate"));
        }
        if (System.getProperty("calendarID") != null) {
            // Integer.getInteger gives null for a value Integer.decode cannot parse, and unboxing
            // that null throws NullPointerException.
            editor.putInt("calendarID", Integer.getInteger("calendarID"));
        }
        // commit() writes the preferences synchronously, before the broadcasts below.
        editor.commit();

        // Boot comes first, so that any alarm it sets exists before the update runs.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "com.evvedex.shcworkschedule.updateSchedule"}) {
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The printing below reads only the content provider and the alarm manager, so the server
        // is no longer needed.
        site.stop();

        Cursor events = app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, null, null, null);
        System.out.println("Events:");
        while (events.moveToNext()) {
            // %tF %<tR prints the date and then the hour and minute of the same argument, in the
            // default time zone.
            System.out.printf("  #%s %s, %tF %<tR - %tR, at '%s', calendar %s%n", text(events, "_id"), text(events, "title"),
                    new Date(events.getLong(events.getColumnIndex("dtstart"))), new Date(events.getLong(events.getColumnIndex("dtend"))),
                    text(events, "eventLocation"), text(events, "calendar_id"));
        }
        events.close();
        Cursor reminders = app.getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"), null, null, null, null);
        System.out.println("Reminders:");
        while (reminders.moveToNext()) {
            System.out.printf("  event #%s, %s minutes before%n", text(reminders, "event_id"), text(reminders, "minutes"));
        }
        reminders.close();
        System.out.println("Alarms:");
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Integer division gives whole days; for example, 604800000 / 86400000 prints 7.
            System.out.printf("  %s first at %tF %<tR, every %d days%n", shadowOf(alarm.operation).getSavedIntent().getAction(),
                    new Date(alarm.getTriggerAtMs()), alarm.getIntervalMs() / AlarmManager.INTERVAL_DAY);
        }
    }

    private static String text(Cursor cursor, String column) {
        // A null value comes back as null and prints as "null".
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
