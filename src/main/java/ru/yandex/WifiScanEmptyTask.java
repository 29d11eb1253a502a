/*
 * Answers a scan request with an empty result, three zero-length arrays, unless the request was
 * cancelled.
 */
package ru.yandex;

import ru.yandex.core.WifiScanRequest;

public class WifiScanEmptyTask implements Runnable
{
    final WifiScanRequest request;

    public WifiScanEmptyTask(WifiScanRequest request)
    {
        this.request = request;
    }

    public void run()
    {
        if (request.cancelled)
            return;

        WifiScanRequest.signal(request.nativeHandle, new String[0], new String[0], new int[0]);
    }
}
