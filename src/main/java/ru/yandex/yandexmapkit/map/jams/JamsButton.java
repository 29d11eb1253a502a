package ru.yandex.yandexmapkit.map.jams;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import ru.yandex.JamsButtonBlinker;
import ru.yandex.SemaphoreState;

/**
 * State of the jams (semaphore) button; the kit builds no such button on its own.
 * JamsButtonBlinker reads the fields: the drawables per level (drawables[5] blinks), the state
 * level, the blink phase, the handler that schedules the blink, and whether the button is off.
 */
public class JamsButton {
    public Drawable[] drawables = new Drawable[6];
    public int level;
    public int blinkPhase;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean off;

    public void setState(SemaphoreState state) {
        level = state.level;
        if (level == 5 && drawables[5] != null) {
            handler.post(new JamsButtonBlinker(this));
        }
    }
}
