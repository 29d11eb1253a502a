// Stand-in for Google Maps' MarkerOptions (play-services-maps): what GoogleMap.addMarker is given.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float zIndex;
    BitmapDescriptor icon;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
