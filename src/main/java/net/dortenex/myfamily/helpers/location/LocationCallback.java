package net.dortenex.myfamily.helpers.location;

import android.location.Location;

/**
 * Receives the fixes of a started LocationRequestBuilder, on the main thread.
 */
public interface LocationCallback {
    void onLocationChanged(Location location);
}
