package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.JamsInformer;
import ru.yandex.LocaleUtils;
import ru.yandex.MapKitConfig;
import ru.yandex.MapRotator;
import ru.yandex.TileDownloader;
import ru.yandex.TileLoader;
import ru.yandex.TileManager;
import ru.yandex.TrafficJamOverlay;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.map.jams.JamsButton;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Drives one map: the camera, the tile pipeline (TiledSurface, TileManager, TileLoader,
 * TileDownloader), the overlays and balloon, and the gestures of its view.
 */
public class MapController {
    // MapEvent codes
    public static final int MSG_MOVE_END = 3;
    public static final int MSG_ZOOM_END = 6;

    /**
     * Map, satellite and people's map, in the order the app picks them by index.
     */
    public final List<MapLayer> mapLayers = new ArrayList<MapLayer>();

    // built-in buttons and jams; the kit creates none of them
    public View zoomInButton, zoomOutButton, findMeButton, screenButtons;
    public JamsButton semaphoreButton;
    public TrafficJamOverlay jams;

    public final MapModel mMapModel;
    public final OverlayManager mOverlayManager;

    private final MapViewInterface view;
    private final MapView mapView;
    private final Context context;
    private final MapRotator mapRotator;
    private final TileLoader tileLoader;
    private final TileManager tileManager;
    private final TileDownloader tileDownloader;
    private final TiledSurface tiledSurface;
    private final Downloader downloader;
    private final StartupController startupController = new StartupController();
    private final CopyOnWriteArrayList<OnMapListener> mapListeners = new CopyOnWriteArrayList<OnMapListener>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private volatile int width, height;
    private volatile BalloonItem balloon;
    private boolean moved;
    private boolean started;

    public MapController(MapViewInterface view, MapView mapView) {
        this.view = view;
        this.mapView = mapView;
        this.context = mapView.getContext();
        mapLayers.add(new MapLayer(1, "map"));
        mapLayers.add(new MapLayer(2, "sat"));
        mapLayers.add(new MapLayer(3, "pmap"));
        mMapModel = new MapModel();
        mapRotator = new MapRotator(this);
        tileLoader = new TileLoader(context, LocaleUtils.getLocaleTag());
        tileManager = new TileManager(tileLoader, this);
        tileLoader.setListener(tileManager);
        tileDownloader = new TileDownloader(this, getApiKey());
        tiledSurface = new TiledSurface(this, mMapModel, tileManager);
        downloader = new Downloader(getApiKey());
        mOverlayManager = new OverlayManager(this);
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            double unitsPerPixel = 1 / pixelsPerUnit();
            synchronized (mMapModel) {
                mMapModel.setXY(mMapModel.getX() + Math.round(distanceX * unitsPerPixel),
                        mMapModel.getY() + Math.round(distanceY * unitsPerPixel));
            }
            moved = true;
            notifyRepaint();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return mOverlayManager.onSingleTapUp(e.getX(), e.getY());
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mOverlayManager.onLongPress(e.getX(), e.getY());
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            zoomIn();
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mMapModel.setZoomCurrent(mMapModel.getZoomCurrent() + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
            notifyRepaint();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            cameraChanged(MSG_ZOOM_END);
        }
    };

    /**
     * Screen pixels per world unit at the current zoom.
     */
    private double pixelsPerUnit() {
        return Tile.getFactorSizeTile() * Tile.getFactorScaleTile() / Math.pow(2, 23 - mMapModel.getZoomCurrent());
    }

    private void cameraChanged(int msg) {
        notifyRepaint();
        GeoPoint center = getMapCenter();
        MapEvent event = new MapEvent(msg, center.getLat(), center.getLon());
        for (OnMapListener listener : mapListeners) {
            listener.onMapActionEvent(event);
        }
    }

    private void moveTo(GeoPoint geoPoint) {
        Point point = CoordConversion.toXY(geoPoint, null);
        mMapModel.setXY(point.x, point.y);
    }

    // lifecycle, called by MapTextureView

    /**
     * Once per start: MapView may have started the map before the surface comes.
     */
    public synchronized void startAll() {
        if (!started) {
            started = true;
            tiledSurface.startRendering();
            tileDownloader.start();
        }
    }

    public synchronized void stopAll() {
        started = false;
        tiledSurface.stopRendering();
        tileDownloader.destroy();
    }

    public void surfaceCreated() {
        tiledSurface.requestRepaint();
    }

    public void surfaceDestroyed() {
        // tiles, overlays and the balloon outlive the surface
    }

