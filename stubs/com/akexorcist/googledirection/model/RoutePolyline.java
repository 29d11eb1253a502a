// Stand-in for googledirection's step polyline (com.akexorcist.googledirection.model): the step's points.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public final class RoutePolyline {
    private final ArrayList<LatLng> points;

    public RoutePolyline(ArrayList<LatLng> points) {
        this.points = points;
    }

    public ArrayList<LatLng> getPointList() {
        return points;
    }
}
