package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The map widget of a layout: it hosts the MapTextureView that draws the map. A TextureView gets
 * no surface in a window drawn in software; there the map view starts the map at its own size
 * and draws each frame itself.
 */
public class MapView extends FrameLayout {
    private final MapTextureView textureView;
    private boolean drawsItself;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new MapTextureView(context, this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MapController getMapController() {
        return textureView.getMapController();
    }

    /**
     * Whether all map views share one tile cache; each has its own.
     */
    public static boolean isShareMemory() {
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isHardwareAccelerated() || w <= 0 || h <= 0) {
            return;
        }
        if (drawsItself) {
            textureView.onSurfaceTextureSizeChanged(null, w, h);
        } else {
            drawsItself = true;
            textureView.onSurfaceTextureAvailable(null, w, h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawsItself) {
            textureView.drawFrame(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (drawsItself) {
            drawsItself = false;
            textureView.onSurfaceTextureDestroyed(null);
        }
        super.onDetachedFromWindow();
    }
}
