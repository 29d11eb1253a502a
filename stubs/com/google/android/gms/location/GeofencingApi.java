// Stand-in for Google Play services' GeofencingApi (play-services-location): keeps the fences the app adds with
// the PendingIntent to deliver them through. The device stand-in (or a test) reports where the device is with
// reportLocation; each kept fence whose transition that is (or, on the first report, whose initial trigger
// matches) gets its intent sent with the GeofencingEvent extras. Expired fences are dropped.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GeofencingApi {

    private static final class Kept {
        final Geofence fence;
        final int initialTrigger;
        final PendingIntent intent;
        final Context context;
        final long expiresAt;
        Boolean inside;

        Kept(Geofence fence, int initialTrigger, PendingIntent intent, Context context) {
            this.fence = fence;
            this.initialTrigger = initialTrigger;
            this.intent = intent;
            this.context = context;
            this.expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    private final List<Kept> kept = new ArrayList<>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Geofencing requires ACCESS_FINE_LOCATION");
        for (Geofence fence : request.geofences) {
            // A fence with the id of a kept one replaces it.
            for (Iterator<Kept> it = kept.iterator(); it.hasNext(); )
                if (it.next().fence.requestId.equals(fence.requestId))
                    it.remove();
            kept.add(new Kept(fence, request.initialTrigger, pendingIntent, client.getContext()));
        }
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        for (Iterator<Kept> it = kept.iterator(); it.hasNext(); )
            if (it.next().intent.equals(pendingIntent))
                it.remove();
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    /** The request ids of the fences kept now (expired ones dropped). */
    public synchronized List<String> getGeofenceIds() {
        dropExpired();
        List<String> ids = new ArrayList<>();
        for (Kept k : kept)
            ids.add(k.fence.requestId);
        return ids;
    }

    /** The device is at latitude, longitude: sends the events this makes. */
    public void reportLocation(double latitude, double longitude) {
        List<Kept> fired = new ArrayList<>();
        List<Integer> transitions = new ArrayList<>();
        synchronized (this) {
            dropExpired();
            for (Kept k : kept) {
                float[] distance = new float[1];
                Location.distanceBetween(latitude, longitude, k.fence.latitude, k.fence.longitude, distance);
                boolean inside = distance[0] <= k.fence.radius;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                boolean changed = k.inside == null ? (k.initialTrigger & transition) != 0 : k.inside != inside;
                k.inside = inside;
                if (changed && (k.fence.transitionTypes & transition) != 0) {
                    fired.add(k);
                    transitions.add(transition);
                }
            }
        }
        for (int i = 0; i < fired.size(); i++) {
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, (int) transitions.get(i))
                    .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{fired.get(i).fence.requestId});
            try {
                fired.get(i).intent.send(fired.get(i).context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                removeCanceled(fired.get(i));
            }
        }
    }

    private synchronized void removeCanceled(Kept k) {
        kept.remove(k);
    }

    private void dropExpired() {
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Kept> it = kept.iterator(); it.hasNext(); )
            if (it.next().expiresAt <= now)
                it.remove();
    }
}
