/*
 * Stand-in for Google Play services' analytics tracker (no analytics server here): each hit it is
 * sent is written to the log under the tag "Tracker", with the screen name that it carries.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class i {
    private String screenName;
    private boolean flag;

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<>(hit);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        Log.i("Tracker", "hit " + sent);
    }

    /** Sets the screen name that later hits carry. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    public void c(boolean flag) {
        this.flag = flag;
    }
}