    public void sizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        tiledSurface.setViewSize(width, height);
    }

    public void drawMap(Canvas canvas) {
        tiledSurface.draw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP && moved) {
            moved = false;
            cameraChanged(MSG_MOVE_END);
        }
        return true;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    public void notifyRepaint() {
        view.notifyRepaint();
    }

    // camera

    public void setZoomCurrent(float zoom) {
        mMapModel.setZoomCurrent(zoom);
        cameraChanged(MSG_ZOOM_END);
    }

    public float getZoomCurrent() {
        return mMapModel.getZoomCurrent();
    }

    public void zoomIn() {
        setZoomCurrent(getZoomCurrent() + 1);
    }

    public void zoomOut() {
        setZoomCurrent(getZoomCurrent() - 1);
    }

    public void setPositionNoAnimationTo(GeoPoint geoPoint) {
        moveTo(geoPoint);
        cameraChanged(MSG_MOVE_END);
    }

    public void setPositionNoAnimationTo(GeoPoint geoPoint, int zoom) {
        moveTo(geoPoint);
        mMapModel.setZoomCurrent(zoom);
        cameraChanged(MSG_MOVE_END);
    }

    /**
     * The kit has no camera animation: the map goes to the point at once.
     */
    public void setPositionAnimationTo(GeoPoint geoPoint) {
        setPositionNoAnimationTo(geoPoint);
    }

    public GeoPoint getMapCenter() {
        return CoordConversion.toLL(new Point(mMapModel.getX(), mMapModel.getY()));
    }

    /**
     * The same placement TiledSurface draws tiles with: the map centre at the view's centre.
     */
    public ScreenPoint getScreenPoint(GeoPoint geoPoint) {
        Point point = CoordConversion.toXY(geoPoint, null);
        double scale = pixelsPerUnit();
        return new ScreenPoint((float) ((width >> 1) - (mMapModel.getX() - point.x) * scale),
                (float) ((height >> 1) - (mMapModel.getY() - point.y) * scale));
    }

    public GeoPoint getGeoPoint(ScreenPoint screenPoint) {
        double scale = pixelsPerUnit();
        return CoordConversion.toLL(new Point(
                mMapModel.getX() + Math.round((screenPoint.getX() - (width >> 1)) / scale),
                mMapModel.getY() + Math.round((screenPoint.getY() - (height >> 1)) / scale)));
    }

    public void addMapListener(OnMapListener listener) {
        mapListeners.addIfAbsent(listener);
    }

    public void removeMapListener(OnMapListener listener) {
        mapListeners.remove(listener);
    }

    // layers

    public List<MapLayer> getListMapLayer() {
        return mapLayers;
    }

    public void setCurrentMapLayer(MapLayer layer) {
        tiledSurface.setLayerId(layer.layerId);
        notifyRepaint();
    }

    public MapLayer getMapLayerByLayerId(int layerId) {
        synchronized (mapLayers) {
            for (MapLayer layer : mapLayers) {
                if (layer.layerId == layerId) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * The layer drawn over the others, if any; the kit has none.
     */
    public MapLayer getServiceMapLayer() {
        synchronized (mapLayers) {
            for (MapLayer layer : mapLayers) {
                if (layer.isService) {
                    return layer;
                }
            }
        }
        return null;
    }

    /**
     * Whether the tile is in the grid on screen now.
     */
    public boolean isTileVisible(Tile tile) {
        return tile.visible && tile.zoom == mMapModel.getZoom() && tile.type == tiledSurface.getLayerId();
    }

    public boolean isNightMode() {
        return false;
    }

    public String getApiKey() {
        return MapKitConfig.getDefaultToken();
    }

    // balloon

    public void showBalloon(BalloonItem item) {
        hideBalloon();
        item.inflateView(context);
        if (item.getOnBalloonListener() != null) {
            item.getOnBalloonListener().onBalloonShow(item);
        }
        item.layoutView();
        balloon = item;
        notifyRepaint();
    }

    public void hideBalloon() {
        BalloonItem item = balloon;
        if (item != null) {
            balloon = null;
            if (item.getOnBalloonListener() != null) {
                item.getOnBalloonListener().onBalloonHide(item);
            }
            notifyRepaint();
        }
    }

    BalloonItem getBalloon() {
        return balloon;
    }

    // parts

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public TiledSurface getTiledSurface() {
        return tiledSurface;
    }

    public TileManager getTileStorage() {
        return tileManager;
    }

    public TileDownloader getTileDownloader() {
        return tileDownloader;
    }

    public MapRotator getMapRotator() {
        return mapRotator;
    }

    public MapModel getMapModel() {
        return mMapModel;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public StartupController getStartupController() {
        return startupController;
    }

    public Context getContext() {
        return context;
    }

    public MapView getMapView() {
        return mapView;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The kit shows no jams button, so the informer goes nowhere.
     */
    public void jamsInformerIsUpdated(JamsInformer informer) {
    }

    public void setJamsVisible(boolean visible) {
        if (jams != null) {
            jams.setVisible(visible);
        }
    }
}
