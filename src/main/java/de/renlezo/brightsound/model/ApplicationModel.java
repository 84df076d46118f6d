/*
 * Keeps one application context in a static field, which is null until setApplicationContext is
 * called; every caller shares it, and the last call wins.
 */
package de.renlezo.brightsound.model;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public class ApplicationModel {

    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }
}
