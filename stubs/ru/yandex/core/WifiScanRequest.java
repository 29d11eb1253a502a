// Stand-in for the native core's wifi scan request (ru.yandex.core.WifiScanRequest); results go
// nowhere.
package ru.yandex.core;

public class WifiScanRequest {
    public boolean cancelled;
    public long nativeHandle;

    public static void signal(long handle, String[] bssids, String[] ssids, int[] levels) {
    }
}
