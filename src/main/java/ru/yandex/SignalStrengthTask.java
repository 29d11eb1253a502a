/*
 * Replies to a signal strength request through its native handle with the latest known strength,
 * unless the request was cancelled.
 */
package ru.yandex;

import ru.yandex.core.SignalStrengthRequest;

public class SignalStrengthTask implements Runnable
{
    final SignalStrengthRequest request;

    public SignalStrengthTask(SignalStrengthRequest request)
    {
        this.request = request;
    }

    public void run()
    {
        if (request.cancelled)
            return;

        // Both values are static fields shared by all requests; when no strength is known yet, the
        // reply is false with 99.
        if (SignalStrengthRequest.lastSignalStrengthKnown)
            SignalStrengthRequest.signal(request.nativeHandle, true, SignalStrengthRequest.lastSignalStrength);
        else
            SignalStrengthRequest.signal(request.nativeHandle, false, 99);
    }
}
