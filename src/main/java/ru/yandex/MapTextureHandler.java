package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapTextureView;

/**
 * Runs the map view's repaint and quit messages on its "ymm-main" looper.
 */
public final class MapTextureHandler extends Handler {
    private final MapTextureView view;

    public MapTextureHandler(MapTextureView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MapTextureView.MSG_REPAINT:
                view.doRepaint();
                break;
            case MapTextureView.MSG_QUIT:
                view.doQuit();
                break;
            default:
                break;
        }
    }
}
