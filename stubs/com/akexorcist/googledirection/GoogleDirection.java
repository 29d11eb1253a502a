// Stand-in for googledirection's GoogleDirection request chain (com.akexorcist.googledirection). No routing
// service is asked: the route is the straight line from origin to destination, split into steps of at most
// STEP_METRES (at most MAX_STEPS), with distances from the geometry and durations from the mode's speed.
// Without a server key the answer is REQUEST_DENIED, as the service's. The callback runs on a worker thread.
package com.akexorcist.googledirection;

import android.location.Location;

import com.akexorcist.googledirection.model.Coordination;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Info;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.model.RoutePolyline;
import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GoogleDirection {
    static final double STEP_METRES = 1000;
    static final int MAX_STEPS = 5;

    private final String serverKey;
    private LatLng origin;
    private LatLng destination;
    private String transportMode = "driving";

    private GoogleDirection(String serverKey) {
        this.serverKey = serverKey;
    }

    public static GoogleDirection withServerKey(String serverKey) {
        return new GoogleDirection(serverKey);
    }

    public GoogleDirection from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public GoogleDirection to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    public GoogleDirection transportMode(String transportMode) {
        this.transportMode = transportMode;
        return this;
    }

    public void execute(final DirectionCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Direction direction;
                try {
                    direction = route();
                } catch (RuntimeException e) {
                    callback.onDirectionFailure(e);
                    return;
                }
                callback.onDirectionSuccess(direction, direction.toString());
            }
        }, "GoogleDirection").start();
    }

    /** km/h of the mode: walking 5, bicycling 15, transit 30, otherwise driving 50. */
    private double speed() {
        switch (transportMode) {
            case "walking": return 5;
            case "bicycling": return 15;
            case "transit": return 30;
            default: return 50;
        }
    }

    private Direction route() {
        if (origin == null || destination == null)
            throw new IllegalArgumentException("origin and destination are required");
        if (serverKey == null || serverKey.isEmpty())
            return new Direction("REQUEST_DENIED", Collections.<Route>emptyList());
        float[] total = new float[1];
        Location.distanceBetween(origin.latitude, origin.longitude, destination.latitude, destination.longitude, total);
        int count = (int) Math.max(1, Math.min(MAX_STEPS, Math.ceil(total[0] / STEP_METRES)));
        String mode = transportMode.toUpperCase(Locale.US);
        List<Step> steps = new ArrayList<>();
        long metres = 0, seconds = 0;
        LatLng start = origin;
        for (int i = 1; i <= count; i++) {
            LatLng end = new LatLng(origin.latitude + (destination.latitude - origin.latitude) * i / count,
                    origin.longitude + (destination.longitude - origin.longitude) * i / count);
            float[] d = new float[1];
            Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, d);
            long m = Math.round(d[0]);
            long s = Math.round(d[0] / (speed() / 3.6));
            steps.add(new Step(new Coordination(start), new Coordination(end), mode,
                    new RoutePolyline(new ArrayList<>(Arrays.asList(start, end)))));
            metres += m;
            seconds += s;
            start = end;
        }
        String endAddress = String.format(Locale.US, "%.5f, %.5f", destination.latitude, destination.longitude);
        Leg leg = new Leg(steps, endAddress, distance(metres), duration(seconds));
        return new Direction("OK", Collections.singletonList(new Route(Collections.singletonList(leg))));
    }

    private static Info distance(long metres) {
        return new Info(metres, metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0));
    }

    private static Info duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return new Info(seconds, minutes < 60 ? minutes + " mins" : (minutes / 60) + " h " + (minutes % 60) + " mins");
    }
}
