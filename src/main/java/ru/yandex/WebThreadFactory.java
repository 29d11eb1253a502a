/*
 * Creates threads named "Web thread N" whose tasks run wrapped in RegisteringRunnable, so each
 * thread is registered with CoreApplication.
 */
package ru.yandex;

import java.util.concurrent.ThreadFactory;

public class WebThreadFactory implements ThreadFactory
{
    private static volatile int count = 0;

    public Thread newThread(Runnable r)
    {
        Thread t = new Thread(new RegisteringRunnable(r));
        // The counter is static, so numbering continues across all factory instances.
        count += 1;

        t.setName("Web thread " + count);
        return t;
    }
}
