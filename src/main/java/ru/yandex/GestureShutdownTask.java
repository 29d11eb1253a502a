/*
 * Runnable that passes the stored native handle to KDSurfaceView.shutdownGestureRecognizers when
 * it runs.
 */
package ru.yandex;

import ru.yandex.core.KDSurfaceView;

public final class GestureShutdownTask implements Runnable
{
    long handle = 0;

    public GestureShutdownTask(long handle)
    {
        this.handle = handle;
    }

    public void run()
    {
        KDSurfaceView.shutdownGestureRecognizers(handle);
    }
}
