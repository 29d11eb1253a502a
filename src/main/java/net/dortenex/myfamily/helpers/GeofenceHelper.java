/*
 * Registers a single circular exit geofence with Google Play services, so that GeofencingReceiver
 * is notified when the device leaves the area. addFence stores the request state on the shared
 * instance and connects a GoogleApiClient; the connection callback then builds the fence and
 * submits it. The caller's Callback runs when the add succeeds, or when the connection is
 * suspended or fails. release drops the shared instance and disconnects the client, so a later
 * getInstance starts over with a new object.
 */
package net.dortenex.myfamily.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.broadcasts.GeofencingReceiver;
import net.dortenex.myfamily.model.log.Logger;

public class GeofenceHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static GeofenceHelper instance = null;

    /**
     * Set by the public entry point and read in onConnected to choose between adding and removing.
     */
    private Action action;
    private GoogleApiClient client;
    private List<Geofence> fences;
    private double latitude;
    private double longitude;
    private Callback callback;
    /**
     * Holds the application context rather than the caller's, so an activity is not kept alive by
     * this long-lived instance.
     */
    private Context context;

    private GeofenceHelper() {
        this.fences = new ArrayList<>();
    }

    public static GeofenceHelper getInstance(){
        if (instance == null)
            instance = new GeofenceHelper();
        return instance;
    }

    /**
     * Sets the one exit fence around the given position (replacing the last one); GeofencingReceiver
     * hears when the device leaves it.
     */
    public void addFence(Context context, double latitude, double longitude, Callback callback) {
        this.context = context.getApplicationContext();
        this.action = Action.ADD;
        this.latitude = latitude;
        this.longitude = longitude;
        this.callback = callback;
        this.fences.clear();
        // The client is built once per instance and then reused. If it is already connected,
        // onConnected is called directly, because no new connection callback would arrive.
        if (this.client == null)
            this.client = new GoogleApiClient.Builder(this.context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        if (this.client.isConnected())
            onConnected(null);
        else
            this.client.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.msg("GeofencingHelper", "Location client connected");
        if (this.action == Action.ADD) {
            try {
                // Request id "1" with a radius of 200 metres. The list was cleared in addFence, so
                // each request submits exactly this one fence.
                GeofenceData geofenceData = new GeofenceData(1, latitude, longitude, 200.0f);
                this.fences.add(geofenceData.build());

                GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                Logger.msg("GeofencingHelper", "Location client adds geofence");

                builder.setInitialTrigger(3);
                builder.addGeofences(this.fences);
                GeofencingRequest request = builder.build();

                // The callback runs only on a successful status. A failed add is neither logged
                // nor reported to the caller.
                LocationServices.GeofencingApi.addGeofences(this.client, request, this.getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Logger.msg("GeofencingHelper", "Geofences added: " + status.getStatusMessage());
                            if (callback != null)
                                callback.onGeofenceResult();
                        }
                    }
                });
            } catch (SecurityException ex) {
                Logger.msg("GeofencingHelper", ex.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (this.action == Action.REMOVE) {
            Logger.msg("GeofencingHelper", "Location client removes geofence");
            // Removal matches fences by the same pending intent used for adding, so it removes the
            // fences registered for this receiver.
            LocationServices.GeofencingApi.removeGeofences(this.client, this.getGeofencePendingIntent());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (this.callback != null)
            callback.onGeofenceResult();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (this.callback != null)
            callback.onGeofenceResult();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same pending intent on every call. That
     * is what lets a remove find what an add registered.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this.context, GeofencingReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The static instance is cleared before disconnecting, so even if disconnect throws, the next
     * getInstance builds a fresh helper.
     */
    public void release() {
        try {
            this.context = null;
            instance = null;
            if (this.client != null)
                    this.client.disconnect();
        } catch (Exception ex) {
            Logger.msg("GeofencingHelper", ex.getMessage());
        }
    }

    public enum Action implements Serializable {
        ADD,
        REMOVE
    }

    public class GeofenceData implements Serializable {
        private int id;
        private double latitude;
        private double longitude;
        private float radius;

        public GeofenceData(int id, double latitude, double longitude, float radius) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        /**
         * The fence reports exit transitions only. It expires after 60000 ms, that is one minute,
         * after which the platform drops it.
         */
        public Geofence build() {
            return new Geofence.Builder()
                    .setRequestId(String.valueOf(this.id))
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(this.latitude, this.longitude, this.radius)
                    .setExpirationDuration(60000L)
                    .build();
        }
    }

    public interface Callback {
        void onGeofenceResult();
    }
}
