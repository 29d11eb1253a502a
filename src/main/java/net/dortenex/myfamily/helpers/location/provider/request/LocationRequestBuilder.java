package net.dortenex.myfamily.helpers.location.provider.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import net.dortenex.myfamily.helpers.location.LocationCallback;
import net.dortenex.myfamily.helpers.location.config.accuracy.LocationAccuracy;
import net.dortenex.myfamily.logging.LogFactory;
import net.dortenex.myfamily.logging.LogOutput;

/**
 * One location request on Android's LocationManager. A screen keeps one builder, starts it in
 * onResume and stops it in onPause; with oneFix() it stops itself after the first fix.
 */
public class LocationRequestBuilder implements LocationListener {

    private Context context;
    private LogOutput log = LogFactory.create(false);
    private LocationManager manager;
    private LocationAccuracy accuracy = LocationAccuracy.AccuracyBalanced;
    private boolean oneFix = false;
    private LocationCallback callback;

    public LocationRequestBuilder context(Context context) {
        this.context = context;
        // Debuggable builds log to logcat.
        this.log = LogFactory.create((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        return this;
    }

    public LocationRequestBuilder config(LocationAccuracy accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    /**
     * Only the first fix is delivered, then the updates stop.
     */
    public LocationRequestBuilder oneFix() {
        this.oneFix = true;
        return this;
    }

    /**
     * Delivers fixes to the callback on the main thread until stop(). Without location permission
     * or an enabled provider nothing is delivered.
     */
    public void start(LocationCallback callback) {
        stop();
        this.callback = callback;
        try {
            manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean high = accuracy == LocationAccuracy.AccuracyHigh;
            String[] providers = high
                    ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
            for (String provider : providers) {
                if (!manager.isProviderEnabled(provider))
                    continue;
                log.debug("requesting %s updates", provider);
                manager.requestLocationUpdates(provider, high ? 1000 : 10000, 0, this, Looper.getMainLooper());
                // Balanced takes the first enabled provider only.
                if (!high)
                    break;
            }
        } catch (Exception ex) {
            log.error(ex, "location request failed");
        }
    }

    public void stop() {
        try {
            if (manager != null)
                manager.removeUpdates(this);
        } catch (Exception ex) {
            log.error(ex, "location stop failed");
        }
        manager = null;
        callback = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationCallback c = callback;
        if (oneFix)
            stop();
        if (c != null && location != null)
            c.onLocationChanged(location);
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
}
