package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The map widget of a layout: it hosts the MapTextureView that draws the map. The map starts
 * with the view's first size rather than waiting for the TextureView's surface, which a window
 * drawn in software never gives; on a software canvas the map view draws each frame itself.
 */
public class MapView extends FrameLayout {
    private final MapTextureView textureView;
    private boolean startedHere;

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
        if (textureView.isAvailable() || w <= 0 || h <= 0) {
            return;
        }
        if (startedHere) {
            textureView.onSurfaceTextureSizeChanged(null, w, h);
        } else {
            startedHere = true;
            textureView.onSurfaceTextureAvailable(null, w, h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (startedHere && !canvas.isHardwareAccelerated()) {
            textureView.drawFrame(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (startedHere) {
            startedHere = false;
            textureView.onSurfaceTextureDestroyed(null);
        }
        super.onDetachedFromWindow();
    }
}
