package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * While button.off is false and button.level is 5, it flips drawables[5] between levels 0 and 1
 * every 750 ms.
 */
public class JamsButtonBlinker implements Runnable {
    final JamsButton button;

    public JamsButtonBlinker(JamsButton but) {
        button = but;
    }

    @Override
    public void run() {
        if (!button.off && button.level == 5) {
            LevelListDrawable drawable = (LevelListDrawable) button.drawables[5];
            button.blinkPhase = 1 - button.blinkPhase;
            drawable.setLevel(button.blinkPhase);
            button.handler.postDelayed(this, 750L);
        }

    }
}
