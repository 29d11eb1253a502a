/*
 * Wraps a task so that its thread is registered with CoreApplication while the task runs and
 * unregistered afterwards.
 */
package ru.yandex;

import ru.yandex.core.CoreApplication;

class RegisteringRunnable implements Runnable
{
    final Runnable runnable;

    RegisteringRunnable(Runnable runnable)
    {
        this.runnable = runnable;
    }

    public void run()
    {
        CoreApplication.registerCurrentThread();

        runnable.run();

        // Not reached if the wrapped task throws.
        CoreApplication.unregisterCurrentThread();
    }
}
