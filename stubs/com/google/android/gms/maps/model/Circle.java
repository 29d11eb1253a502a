// Stand-in for Google Maps' Circle (play-services-maps): a circle the stand-in map keeps.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }
}
