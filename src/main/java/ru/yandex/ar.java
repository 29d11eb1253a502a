package ru.yandex;

/**
 * The location request LocationUpdateTask hands to MyLocationOverlay; the kit asks for no
 * location, so it only holds its arguments.
 */
public final class ar {
    final Object context;
    final boolean single;

    public ar(Object context, boolean single) {
        this.context = context;
        this.single = single;
    }
}
