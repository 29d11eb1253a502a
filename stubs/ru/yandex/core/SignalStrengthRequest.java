// Stand-in for the native core's signal strength request (ru.yandex.core.SignalStrengthRequest);
// results go nowhere.
package ru.yandex.core;

public class SignalStrengthRequest {
    public static boolean lastSignalStrengthKnown;
    public static int lastSignalStrength;

    public boolean cancelled;
    public long nativeHandle;

    public static void signal(long handle, boolean known, int strength) {
    }
}
