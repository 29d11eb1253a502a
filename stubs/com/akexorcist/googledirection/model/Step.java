// Stand-in for googledirection's Step (com.akexorcist.googledirection.model).
package com.akexorcist.googledirection.model;

public final class Step {
    private final Coordination startLocation;
    private final Coordination endLocation;
    private final String travelMode;
    private final RoutePolyline polyline;

    public Step(Coordination startLocation, Coordination endLocation, String travelMode, RoutePolyline polyline) {
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.travelMode = travelMode;
        this.polyline = polyline;
    }

    public Coordination getStartLocation() {
        return startLocation;
    }

    public Coordination getEndLocation() {
        return endLocation;
    }

    /** "DRIVING", "WALKING", ... */
    public String getTravelMode() {
        return travelMode;
    }

    public RoutePolyline getPolyline() {
        return polyline;
    }
}
