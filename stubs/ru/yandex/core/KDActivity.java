// Stand-in for the native core's activity (ru.yandex.core.KDActivity): only its window view.
package ru.yandex.core;

import android.view.View;

public class KDActivity {
    public View window;
}
