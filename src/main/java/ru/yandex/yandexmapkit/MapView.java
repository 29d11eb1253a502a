package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The map widget of a layout: it hosts the MapTextureView that draws the map.
 */
public class MapView extends FrameLayout {
    private final MapTextureView textureView;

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
}
