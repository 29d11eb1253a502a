// Stand-in for Google Play services' GeofencingEvent (play-services-location): reads the event from the extras
// the stand-in GeofencingApi puts on the delivered intent (a test may fire an event with the same extras):
// EXTRA_TRANSITION (int, 1 enter / 2 exit), EXTRA_REQUEST_IDS (String[]), EXTRA_ERROR_CODE (int, an error event).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.standin.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.standin.REQUEST_IDS";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.standin.ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(int errorCode, int transition, String[] requestIds) {
        this.errorCode = errorCode;
        this.transition = transition;
        if (requestIds != null)
            for (String id : requestIds)
                triggering.add(new Geofence(id, transition, 0, 0, 0, -1));
    }

    /** Null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE)))
            return null;
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getStringArrayExtra(EXTRA_REQUEST_IDS));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
