/*
 * Holds a controller and a SemaphoreState from construction, and when run sets that state on the
 * controller's semaphore button.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.MapController;

public class SemaphoreUpdateTask implements Runnable
{

    final MapController controller;
    final SemaphoreState state;

    public SemaphoreUpdateTask(MapController controller, SemaphoreState state)
    {
        this.controller = controller;
        this.state = state;
    }

    @Override
    public void run()
    {
        controller.semaphoreButton.setState(state);
    }
}
