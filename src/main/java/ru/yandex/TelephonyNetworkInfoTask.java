/*
 * Collects the current cell information and reports the cell id, area code and network codes for a
 * request, doing nothing if it was cancelled.
 */
package ru.yandex;

import android.content.Context;

import ru.yandex.core.TelephonyNetworkInfoRequest;

public class TelephonyNetworkInfoTask implements Runnable
{
    final TelephonyNetworkInfoRequest request;
    final Context context;

    public TelephonyNetworkInfoTask(TelephonyNetworkInfoRequest request, Context context)
    {
        this.request = request;
        this.context = context;
    }

    public void run()
    {
        if (request.cancelled)
            return;
        // Collected inside run, so the values reflect the moment the task executes rather than
        // when it was created.
        final CellInfo cell = CellInfo.collect(context);
        TelephonyNetworkInfoRequest.signal(request.nativeHandle, cell.cellId, cell.lac, cell.mnc, cell.mcc);
    }
}
