/*
 * Lets code on any thread show an error as an OK dialog over the last created
 * ScheduleViewActivity. onCreate stores that activity in a static field that ErrorAlert reads.
 * With no activity stored, or one that is finishing, the error goes to the log under tag "fc"
 * instead.
 */
package com.evvedex.shcworkschedule.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

public class ScheduleViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new instance replaces the one stored before it.
        ErrorAlert.activity = this;
    }

    /**
     * Shows errors over the ScheduleViewActivity that is showing, from any thread; with none, they
     * go to the log.
     */
    public static class ErrorAlert {
        private static ScheduleViewActivity activity;

        public static void showErrorDialog(final String title, final String message) {
            // Read once into a local, so the check and the posted dialog use the same activity
            // even if another onCreate replaces the field in between.
            final ScheduleViewActivity shown = activity;
            if (shown == null || shown.isFinishing()) {
                Log.e("fc", title + ": " + message);
                return;
            }
            // The dialog must be built and shown on the UI thread, so the calling thread only
            // posts it.
            shown.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(shown).setTitle(title).setMessage(message)
                            .setPositiveButton("OK", null).show();
                }
            });
        }
    }
}
