/*
 * Reads and writes single boolean, int and String values by file name and key, opening the named
 * store afresh on every call, so nothing is cached and no state is held here. Each put goes
 * through apply(), which updates the in-memory store at once and writes to disk in the background.
 */
package net.alsanex.flashlightled;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: each file is a SharedPreferences of that name, in private mode. A key
 * not yet stored gives the default.
 */
public class Prefs {

    private static SharedPreferences open(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * A key that holds a value of another type makes the read throw ClassCastException instead of
     * giving the default.
     */
    public static boolean get(Context context, String file, String key, boolean defaultValue) {
        return open(context, file).getBoolean(key, defaultValue);
    }

    public static int get(Context context, String file, String key, int defaultValue) {
        return open(context, file).getInt(key, defaultValue);
    }

    public static String get(Context context, String file, String key, String defaultValue) {
        return open(context, file).getString(key, defaultValue);
    }

    public static void put(Context context, String file, String key, boolean value) {
        open(context, file).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String file, String key, int value) {
        open(context, file).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String file, String key, String value) {
        open(context, file).edit().putString(key, value).apply();
    }
}
