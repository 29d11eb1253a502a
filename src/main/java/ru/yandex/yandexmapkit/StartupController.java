package ru.yandex.yandexmapkit;

import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.StartupInfo;

/**
 * Tells listeners when a startup answer has arrived.
 */
public class StartupController {

    public interface StartupListener {
        void onStartup(StartupInfo info);
    }

    private final CopyOnWriteArrayList<StartupListener> listeners = new CopyOnWriteArrayList<StartupListener>();

    public void addStartupListener(StartupListener listener) {
        listeners.add(listener);
    }

    /**
     * The answer's content is not read: the kit's layers and servers are fixed.
     */
    public void onStartupReady(InputStream in) {
        StartupInfo info = new StartupInfo();
        for (StartupListener listener : listeners) {
            listener.onStartup(info);
        }
    }
}
