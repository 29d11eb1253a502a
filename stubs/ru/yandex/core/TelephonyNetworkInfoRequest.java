// Stand-in for the native core's cell info request (ru.yandex.core.TelephonyNetworkInfoRequest);
// results go nowhere.
package ru.yandex.core;

public class TelephonyNetworkInfoRequest {
    public boolean cancelled;
    public long nativeHandle;

    public static void signal(long handle, int cellId, int lac, String mnc, String mcc) {
    }
}
