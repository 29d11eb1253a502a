/*
 * Turns a list of Wi-Fi scan results into three parallel arrays (BSSID, SSID, signal level) and
 * reports them for the request, unless it was cancelled. A null list gives empty arrays.
 */
package ru.yandex;

import android.net.wifi.ScanResult;

import java.util.List;

import ru.yandex.core.WifiScanRequest;

public class WifiScanListTask implements Runnable
{
    final WifiScanRequest request;
    final List results;

    public WifiScanListTask(WifiScanRequest request, List results)
    {
        this.request = request;
        this.results = results;
    }

    public void run()
    {
        if (request.cancelled)
            return;

        int count = 0;

        // The arrays are sized from the list first, so each index matches one result.
        if (results != null)
            count = results.size();

        String[] bssids = new String[count];
        String[] ssids = new String[count];
        int[] levels = new int[count];

        // count is reused as the write index for the fill loop.
        count = 0;

        if (results != null)
            for (Object wi : results) {
                ScanResult res = (ScanResult)wi;

                // BSSIDs are upper-cased before reporting; SSID and level are passed as they are.
                bssids[count] = res.BSSID.toUpperCase();
                ssids[count] = res.SSID;
                levels[count] = res.level;
                count += 1;
            }

        WifiScanRequest.signal(request.nativeHandle, bssids, ssids, levels);
    }
}
