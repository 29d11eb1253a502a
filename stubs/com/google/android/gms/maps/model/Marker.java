// Stand-in for Google Maps' Marker (play-services-maps): a marker the stand-in map keeps.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Asks the map that owns the marker to open its info window. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);
    }

    private final String id;
    private final MarkerOptions options;
    private final InfoWindowHost host;

    public Marker(String id, MarkerOptions options, InfoWindowHost host) {
        this.id = id;
        this.options = options;
        this.host = host;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
