package ru.yandex.yandexmapkit.map.jams;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import ru.yandex.JamsButtonBlinker;
import ru.yandex.SemaphoreState;

/**
 * State of the jams (semaphore) button; the kit builds no such button on its own. The one-letter
 * fields are the names JamsButtonBlinker reads: a the level drawables (a[5] blinks), b the state
 * level, c the blink phase, d the handler that schedules the blink, e whether the button is off.
 */
public class JamsButton {
    public Drawable[] a = new Drawable[6];
    public int b;
    public int c;
    public final Handler d = new Handler(Looper.getMainLooper());
    public boolean e;

    public void setState(SemaphoreState state) {
        b = state.level;
        if (b == 5 && a[5] != null) {
            d.post(new JamsButtonBlinker(this));
        }
    }
}
