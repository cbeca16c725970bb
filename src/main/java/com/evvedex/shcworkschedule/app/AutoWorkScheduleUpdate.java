/*
 * Fetches an employee work schedule from a web server and copies its shifts into the device
 * calendar, driven by broadcasts. A boot broadcast re-arms a weekly Saturday 06:00 alarm when the
 * "autoUpdate" preference is on, and that alarm's update broadcast starts a chain of two
 * background tasks: loadSchedulePlace logs on and pulls a token from the returned page, then its
 * onPostExecute passes the token to loadSchedule. loadSchedule posts the token, then the key it
 * finds, reads the schedule HTML, parses its table with jsoup and calls SetCalenderEntry for each
 * shift newer than the "lastDate" preference. The tasks reach the context only through the
 * baseContext field and share state through the "prefs" SharedPreferences.
 */
package com.evvedex.shcworkschedule.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AutoWorkScheduleUpdate  extends BroadcastReceiver  {

    /**
     * Context of the latest broadcast; loadSchedule and SetCalenderEntry read it after onReceive
     * has returned, so it must be set before the task chain starts.
     */
    public Context baseContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Assigned first, before either branch below can start a task that reads it.
        baseContext = context;
        // On boot the weekly alarm of autoUpdate is scheduled again, because alarms are lost on reboot.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                && context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("autoUpdate", false)) {
            Intent updateIntent = new Intent("com.evvedex.shcworkschedule.updateSchedule");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0, updateIntent, 0);
            Calendar calendar = Calendar.getInstance();
            // Calendar.set on DAY_OF_WEEK keeps the current week, and seconds and milliseconds
            // keep their current values; no past-time check is made here, so a time earlier this
            // week makes AlarmManager deliver the first broadcast right away.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            calendar.set(Calendar.HOUR_OF_DAY, 6);
            calendar.set(Calendar.MINUTE, 0);
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, pendingIntent);
        }
        if (intent.getAction().equals("com.evvedex.shcworkschedule.updateSchedule")) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "prefs", Context.MODE_PRIVATE);
            // Runs asynchronously; onReceive returns before the logon finishes, and the schedule
            // download follows from that task's onPostExecute.
            new loadSchedulePlace().execute(context);
            if (prefs.getBoolean("autoUpdate", false)) {
                // Re-arms with an equal PendingIntent, which replaces the existing alarm rather
                // than adding a second one.
                activateAutoUpdate(context);
            }
        }
        if (intent.getAction().equals("com.evvedex.shcworkschedule.checkForUpdate")) {
        }

    }
    /**
     * Schedules the weekly update broadcast for Saturday 06:00 of the current week, or the next
     * week when that time has passed; for example, a call on Saturday at 07:00 gives next Saturday
     * 06:00.
     */
    public void activateAutoUpdate(Context context) {
        Intent intent = new Intent("com.evvedex.shcworkschedule.updateSchedule");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        // Once that time has passed, the first firing is the next week's, so that the alarm does not fire
        // again at once.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, pendingIntent);
    }
    /**
     * Columns for a query of the calendars table; the index constants below give each column's
     * position in this array.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    /**
     * Inserts one event into the calendar whose id is stored under "calendarID" (default 1), using
     * the device's default time zone, then adds an alert reminder unless notificationDelay is -1.
     * Both times are epoch milliseconds from Calendar.getTimeInMillis.
     */
    private void SetCalenderEntry(int calID, long date, long endtime, String subject, String body, String location, Integer notificationDelay) {
        ContentResolver cr = baseContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, date);
        values.put(CalendarContract.Events.TITLE, subject);
        values.put(CalendarContract.Events.DESCRIPTION, body);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        SharedPreferences prefs = baseContext.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
        int calendarID = prefs.getInt("calendarID", prefs.getInt("calendarID", 1));
        values.put(CalendarContract.Events.CALENDAR_ID, calendarID);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DTEND, endtime);

        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        // The insert's Uri ends with the new event id; if the insert returns null this line
        // throws, and the catch in loadSchedule.onPostExecute stops the remaining rows.
        long eventID = Long.parseLong(uri.getLastPathSegment());
        // -1 means no reminder; any other value, 0 included, adds an alert that many minutes
        // before the start.
        if (!notificationDelay.equals(-1)) {
            String REMINDERS_URI = "content://com.android.calendar/reminders";
            ContentValues valuesReminder = new ContentValues();
            valuesReminder.put( "event_id", eventID );
            valuesReminder.put( "minutes", notificationDelay );
            valuesReminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert( Uri.parse( REMINDERS_URI ), valuesReminder);
        }
        Log.i("fc", "Still dont know what I'm Doing");

    }


    /**
     * Second stage of the chain: takes the token from loadSchedulePlace, performs two posts with
     * one HttpClient so cookies set by the first post accompany the second, and turns the
     * resulting schedule page into calendar events.
     */
    private class loadSchedule extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {

            SharedPreferences prefs = baseContext.getSharedPreferences(
                    "prefs", Context.MODE_PRIVATE);
            String response=null;
            String server = prefs.getString("server", "https://hr.employer.example");
            String x="";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(server + "/aos/myschedule.do");

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("act", "Read"));
                nameValuePairs.add(new BasicNameValuePair("x", params[0]));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse httpResponse = httpclient.execute(httppost);
                httpResponse.getAllHeaders();
                 HttpEntity entity = httpResponse.getEntity();
            InputStream is = entity.getContent();

                // Line breaks are removed so the attribute search below can match values spread
                // over several lines.
                response= Utils.convertStreamToString(is).replace("\n", "").replace("\r", "");
                Pattern p = Pattern.compile("value=\"[^\"]*\"");
                Log.i("fc","Now what?");
                Matcher m = p.matcher(response.replace("\n", "").replace("\r", ""));
                x="";
                if (m.find()) {
                    // The first value="..." attribute in the page becomes the key: substring(7,
                    // length-1) drops the seven-character prefix value=" and the closing quote, so
                    // value="abc" gives abc. With no match the key stays empty.
                    x = m.group().substring(7, m.group().length()-1);
                }

                HttpPost httppost1 = new HttpPost(server + "/MPIS/servlet/MyScheduleRequestServlet");

                    List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(1);
                    nameValuePairs1.add(new BasicNameValuePair("mpitowfmkey", x));
                    httppost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));

                    // Execute HTTP Post Request
                    HttpResponse response1 = httpclient.execute(httppost1);
                    response1.getAllHeaders();
                    HttpEntity entity1 = response1.getEntity();
                    InputStream is1 = entity1.getContent();

                    // Unlike the first response, this one keeps its line breaks; it is the
                    // schedule page handed to onPostExecute.
                    response=Utils.convertStreamToString(is1);
                    Log.i("fc","Now what?");

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure in either post yields null, which onPostExecute hits on its first
                // write and abandons.
                response = null;
            }
            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            String filename = "temphtml.html";
            File file = new File(baseContext.getFilesDir(), filename);
            SharedPreferences prefs = baseContext.getSharedPreferences(
                    "prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            try {
                FileOutputStream outputStream;
                // openFileOutput writes into getFilesDir, the same place as file, so jsoup parses
                // exactly the page just saved; the base URI only resolves relative links.
                outputStream = baseContext.openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(result.getBytes());
                outputStream.close();
                Document doc = Jsoup.parse(file,"UTF-8", "http://example.com/");
                Elements tableElements = doc.select("table");
                // Header texts only go to standard output; nothing below uses them.
                Elements tableHeaderEles = tableElements.select("thead tr th");
                System.out.println("headers");
                for(int i = 0; i < tableHeaderEles.size(); i++) {
                    System.out.println(tableHeaderEles.get(i).text());

                }
                Elements tableRowElements = tableElements.select(":not(thead) tr");

                for(int i = 0; i < tableRowElements.size(); i++) {
                    Element row = tableRowElements.get(i);
                    Elements rowItems = row.select("td");
                    // Only the selected rows at positions 1, 6 and 11 are read; each gives seven
                    // days, with dates in cells 9 to 15 and times in cells 16 to 22 (q from 1 to 7
                    // plus 8 or 15).
                    if (i == 1||i == 6||i == 11)  {
                        Log.i("fc", "hi");
                        for (int q = 1; q<8; q++){
                            int dN = (q+8);
                            int tN = (q+15);
                            Element dateElement = rowItems.get(dN);
                            // The date text is year-month-day with a one-based month, as the
                            // Calendar.set calls below assume when subtracting one.
                            String dateString =  dateElement.childNode(0).toString();
                            Element timeElement = rowItems.get(tN);
                            // A time cell whose first child has at most one child node has no
                            // shift and is skipped.
                            if (timeElement.child(0).childNodes().size() > 1) {
                                String timeString = timeElement.child(0).childNode(1).toString();

                                timeString = timeString.replace("\n", "").replace("\r", "");
                                // Expects text such as "9:30 AM - 5:00 PM", which yields a start
                                // of 9:30 and, after the PM step, an end of 17:00.
                                String timesSplit[] = timeString.split(" - ");
                                String dateSplit[] = dateString.split("-");
                                String beginTimeSplit[] = timesSplit[0].split(" ");
                                String endTimeSplit[] = timesSplit[1].split(" ");
                                Boolean isBeginPM = beginTimeSplit[1].equals("PM");
                                Boolean isEndPM = endTimeSplit[1].equals("PM");
                                Integer startTimeHour = Integer.valueOf(beginTimeSplit[0].split(":")[0]);
                                Integer startTimeMin = Integer.valueOf(beginTimeSplit[0].split(":")[1]);
                                Integer endTimeHour = Integer.valueOf(endTimeSplit[0].split(":")[0]);
                                Integer endTimeMin = Integer.valueOf(endTimeSplit[0].split(":")[1]);
                                // Twelve-hour to 24-hour conversion: PM adds 12 except at 12 PM,
                                // and 12 AM becomes 0, so 12:15 AM gives 0:15 and 12:15 PM stays
                                // 12:15.
                                if (isBeginPM && (startTimeHour!=12)) {
                                    startTimeHour += 12;
                                }
                                if (isEndPM && (endTimeHour!=12)) {
                                    endTimeHour += 12;
                                }
                                if (!isBeginPM && (startTimeHour==12)) {
                                    startTimeHour = 0;
                                }
                                if (!isEndPM && (endTimeHour==12)) {
                                    endTimeHour = 0;
                                }
                                Calendar beginTime = Calendar.getInstance();
                                // Stored as year/month/day/hour/minute with a one-based month; the
                                // default of year 1 makes every shift newer on the first run.
                                String dateCompare = prefs.getString("lastDate", "1/1/1/1/1");
                                String dateCompareSplit[] = dateCompare.split("/");
                                Calendar lastDate = Calendar.getInstance();
                                // lastDate is built after beginTime, so its leftover seconds and
                                // milliseconds are never earlier; a shift equal to the stored one
                                // therefore does not compare as newer and is not inserted twice.
                                lastDate.set(Integer.parseInt(dateCompareSplit[0]), Integer.parseInt(dateCompareSplit[1])-1, Integer.parseInt(dateCompareSplit[2]),Integer.parseInt(dateCompareSplit[3]),Integer.parseInt(dateCompareSplit[4]));
                                beginTime.set(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1])-1, Integer.parseInt(dateSplit[2]), startTimeHour, startTimeMin);

                                // Only shifts starting after the last inserted one are added;
                                // because lastDate is saved after each insert, a later run skips
                                // shifts already copied.
                                if (lastDate.compareTo(beginTime) < 0) {

                                    Calendar endTime = Calendar.getInstance();
                                    endTime.set(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1])-1, Integer.parseInt(dateSplit[2]), endTimeHour, endTimeMin);
                                    long startMillis = beginTime.getTimeInMillis();
                                    long endMillis = endTime.getTimeInMillis();

// Get cursor for calendar
                                    Uri calendars = Uri.parse("content://com.android.calendar/calendars");
                                    // Reads every calendar row and keeps the _ID of the last one;
                                    // with no calendars the read throws and the outer catch ends
                                    // the whole parse.
                                    Cursor managedCursor = baseContext.getContentResolver().query(calendars, null, null, null, null);
                                    String ID = "";
                                    try {
                                        managedCursor.moveToFirst();
                                        // fetching calendars id
                                        do {
                                            ID=managedCursor.getString(managedCursor.getColumnIndexOrThrow(BaseColumns._ID));
                                        }
                                        while(managedCursor.moveToNext());
                                    } finally {
                                        managedCursor.close();
                                    }

                                    int NewID = Integer.parseInt(ID);
                                    // One more than that id, passed as calID and used as the event
                                    // description.
                                    NewID++;
                                    Log.d("Calendar", String.valueOf(NewID));
                                    Log.d("Calendar", String.valueOf(startMillis));
                                    Log.d("Calendar", String.valueOf(endMillis));
                                    // A notifyDelay that is not an integer is reset to "0"; apply
                                    // updates the in-memory preferences at once, so the parse
                                    // below reads "0" and sets a reminder at the start time.
                                    try { Log.d("Calendar", String.valueOf(Integer.parseInt(prefs.getString("notifyDelay", "10"))));}catch (NumberFormatException e) {prefs.edit().putString("notifyDelay", "0").apply();}
                                    Log.d("Calendar", String.valueOf(prefs.getString("location", "")));
                                    String eventName = prefs.getString("eventTitle", "Work");
                                    SetCalenderEntry(NewID, startMillis, endMillis, eventName, String.valueOf(NewID), prefs.getString("location", ""), Integer.parseInt(prefs.getString("notifyDelay", "10")));
                                    editor.putString("lastDate", dateSplit[0]+"/"+dateSplit[1]+"/"+dateSplit[2]+"/"+startTimeHour+"/"+startTimeMin);
                                    editor.commit();
                                }

                            }

                        }


                    }

                }

            } catch (Exception e) {
                // Any parse or insert error stops the remaining rows; events already inserted and
                // their lastDate stay.
                e.printStackTrace();
            }
        }

    }











    /**
     * First stage of the chain: posts the stored enterprise ID and the password from Utils.decrypt
     * to the logon endpoint, then pulls the schedule form's x value out of the reply and hands it
     * to loadSchedule.
     */
    private class loadSchedulePlace extends AsyncTask<Context, Void, String> {


        @Override
        protected String doInBackground(Context...  contexts) {

          String response=null;
            SharedPreferences prefs = contexts[0].getSharedPreferences(
                    "prefs", Context.MODE_PRIVATE);
            String eId = prefs.getString("eId","");
            String password = Utils.decrypt(prefs.getString("hash", ""));
            String server = prefs.getString("server", "https://hr.employer.example");

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(server + "/aos/ldapLogon.do");

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("act", "logon"));
                nameValuePairs.add(new BasicNameValuePair("enterpriseID", eId));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse httpResponse = httpclient.execute(httppost);
                httpResponse.getAllHeaders();
                HttpEntity entity = httpResponse.getEntity();
                InputStream is = entity.getContent();

                response= Utils.convertStreamToString(is);
                // A successful logon is recognised only by this page title; any other reply shows
                // the login error dialog and returns null.
                if (response.contains("<title>Platform Page</title>")) {
                    Log.i("fc", "the find thing worked");
                    // The group is greedy, so one match runs from the schedule form's opening tag
                    // to the last closing form tag in the page and the loop finds at most one
                    // match.
                    Pattern findTheForm = Pattern.compile("<form method=\"POST\" action=\"myschedule\\.do\" name=\"schedForm\" id=\"schedForm\" target=\"_blank\">((.|\\n)*)<\\/form>");
                    Matcher matchesOne = findTheForm.matcher(response);
                    String x = "";
                    while (matchesOne.find()) {
                        String form = matchesOne.group().replace("\n", "").replace("\r", "");

                        Pattern p = Pattern.compile("id=\"x\" value=\"[^\"]*\"");
                        Matcher m = p.matcher(form);

                        if (m.find()) {
                            x = m.group().replace("\n", "").replace("\r", "");
                            break;
                        }
                    }
                    // No form with an "x" field was found
                    if (x.isEmpty()) {
                        return null;
                    }
                    // Drops the 14-character prefix id="x" value=" and the trailing quote, leaving
                    // only the value.
                    return x.substring(14, x.length()-1);
                } else {
                    ScheduleViewActivity.ErrorAlert.showErrorDialog("Login Failed", "Please sign in again and try again");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // The result is passed on even when null; loadSchedule then sends it as its x field.
            String[] myTaskParams = {result};
            new loadSchedule().execute(myTaskParams);
        }

    }



}
