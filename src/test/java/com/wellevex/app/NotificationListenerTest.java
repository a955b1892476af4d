package com.wellevex.app;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {

    private static StatusBarNotification posted(String pkg) {
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(),
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void countsOtherAppsNotificationsOfToday() {
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        SharedPreferences prefs = listener.getSharedPreferences("wellevex_prefs", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        listener.onNotificationPosted(posted("com.example.chat"));
        listener.onNotificationPosted(posted("com.example.mail"));
        listener.onNotificationPosted(posted("com.wellevex.app"));
        assertEquals(2, prefs.getInt("notification_count_today", -1));
        assertEquals(today, prefs.getString("notification_count_date", null));

        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
        prefs.edit().putString("notification_count_date", yesterday)
                .putInt("notification_count_today", 5).commit();
        listener.onNotificationPosted(posted("com.example.chat"));
        assertEquals(1, prefs.getInt("notification_count_today", -1));
        assertEquals(today, prefs.getString("notification_count_date", null));
    }
}
