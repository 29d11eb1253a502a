/*
 * Only onLocationChanged reaches the wrapped listener; the status and provider callbacks end here.
 */
package net.dortenex.myfamily.view.other.markers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.lang.ref.WeakReference;

// Forwards location updates without keeping the real listener alive
public class WeakLocationListener  implements LocationListener {
    /**
     * Holds the target weakly, so the wrapper alone never keeps it from garbage collection.
     */
    private final WeakReference<LocationListener> listenerRef;

    public WeakLocationListener(LocationListener realListener) {
        listenerRef= new WeakReference<LocationListener>(realListener);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Once the real listener has been collected, updates are dropped silently instead of
        // failing.
        if(listenerRef.get() == null)
            return;
        listenerRef.get().onLocationChanged(location);
    }

}
