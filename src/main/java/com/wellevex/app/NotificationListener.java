/*
 * Counts notifications posted by other apps, per calendar day, in SharedPreferences. A stored date
 * string marks which day the stored count belongs to. Reads and writes treat a stored date other
 * than today as a count of zero, so the tally restarts at the first notification of a new day.
 */
package com.wellevex.app;

import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationListener extends NotificationListenerService {
    private static final String TAG = "NotifListener";

    private static final String PREFS = "wellevex_prefs";
    private static final String KEY_DATE = "notification_count_date";
    private static final String KEY_COUNT = "notification_count_today";

    /**
     * Uses the device's default time zone, so the day rolls over at local midnight.
     */
    private String getTodayStr() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Returns 0 when no date is stored or the stored date is not today, even if an old count is
     * still saved.
     */
    private int getCount() {
        SharedPreferences p = getPrefs();
        String saved = p.getString(KEY_DATE, "");
        if (!getTodayStr().equals(saved)) {
            return 0;
        }
        return p.getInt(KEY_COUNT, 0);
    }

    private void incrementCount() {
        SharedPreferences p = getPrefs();
        SharedPreferences.Editor ed = p.edit();
        String saved = p.getString(KEY_DATE, "");
        int current = p.getInt(KEY_COUNT, 0);
        if (!getTodayStr().equals(saved)) {
            current = 0;
        }
        current++;
        // Today's date is rewritten with every increment. apply saves in the background and does
        // not report failures.
        ed.putString(KEY_DATE, getTodayStr());
        ed.putInt(KEY_COUNT, current);
        ed.apply();
        Log.d(TAG, "Notification count today: " + current);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String pkg = sbn.getPackageName();
            // The app's own notifications are not counted.
            if (pkg != null && pkg.equals(getPackageName())) {
                return;
            }
            incrementCount();
        } catch (Exception e) {
            Log.w(TAG, "onNotificationPosted error", e);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onListenerConnected() {
        Log.i(TAG, "Notification listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        Log.w(TAG, "Notification listener disconnected");
    }
}
