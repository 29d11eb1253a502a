// Stand-in for the native map core's application bridge (ru.yandex.core.CoreApplication): the
// kit draws without the native engine, so every call does nothing.
package ru.yandex.core;

import android.content.Context;

import ru.yandex.yandexmapkit.MapsCoreApplicationParams;

public final class CoreApplication {

    public static void initOnce(Context context, MapsCoreApplicationParams params) {
    }

    public static void deliverEvents() {
    }

    public static void registerCurrentThread() {
    }

    public static void unregisterCurrentThread() {
    }

    public static void registerCurrentThreadAsMain() {
    }

    public static void unregisterCurrentThreadAsMain() {
    }

    public static void redraw() {
    }
}
