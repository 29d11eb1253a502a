// Stand-in for Google Maps' Polyline (play-services-maps): a line the stand-in map keeps until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> owner;

    /** Copies the options' points (the map draws the line as it was when added); owner is the map's list. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.points = new ArrayList<>(options.points);
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
