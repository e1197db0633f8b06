package net.alsanex.flashlightled.analytics;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's Application: it holds the usage trackers, one of each type, made on first use.
 */
public class Analytics extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    /**
     * Holds at most one tracker for each TrackerType.
     */
    private final Map<TrackerType, Tracker> trackers = new EnumMap<>(TrackerType.class);

    /**
     * Synchronized so that two threads asking at once get the same tracker, not two.
     */
    public synchronized Tracker getTracker(TrackerType type) {
        Tracker tracker = trackers.get(type);
        if (tracker == null) {
            // Made once for each type and kept as long as the Application lives.
            tracker = new Tracker();
            trackers.put(type, tracker);
        }
        return tracker;
    }
}
