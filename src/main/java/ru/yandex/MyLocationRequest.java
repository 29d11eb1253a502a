package ru.yandex;

/**
 * The location request LocationUpdateTask hands to MyLocationOverlay; the kit asks for no
 * location, so it only holds its arguments.
 */
public final class MyLocationRequest {
    final Object context;
    final boolean single;

    public MyLocationRequest(Object context, boolean single) {
        this.context = context;
        this.single = single;
    }
}
