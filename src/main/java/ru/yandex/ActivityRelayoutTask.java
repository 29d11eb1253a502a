/*
 * Runnable that marks the activity's window view as needing layout and then asks for a new layout
 * pass.
 */
package ru.yandex;

import ru.yandex.core.KDActivity;

public class ActivityRelayoutTask implements Runnable
{
    final KDActivity activity;

    public ActivityRelayoutTask(KDActivity activity)
    {
        this.activity = activity;
    }

    public void run()
    {
        activity.window.forceLayout();
        activity.window.requestLayout();
    }
}
