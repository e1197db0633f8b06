/*
 * Stand-in for Google Play services' analytics tracker (no analytics server here): each hit it is
 * sent is written to the log under the tag "Tracker", with the screen name that it carries.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private String screenName;

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<>(hit);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        Log.i("Tracker", "hit " + sent);
    }

    /** Sets the screen name that later hits carry. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Nothing to do: no advertising id is collected here. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
