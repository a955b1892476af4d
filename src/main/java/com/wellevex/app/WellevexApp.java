package com.wellevex.app;

import android.app.Application;

/**
 * The app's session. Token and username are kept in the shared prefs that NotificationListener
 * also uses, so a login survives a restart.
 */
public class WellevexApp extends Application {
    private static final String PREFS = "wellevex_prefs";

    public void setToken(String token) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
    }

    public void setUsername(String username) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("username", username).apply();
    }
}
