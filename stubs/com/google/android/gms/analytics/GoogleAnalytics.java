// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics): hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.UUID;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final String clientId = UUID.randomUUID().toString();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        tracker.set("&cid", clientId);
        return tracker;
    }
}
