package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

/**
 * While button.e is false and button.b is 5, it flips the level of drawable a[5] between 0 and 1
 * every 750 ms.
 */
public class JamsButtonBlinker implements Runnable {
    final JamsButton button;

    public JamsButtonBlinker(JamsButton but) {
        button = but;
    }

    @Override
    public void run() {
        if (!button.e && button.b == 5) {
            LevelListDrawable drawable = (LevelListDrawable) button.a[5];
            button.c = 1 - button.c;
            drawable.setLevel(button.c);
            button.d.postDelayed(this, 750L);
        }

    }
}
