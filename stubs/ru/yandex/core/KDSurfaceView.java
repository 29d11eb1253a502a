// Stand-in for the native core's GL surface view (ru.yandex.core.KDSurfaceView): only the flags
// and the call its callers use.
package ru.yandex.core;

public class KDSurfaceView {
    public boolean isContext;
    public boolean isRedrawRequired;
    public boolean isContextLost;

    public static void shutdownGestureRecognizers(long handle) {
    }
}
