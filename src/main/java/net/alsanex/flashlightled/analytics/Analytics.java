package net.alsanex.flashlightled.analytics;

import android.app.Application;

import com.google.android.gms.analytics.i;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's Application: it holds the usage trackers, one of each type, made on first use.
 */
public class Analytics extends Application {

    public enum TrackerType {
        APP_TRACKER
    }

    private final Map<TrackerType, i> trackers = new EnumMap<>(TrackerType.class);

    public synchronized i getTracker(TrackerType type) {
        i tracker = trackers.get(type);
        if (tracker == null) {
            tracker = new i();
            trackers.put(type, tracker);
        }
        return tracker;
    }
}
