/*
 * Holds the time that TrafficJamOverlay compares to drop jams older than a newly stored tile.
 */
package ru.yandex;

public final class JamsMeta {
    public final long time;

    public JamsMeta(long secondLocationTime) {
        time = secondLocationTime;
    }
}
