/*
 * Keeps a grid of map tiles for the current view, draws it onto a canvas, and runs a background
 * thread that renders tiles waiting in a queue. updateTiles reads position, zoom and rotation from
 * the model under its lock, then lays out the tile grid and its pixel offsets. It fetches tiles
 * from the tile manager and passes each to processTile, which may add it to a circular queue
 * guarded by queueLock; run takes tiles from that queue, renders them and asks the controller to
 * repaint at most every 250 ms. Around a zoom, captureSnapshot saves the grid, draw paints that
 * saved grid scaled by deltaZoom, and afterwards it either fades out over 200 ms or is trimmed as
 * new tiles arrive. Nothing is laid out or drawn until setViewSize sets ready; startRendering and
 * stopRendering start and end the worker thread.
 */
package ru.yandex.yandexmapkit.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.PriorityComparator;
import ru.yandex.SurfaceRenderWorker;
import ru.yandex.TileAnimator;
import ru.yandex.EmptyTile;
import ru.yandex.TileManager;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * The run method is the body of the worker thread that startRendering creates; all other methods
 * run on the caller's thread and share the fields below with it.
 */
public final class TiledSurface implements Runnable {
  public static Bitmap emptyBitmap;
  public static Bitmap noMapBitmap;
  public static final byte[] placeholderBytes = new byte[] { 0x0f, 0x0f, 0x0f };
  private float screenTileSize;		// размер тайла такого же, как он вытянут на экране после скейлинга
  /**
   * viewDiagonal sizes the square tile arrays in setViewSize so that a rotated view still fits
   * inside the grid.
   */
  private int viewWidth, viewHeight, viewDiagonal;
  private int zoomLevel;
  private int mapX, mapY;
  /**
   * zooming and dissolving are copied from the model on each updateTiles; wasZooming marks the
   * first update after a zoom ends; dissolveStarted lets processTile and run fill unloaded tiles
   * by enlarging pieces of the snapshot.
   */
  private boolean ready, zooming, dissolving, wasZooming, dissolveStarted = false;
  /**
   * 0 means no snapshot is shown; updateTiles sets 2 when a zoom's deltaZoom is above 0.1 and 1
   * otherwise, and the two values end the snapshot in different ways.
   */
  private int dissolveState = 0;
  private long dissolveStartTime;
  private int tilesAcross, tilesDown, rows, columns;
  /**
   * currentTiles is the row-major grid that draw paints, with columns tiles per row; updateTiles
   * fills nextTiles and then swaps the two arrays.
   */
  private Tile[] currentTiles = new Tile[1];
  private Tile[] nextTiles = new Tile[1];
  private double centerX, centerY;
  private float zoomCurrent;
  private float offsetX, offsetY;
  /**
   * Same Tile objects as currentTiles at the moment of captureSnapshot; entries are set to null
   * one by one as the snapshot is trimmed or dropped.
   */
  private Tile[] snapshotTiles = null;
  private int snapshotCols, snapshotRows;
  /**
   * Map-unit position of the snapshot grid's top-left corner, kept so updateTiles can place the
   * snapshot after the map has moved.
   */
  private double snapshotOffsetX, snapshotOffsetY;
  private float baseTileSize;
  private final TileManager tileProvider;
  private Thread renderThread;
  /**
   * Circular queue: queueTail is the next free slot and queueHead is the tile run is working on or
   * will take next; head equal to tail with a null head slot means empty, with a non-null slot it
   * means full.
   */
  private Tile[] renderQueue = new Tile[50];
  private int queueTail = 0, queueHead = 0;
  private final Object queueLock = new Object();
  private int skipCount = 0, updateCount = 0;
  /**
   * Source rectangle covering a whole tile bitmap of getSizeTile times getFactorScaleTile pixels;
   * reloadResources rebuilds it when those factors change.
   */
  private Rect srcRect = new Rect(0, 0, (int) (Tile.getSizeTile() * Tile.getFactorScaleTile()), (int) (Tile.getSizeTile() * Tile.getFactorScaleTile()));
  private RectF dstRect = new RectF();
  private boolean stopped;
  private TileAnimator tileAnimator;
  private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  public final MapModel mapModel;
  private MapController mapController;
  /**
   * Reused by the render thread for each snapshot piece it enlarges, so it is only touched from
   * run.
   */
  private final Matrix scaleMatrix;

  private EmptyTile[] layerPool = new EmptyTile[50];

  private float cacheTileSize;
  private float cacheOffsetX, cacheOffsetY;
  /**
   * zoomCurrent at the last captureSnapshot; -1 until the first snapshot is taken.
   */
  private float lastZoom = -1;
  private int layerId;
  /**
   * Kept sorted by listenerComparator after every add, and processTile walks it in that order.
   */
  private final List renderListeners = new ArrayList();
  private final Paint overlayPaint;
  private final PriorityComparator listenerComparator = new PriorityComparator();

  /**
   * stopRendering notifies this monitor so that any thread waiting on it wakes and can see
   * stopped.
   */
  private Object waitLock = new Object();

  public TiledSurface(MapController mapController, MapModel model, TileManager tileManager) {
    new Paint();
    new SurfaceRenderWorker(this);
    overlayPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    overlayPaint.setAntiAlias(false);
    this.mapController = mapController;
    tileProvider = tileManager;
    mapModel = model;
    // reloadBitmaps reads both mapController and tileProvider, so both must be assigned before
    // this call.
    reloadBitmaps();
    scaleMatrix = new Matrix();
    // The layer id is read under the mapLayers lock; with no layers yet it falls back to 1.
    synchronized (this.mapController.mapLayers) {
      layerId = this.mapController.mapLayers.size() > 0 ? this.mapController.mapLayers.get(0).layerId : 1;
    }
    // ready stays false until setViewSize, so updateTiles returns early and draw paints nothing
    // before the view has a size.
    ready = false;
    tileAnimator = new TileAnimator();
  }

  // Статические методы доступа к внутреннему состоянию поверхности.
  public static int setUpdateCount(TiledSurface surface, int count) {
    surface.updateCount = count;
    return count;
  }

  public static Object getWaitLock(TiledSurface surface) {
    return surface.waitLock;
  }

  public static int getUpdateCount(TiledSurface surface) {
    return surface.updateCount;
  }

  public static int getSkipCount(TiledSurface surface) {
    return surface.skipCount;
  }

  public static EmptyTile[] getLayerPool(TiledSurface surface) {
    return surface.layerPool;
  }

  public static int incrementUpdateCount(TiledSurface surface) {
    // Post-increment: the value returned is the count before it was raised.
    return surface.updateCount++;
  }

  public static boolean isStopped(TiledSurface surface) {
    return surface.stopped;
  }

  public static TileAnimator getTileAnimator(TiledSurface surface) {
    return surface.tileAnimator;
  }

  // Запрашивает тайл и при необходимости ставит его в очередь на отрисовку.
  // Возвращает true, если у тайла пропала картинка.
  private boolean processTile(Tile tile, boolean inactive) {
    // Tiles with invalid coordinates are neither requested nor queued, and the method returns
    // false for them.
    boolean valid = Utils.isValidTile(tile.i, tile.j, tile.zoom);
    if (valid) {
      // && binds tighter than ||, so a tile with state 0 is always requested, even when it is
      // inactive or hidden. States 3, 4 and 5 are requested again only for a visible, active tile
      // with no fetch running.
      if (tile.state == 0 ||
              (tile.state == 5 || tile.state == 3 || tile.state == 4)
                      && (tile.fetchCounter == 0) && tile.visible && !inactive) {
        tileProvider.requestTile(tile);
      }
      // Recorded before the listener and queue steps so the final check can tell whether the tile
      // has lost its image.
      boolean hadImage = tile.getBitmap() != null;
      // A locked tile keeps its layers as they are and is not queued here.
      if (!tile.locked) {
        boolean changed = false;
        // Tiles carrying the no-map image get no listener layers at all.
        if (tile.getBitmap() != noMapBitmap) {
          for (int i = 0; i < renderListeners.size(); i++) {
            TileRenderListener listener = ((TileRenderListener) renderListeners.get(i));
            boolean listenerVisible = listener.isVisible();
            // A hidden listener's layer is removed and a visible listener that needs the tile adds
            // its layer; both mark the tile dirty, but only an added layer counts as changed.
            if (!listenerVisible && tile.removeLayer(listener)) {
              tile.dirty = true;
            } else if (listenerVisible && listener.needsUpdate(tile)) {
              tile.addLayer(listener);
              tile.dirty = true;
              changed = true;
            }
          }
        }
        // The tile is queued when layers changed, it is dirty, states 3 and 5 still lack a bitmap,
        // or a zoom-in dissolve is running and the tile is neither fetching nor already filled
        // from the snapshot (bit 0x04).
        if (changed || tile.dirty ||
                (tile.getBitmap() == null && (tile.state == 3
                        || tile.state == 5))
                || (dissolveStarted
                && tile.fetchCounter == 0 && !((tile.flags & 4) == 4))) {
          enqueueTile(tile);
        }

      }
      // True only when the tile had a bitmap at the start and has none now.
      if (!(!hadImage || tile.getBitmap() != null)) {
        return true;
      }
    }

    return false;
  }

  private boolean hasPendingTiles() {
    synchronized (queueLock) {
      // Reads both indices and the head slot under queueLock so the answer matches one consistent
      // queue state.
      return !(queueTail == queueHead && renderQueue[queueHead] == null);
    }
  }

  private Tile peekTile() {
    synchronized (queueLock) {
      // Returns the head tile without removing it; run clears the slot only after the tile is
      // finished.
      return renderQueue[queueHead];
    }
  }

  // Переводит точку карты в экранные координаты без учёта поворота.
  public PointF toScreenPoint(Point worldPoint) {
    // One screen pixel spans 2^(23 - zoomCurrent) map units before the tile factors apply; with
    // both factors at 1 and zoomCurrent 15, a point 512 units right of the centre lands at
    // viewWidth/2 + 2.
    float pixelsPerUnit = (Tile.getFactorSizeTile() * Tile.getFactorScaleTile()) / (float) Math.pow(2, 23.0f - this.zoomCurrent);
    // Offsets are taken from the view centre, half the width via the shift.
    float x = ((float) (viewWidth >> 1)) - ((float) (mapX - worldPoint.x) * pixelsPerUnit);
    float y = ((float) (this.viewHeight >> 1)) - (pixelsPerUnit * ((float) (mapY - worldPoint.y)));
    return new PointF(x, y);
  }

  // Переводит перемещение на экране в перемещение в координатах карты.
  public Point toWorldDelta(float x, float y, Point worldPoint) {
    if (worldPoint == null) {
      worldPoint = new Point();
    }
    // The inverse of the pixel scale, with no centre offset, because it converts a movement rather
    // than a position.
    float scale = (float) Math.pow(2, 23.0f - this.zoomCurrent);
    float factor = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
    // The screen values are rounded first and the product truncated to long; with both factors at
    // 1 and zoomCurrent 22, x = 10 gives 20 map units.
    worldPoint.x = (long) (Math.round(x) / factor * scale);
    worldPoint.y = (long) (Math.round(y) / factor * scale);
    return worldPoint;
  }

  // Запуск потока подготовки тайлов
  public void startRendering() {
    // Each call starts a new thread and clears stopped so its loop can run.
    stopped = false;
    renderThread = new Thread(this);
    renderThread.setName("ymm-img-creator");
    renderThread.start();
  }

  public synchronized void setLayerId(int layer) {
    // On a real layer change, the snapshot entries are cleared so tiles of the old layer are not
    // drawn over the new one.
    if (layerId != layer && snapshotTiles != null && snapshotTiles.length > 0) {
      for (int i = snapshotTiles.length - 1; i >= 0; i--) {
        snapshotTiles[i] = null;
      }
    }
    layerId = layer;
  }

  /**
   * Задание размера окна.
   *
   * @param width  ширина
   * @param height высота
   */
  public synchronized void setViewSize(int width, int height) {
    // Clamped to at least 1 so later divisions and the diagonal never see a zero size.
    viewWidth = Math.max(width, 1);
    viewHeight = Math.max(height, 1);
    viewDiagonal = (int) Math.round(Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight));
    // Counts in 128-pixel steps with one extra tile, plus one more for a partial tile; a width of
    // 300 gives 2 + 1 + 1 = 4.
    tilesAcross = (width >>> 7) + 1;
    if ((width & 0x7f) > 0) tilesAcross++;
    tilesDown = (height >>> 7) + 1;
    if ((height & 0x7f) > 0) tilesDown++;
    // The diagonal decides the square grid size; a diagonal of 500 gives 3 + 1 + 1 + 1 = 6 rows,
    // so arrays of 36 tiles.
    rows = (viewDiagonal >>> 7) + 1;
    rows++;
    if ((viewDiagonal & 0x7f) > 0) rows++;
    columns = Math.max(tilesAcross, tilesDown);

    // currentTiles is kept unless missing, while nextTiles is reallocated; updateTiles matches
    // their lengths when it swaps them.
    if (currentTiles == null) currentTiles = new Tile[rows * rows];
    nextTiles = new Tile[rows * rows];
    synchronized (queueLock) {
      // The queue grows to four times the grid size when smaller; the new array starts empty, so
      // tiles queued in the old one are dropped.
      if (rows * rows << 2 > renderQueue.length) {
        renderQueue = new Tile[rows * rows << 2];
        queueTail = queueHead = 0;
      }
    }
    // With ready set, the grid is built at once and a repaint is requested so the new size shows
    // without waiting for another update.
    ready = true;
    updateTiles();
    mapController.notifyRepaint();
  }

  //////
  //
  // Рисуем карту.
  //
  //////
  public synchronized void draw(Canvas canvas) {
    // Before setViewSize nothing at all is drawn.
    if (ready) {
      Bitmap bitmap;
      float x, y;
      Rect rect;
      float tileSize = 0.0F;

      // While zooming the grid is skipped and only the background colour is filled; the snapshot
      // below is what shows the map.
      if (zooming) {
        // во время масштабирования заливаем фон
        if (mapController.isNightMode()) {
          canvas.drawColor(Color.BLACK);
        } else {
          canvas.drawColor(Color.WHITE);
        }
      } else {
        // рисуем плитки
        x = offsetX;
        y = offsetY;
        int r = 0; // Row count
        int c = 0; // Column count
        int rowCount = rows;
        int colCount = columns;
        int index = 0;

        // Walks the row-major grid from offsetX/offsetY, one screenTileSize step per tile,
        // resetting x at the start of each row.
        Tile[] lTiles = currentTiles;
        Tile tile;
        RectF rectF = dstRect;
        for (; r < rowCount; ) {
          c = 0;
          for (; c < colCount; ) {
            tile = lTiles[index];
            rectF.top = y;
            rectF.left = x;
            // Each rectangle is half a pixel larger so neighbouring tiles at fractional positions
            // overlap instead of leaving thin gaps.
            rectF.bottom = rectF.top + screenTileSize + 0.5f;
            rectF.right = rectF.left + screenTileSize + 0.5f;
            // The empty image is shown for a missing, unloaded or recycled bitmap, and for a
            // hidden tile unless it carries the no-map image.
            if (tile == null || tile.getBitmap() == null || tile.getBitmap().isRecycled() || (!tile.visible && tile.getBitmap() != noMapBitmap)) {
              bitmap = emptyBitmap;
              rect = srcRect;
              tileSize = screenTileSize;
              canvas.drawBitmap(bitmap, rect, rectF, bitmapPaint);
              c++;
              index++;
              x = x + tileSize;
            } else {
              bitmap = tile.getBitmap();
              rect = srcRect;
              tileSize = screenTileSize;
              canvas.drawBitmap(bitmap, rect, rectF, bitmapPaint);
              c++;
              index++;
              x = x + tileSize;
            }
          }
          r++;
          y += tileSize;
          x = offsetX;
        }
      }

      // The snapshot goes on top of the grid through overlayPaint, whose alpha updateTiles lowers
      // during the fade.
      if (this.dissolveState != 0) {
        // Рисуем снимок сверху с учётом убывающей прозрачности
        x = cacheOffsetX;
        y = cacheOffsetY;
        int r = 0; // Row count
        int c = 0; // Column count
        int index = 0;
        Rect srcRect = this.srcRect;

        RectF rectF = dstRect;
        for (; r < snapshotRows; ) {
          c = 0;
          for (; c < snapshotCols; ) {
            Tile tile = snapshotTiles[index];
            if (tile != null && tile.getBitmap() != null) {
              rectF.top = y;
              rectF.left = x;
              rectF.bottom = rectF.top + cacheTileSize + 0.5f;
              rectF.right = rectF.left + cacheTileSize + 0.5f;
              // Snapshot tiles in use are marked visible and touched in the tile manager's cache
              // while they are drawn.
              tile.visible = true;
              tileProvider.touchInCache(tile);
              canvas.drawBitmap(tile.getBitmap(), srcRect, rectF, overlayPaint);
            }
            c++;
            index++;
            x = x + cacheTileSize;
          }
          r++;
          y = y + cacheTileSize;
          x = cacheOffsetX;
        }
      }
    }
  }

  public void enqueueTile(Tile tile) {
    synchronized (queueLock) {
      int slot = queueTail;
      Tile[] q = renderQueue;
      int length = renderQueue.length;
      // Scans from head to tail for the same tile; reaching the array end sets i to -1 so the
      // increment wraps it to 0, and the head slot is scanned too because run keeps it filled
      // while rendering.
      for (int i = queueHead; i != slot; i++) {
        if (i == length) {
          i = -1;
          continue;
        }
        if (tile == q[i]) {
          return;
        }
      }
      // The tile goes into the tail slot and the tail wraps to 0 at the array end.
      int tail = slot + 1;
      q[slot] = tile;
      if (tail == length) {
        queueTail = 0;
      } else {
        queueTail = tail;
      }
      // Wakes run if it is waiting on queueLock for work.
      queueLock.notifyAll();
    }
  }

  /**
   * Добавление нового рендер-листенера.
   *
   * @param listener рендер-листенер
   */
  public void addTileRenderListener(TileRenderListener listener) {
    renderListeners.add(listener);
    // Sorting after each add keeps the order processTile uses to add and remove layers.
    Collections.sort(renderListeners, listenerComparator);
  }

  // Переводит точку карты в экранные координаты с учётом поворота.
  public PointF toRotatedScreenPoint(Point worldPoint) {
    PointF source = toScreenPoint(worldPoint);
    // Rotation is applied to the unrotated screen point through the map rotator.
    return mapController.getMapRotator().rotateToScreen(source.x, source.y);
  }

  // Переводит экранную точку в координаты карты без учёта поворота.
  public Point screenToWorldPoint(float x, float y, Point worldPoint) {
    if (worldPoint == null) {
      worldPoint = new Point();
    }
    float scale = (float) Math.pow(2, 23.0f - this.zoomCurrent);
    float factor = Tile.getFactorSizeTile() * Tile.getFactorScaleTile();
    // Offsets from the view centre are scaled to map units and added to the map centre; with both
    // factors at 1 and zoomCurrent 20, a point 10 pixels right of centre gives mapX + 80.
    worldPoint.x = (long) ((Math.round(x) - (this.viewWidth >> 1)) / factor * scale) + this.mapX;
    worldPoint.y = (long) ((Math.round(y) - (this.viewHeight >> 1)) / factor * scale) + this.mapY;

    return worldPoint;
  }

  public synchronized void reloadBitmaps() {
    final Resources resources = mapController.getContext().getResources();
    int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
    // The images are static and shared by every instance, so the old ones are recycled before
    // being replaced.
    if (emptyBitmap != null) {
      emptyBitmap.recycle();
    }
    if (noMapBitmap != null) {
      noMapBitmap.recycle();
    }
    // Both resource images are scaled to exactly one tile bitmap size, matching srcRect.
    emptyBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.ymk_empty_image, Tile.bitmapOptions),
            tileSize, tileSize, true);
    noMapBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.ymk_no_map_image, Tile.bitmapOptions),
            tileSize, tileSize, true);
    // In night mode both images are colour-inverted.
    if (mapController.isNightMode()) {
      emptyBitmap = Utils.invertColors(emptyBitmap);
      noMapBitmap = Utils.invertColors(noMapBitmap);
    }
    // The tile manager's emptyTile shows the no-map image, which is why draw and processTile treat
    // that bitmap as a special case.
    tileProvider.emptyTile.setBitmap(noMapBitmap);
  }

  public boolean isTileVisible(int i, int j) {
    if (i < 0 || j < 0) {
      return false;
    }
    float scaleFactor = Tile.getFactorScaleTile();
    float sizeFactor = Tile.getFactorSizeTile();
    // Tile size on screen at the fractional zoom; half of it moves the test point from the tile
    // corner to the tile centre.
    float maxTileSize = (float) (scaleFactor * ((float) Tile.getSizeTile()) * Math.pow(2.0, zoomCurrent - zoomLevel));
    int borderSize = (int) (maxTileSize / 2.0f);
    float unitsPerPixel = (float) Math.pow(2.0, 23.0f - zoomCurrent);
    // Pixel position of the view's top-left corner at the current zoom.
    long centerPixelX = ((long) (((long) mapX) * sizeFactor * scaleFactor / unitsPerPixel)) - ((long) (viewWidth >> 1));
    long centerPixelY = ((long) (((long) mapY) * sizeFactor * scaleFactor / unitsPerPixel)) - ((long) (viewHeight >> 1));
    // The tile centre relative to the view is rotated into screen space before the rectangle test.
    PointF screenPoint = mapController.getMapRotator().rotateToScreen(((int) (((long) (i * maxTileSize)) - centerPixelX))
            + borderSize, ((int) (((long) (j * maxTileSize)) - centerPixelY)) + borderSize);

    // The rectangle reaches past the view by borderSize and maxTileSize so partly visible tiles
    // still count as visible.
    if (Utils.isInRect(-borderSize, -borderSize, viewWidth + ((int) maxTileSize), viewHeight + ((int) maxTileSize), (int) screenPoint.x, (int) screenPoint.y)) {
      return true;
    } else {
      return false;
    }
  }

  public Point screenToRotatedWorld(float screenX, float screenY, Point point) {
    // The passed point receives the unrotated result, but a new Point holding the rotated one is
    // returned.
    Point worldPoint = screenToWorldPoint(screenX, screenY, point);
    PointF pt = mapController.getMapRotator().rotateBackward(worldPoint.x, worldPoint.y);
    return new Point((long) pt.x, (long) pt.y);
  }

  // пересоздаём фоновые картинки и область исходного тайла
  public void reloadResources() {
    reloadBitmaps();
    // srcRect must follow the tile size used by the images that reloadBitmaps has just rebuilt.
    srcRect = new Rect(0, 0, (int) (Tile.getSizeTile() * Tile.getFactorScaleTile()), (int) (Tile.getSizeTile() * Tile.getFactorScaleTile()));
  }

  public synchronized boolean updateTiles() {
    boolean changed = false;
    try {
      // Before setViewSize there is no grid to lay out, so false is returned.
      if (!ready) {
        return false;
      } else {
        float deltaZoom = 0.0f;
        // All model values are read under the model lock so position, zoom and animation flags
        // come from one consistent state.
        synchronized (this.mapModel) {
          mapController.getMapRotator().updateRotation();
          this.zoomLevel = this.mapModel.getZoom();
          this.mapX = this.mapModel.getX();
          this.mapY = this.mapModel.getY();
          this.zooming = this.mapModel.isZooming();
          deltaZoom = this.mapModel.getDeltaZoom();
          this.dissolving = this.mapModel.isDissolving();
          this.zoomCurrent = this.mapModel.getZoomCurrent();
        }

        float factor = Tile.getFactorScaleTile();
        int tileSize = Tile.getSizeTile();
        float sizeFactor = Tile.getFactorSizeTile();

        // Параметры кэша
        if (dissolveState != 0 || zooming) {
          // The snapshot is stretched by 2^deltaZoom; a deltaZoom of 1 draws each snapshot tile
          // twice its captured size.
          float stretch = (float) Math.pow(2.0, deltaZoom);
          cacheTileSize = baseTileSize * stretch;

          float lastUnitsPerPixel = (float) Math.pow(2.0, 23.0f - lastZoom);
          // Distance from the snapshot corner to the current centre, turned into pixels at the
          // snapshot zoom and stretched, so the snapshot follows both panning and zoom.
          double dx = (((double) this.mapX) * sizeFactor) * factor - this.snapshotOffsetX;
          double dy = (((double) this.mapY) * sizeFactor) * factor - this.snapshotOffsetY;
          this.cacheOffsetX = ((float) (this.viewWidth >> 1)) - (((float) (dx / lastUnitsPerPixel)) * stretch);
          this.cacheOffsetY = ((float) (this.viewHeight >> 1)) - (((float) (dy / lastUnitsPerPixel)) * stretch);
        }

        // начальное масштабирование
        if (zooming) {
          // During the zoom the snapshot is drawn fully opaque, and the grid is not laid out or
          // fetched, so false is returned.
          this.overlayPaint.setAlpha(255);
          this.overlayPaint.setFilterBitmap(true);
          // Above 0.1 the zoom counts as zooming in and later fills tiles from the snapshot;
          // otherwise the snapshot is kept as a backdrop.
          this.dissolveState = deltaZoom > 0.1f ? 2 : 1;
          this.wasZooming = true;
          return false;

        }

        // Цикл анимации.
        if (this.wasZooming) {
          this.wasZooming = false;

          // For state 2 the dissolve timer starts and dissolveStarted lets processTile and run
          // build enlarged pieces.
          if (this.dissolveState == 2) {
            this.dissolveStarted = true; // Флаг показывает, что идёт анимация
            this.dissolveStartTime = System.currentTimeMillis();
          } else {
            dissolveStarted = false;
            // For state 1 the snapshot is dropped at once unless the zoom went out by more than
            // 0.1; note that deltaZoom is read again here outside the model lock.
            if (mapModel.getDeltaZoom() > -0.1f) { // Если не отъезжаем.
              if (snapshotTiles != null) {
                for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                  if (snapshotTiles[i] != null) {
                    snapshotTiles[i].visible = false;
                    snapshotTiles[i] = null;
                  }
                }
              }
              this.dissolveState = 0;
            }
          }

        } else if (this.dissolveState != 0) {
          if (this.dissolving) {
            // The fade is linear over 200 ms; 50 ms gives 255 * 50 / 200 = 63 in long division, so
            // alpha 192.
            long time = System.currentTimeMillis() - this.dissolveStartTime;
            if (time > 200) {
              // After 200 ms the model ends the dissolve and the snapshot is released.
              this.mapModel.stopDissolveMap();

              this.dissolveState = 0;
              this.dissolveStarted = false;

              for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                if (snapshotTiles[i] != null) {
                  snapshotTiles[i].visible = false;
                  snapshotTiles[i] = null;
                }
              }
            } else {
              int alpha = 255 - (int) (255 * time / 200);
              overlayPaint.setAlpha(alpha);
            }
          } else if (this.dissolveState == 1) {
            // A state 1 snapshot is dropped once it has moved entirely outside the view on any
            // side.
            if (this.cacheOffsetX > this.viewWidth
                    || this.cacheOffsetX < -this.snapshotCols * this.cacheTileSize
                    || this.cacheOffsetY < -this.snapshotRows * this.cacheTileSize
                    || this.cacheOffsetY > this.viewHeight) {
              for (int i = snapshotTiles.length - 1; i >= 0; i--) {
                if (snapshotTiles[i] != null) {
                  snapshotTiles[i].visible = false;
                  snapshotTiles[i] = null;
                }
              }
              this.dissolveState = 0;
              this.dissolveStarted = false;
            }
          }
        }


        float unitsPerPixel = (float) Math.pow(2.0, 23.0f - this.zoomCurrent);
        // The map centre in pixels at the current fractional zoom.
        this.centerX = ((((double) this.mapX) * sizeFactor) * factor) / unitsPerPixel;
        this.centerY = ((((double) this.mapY) * sizeFactor) * factor) / unitsPerPixel;

        float scaledTileSize = tileSize * factor;
        // Tile size on screen: a 256-pixel tile at zoomCurrent 10.5 and zoom level 10 is drawn
        // about 362 pixels wide.
        this.screenTileSize = (float) (scaledTileSize * Math.pow(2.0, this.zoomCurrent - this.zoomLevel));

        // Pixel position of the view's top-left corner, the start of the grid when there is no
        // rotation.
        double l = this.centerX - ((double) (this.viewWidth >> 1));
        double t = this.centerY - ((double) (this.viewHeight >> 1));

        // When rotated, the four corners of the view are rotated around the pivot and the grid
        // covers their bounding box.
        if (!this.stopped && this.mapController.getMapRotator().getAngle() != 0.0f) {
          float r = (float) (this.viewWidth + l);
          float b = (float) (this.viewHeight + t);

          ScreenPoint mapCenterInMapCoords = mapController.getMapRotator().getScreenPivot();
          float lf = (float) l;
          float cx = mapCenterInMapCoords.getX() + lf;
          float tf = (float) t;
          float cy = mapCenterInMapCoords.getY() + tf;
          PointF p00 = mapController.getMapRotator().rotateAroundPivot(lf, tf, cx, cy);
          PointF p10 = mapController.getMapRotator().rotateAroundPivot(r, tf, cx, cy);
          PointF p01 = mapController.getMapRotator().rotateAroundPivot(lf, b, cx, cy);
          PointF p11 = mapController.getMapRotator().rotateAroundPivot(r, b, cx, cy);

          l = Math.round(Math.min(
                  Math.min(p00.x, p10.x),
                  Math.min(p01.x, p11.x)));

          r = Math.round(Math.max(
                  Math.max(p00.x, p10.x),
                  Math.max(p01.x, p11.x)));

          t = Math.round(Math.min(
                  Math.min(p00.y, p10.y),
                  Math.min(p01.y, p11.y)));

          b = Math.round(Math.max(
                  Math.max(p00.y, p10.y),
                  Math.max(p01.y, p11.y)));

          // The offset aligns the grid origin to the bounding box's top-left corner, snapped to
          // the tile size.
          this.offsetX = (float) ((this.viewWidth >> 1) - (this.centerX - l) - l % this.screenTileSize);
          this.offsetY = (float) ((this.viewHeight >> 1) - (this.centerY - t) - t % this.screenTileSize);

          float gridRight = (float) ((this.viewWidth >> 1) + (r - this.centerX) + r % this.screenTileSize);
          float gridBottom = (float) ((this.viewHeight >> 1) + (b - this.centerY) + b % this.screenTileSize);

          // The counts come from the bounding box size measured in scaled tile units.
          this.columns = (int) Math.ceil((gridRight - this.offsetX) / scaledTileSize);
          this.rows = (int) Math.ceil((gridBottom - this.offsetY) / scaledTileSize);
        } else {
          // Java remainders keep the sign of l, so a negative l takes off one more tile; l = -100
          // with 256-pixel tiles gives offset 100 - 256 = -156, and firstColumn below becomes -1.
          this.offsetX = -(float) (l % this.screenTileSize) - (l < 0 ? this.screenTileSize : 0);
          this.offsetY = -(float) (t % this.screenTileSize) - (t < 0 ? this.screenTileSize : 0);
          // One extra column and row cover the partial tile at each edge; a width of 1080 with
          // 256-pixel tiles gives 5 + 1 = 6.
          this.columns = ((int) Math.ceil(this.viewWidth / this.screenTileSize)) + 1;
          this.rows = ((int) Math.ceil(this.viewHeight / this.screenTileSize)) + 1;

        }

        // Truncation rounds toward zero, so negative positions subtract one to reach the tile on
        // the left or above.
        int firstColumn = (int) (l / this.screenTileSize) - (l < 0 ? 1 : 0);
        int firstRow = (int) (t / this.screenTileSize) - (t < 0 ? 1 : 0);
        int endColumn = this.columns + firstColumn;
        int endRow = this.rows + firstRow;

        Tile tile;
        int index = 0;
        if (tileProvider != null) {
          for (int row = firstRow; row < endRow; row++) {
            for (int column = firstColumn; column < endColumn; column++) {
              // Tiles fill nextTiles row by row in the same order draw walks them, and each gets
              // its own visibility test.
              tile = this.tileProvider.getTile(column, row, this.zoomLevel, this.layerId);
              tile.visible = isTileVisible(column, row);
              nextTiles[index++] = tile;
            }
          }
        }
        else {
          return false;
        }

        this.mapController.getServiceMapLayer();
        int size = nextTiles.length;
        // Stays true only when every visible tile has bit 0x01 or bit 0x04 set; run sets 0x04 on
        // tiles filled from the snapshot.
        boolean allReadyReceived = true;

        for (int i = 0; i < size; i++) {
          tile = nextTiles[i];
          if (tile == null) {
            continue;
          }
          if (tile.visible) {
            allReadyReceived &= ((tile.flags & 0x01) == 1) ||
                    ((tile.flags & 0x04) == 4);
            // A visible tile still missing its image, or showing the empty image, counts as a
            // change.
            if (tile.getBitmap() == null || tile.getBitmap() == emptyBitmap) {
              changed = true;
            }
            // The non-short-circuit | makes processTile run for every visible tile even once
            // changed is already true.
            changed = this.processTile(tile, false) | changed;
          }
        }

        // Requests made by processTile are sent to the tile manager in one batch.
        this.tileProvider.dispatchTiles();

        if (dissolveState != 0) {
          // Once zooming and the model's dissolve have stopped and every visible tile is ready,
          // state 1 asks the model to start the fade and state 2 simply ends.
          if (!this.dissolving && !this.zooming) {
            if (allReadyReceived) {
              this.dissolveStartTime = System.currentTimeMillis();
              this.dissolveStarted = false;
              if (this.dissolveState == 1) {
                this.mapModel.startDissolveMap();
              } else {
                this.dissolveState = 0;
              }
            } else if (this.dissolveState == 1) {
              // Убираем из снимка тайлы, перекрытые уже загруженными
              float tileLeft;
              float tileTop;
              float tileBottom;
              float tileRight;
              tileLeft = this.offsetX;
              tileTop = this.offsetY;
              int tileIndex = 0;
              for (int row = firstRow; row < endRow; row++) {
                for (int column = firstColumn; column < endColumn; column++) {
                  if ((this.nextTiles[tileIndex].flags & 0x01) == 1) {
                    float snapshotLeft = this.cacheOffsetX;
                    float snapshotTop = this.cacheOffsetY;
                    tileBottom = this.screenTileSize + tileTop;
                    tileRight = this.screenTileSize + tileLeft;
                    int snapshotRow = 0;
                    int index2 = 0;
                    if (this.snapshotTiles != null) {

                      while (snapshotRow < this.snapshotRows) {
                        for (int snapshotColumn = 0; snapshotColumn < this.snapshotCols; snapshotColumn++) {
                          Tile tile2 = this.snapshotTiles[index2];
                          if (tile2 != null && tile2.getBitmap() != null) {
                            // Each snapshot tile is shrunk by 2 pixels per side before the
                            // containment test, so rounding at the edges does not keep it alive.
                            float top = (int) (snapshotTop + 2.0f);
                            int bottom = (int) (this.cacheTileSize + top - 4.0f);
                            float left = (int) (snapshotLeft + 2.0f);
                            int right = (int) (this.cacheTileSize + left - 4.0f);
                            if (top > tileTop && left > tileLeft && bottom < tileBottom && right < tileRight) {
                              tile2.visible = false;
                              this.snapshotTiles[index2] = null;
                            }
                          }
                          index2++;
                          snapshotLeft += this.cacheTileSize;
                        }
                        snapshotRow++;
                        snapshotLeft = this.cacheOffsetX;
                        snapshotTop += this.cacheTileSize;
                      }
                    }
                  }
                  tileIndex++;
                  tileLeft += this.screenTileSize;
                }
                tileLeft = this.offsetX;
                tileTop += this.screenTileSize;
              }

              // When no snapshot tile with a bitmap is left, the snapshot stage ends.
              boolean finish = true;

              if (this.snapshotTiles != null) {
                for (int i = this.snapshotTiles.length - 1; i >= 0; i--) {
                  if (this.snapshotTiles[i] != null && this.snapshotTiles[i].getBitmap() != null) {
                    finish = false;
                    break;
                  }
                }
              }

              if (finish) {
                this.dissolveState = 0;
                this.dissolveStarted = false;
              }
            }
          }
        }

        // Tiles that were drawn last time but are not in the new grid (same i, j, zoom and type)
        // are marked invisible; the manager's emptyTile is skipped.
        for (int i = this.currentTiles.length - 1; i >= 0; i--) {
          tile = this.currentTiles[i];
          if (tile != null && tile.getBitmap() != null && tile != this.tileProvider.emptyTile) {
            boolean absent = true;

            for (int j = size - 1; j >= 0; j--) {
              Tile tile2 = nextTiles[j];
              if (tile2 != null && tile.i == tile2.i && tile.j == tile2.j && tile.zoom == tile2.zoom && tile.type == tile2.type) {
                absent = false;
                break;
              }
            }

            if (absent) {
              tile.visible = false;
            }
          }
        }

        // Подгружаем тайлы по краям видимой области
        int column = firstColumn - 1;
        int row = firstRow - 1;
        while (row < endRow + 1) {
          processTile(tileProvider.getTile(column, row, zoomLevel, layerId), true);
          processTile(tileProvider.getTile(endColumn, row, this.zoomLevel, this.layerId), true);
          row++;
        }
        for (column = firstColumn; column < endColumn; column++) {
          processTile(tileProvider.getTile(column, firstRow - 1, zoomLevel, layerId), true);
          processTile(tileProvider.getTile(column, endRow, zoomLevel, layerId), true);
        }
        // The ring's requests are sent in a second batch.
        this.tileProvider.dispatchTiles();
        // The old grid is reallocated to the new length or cleared, so after the swap nextTiles is
        // an empty array ready for the next update.
        if (this.currentTiles.length != this.nextTiles.length) {
          this.currentTiles = new Tile[this.nextTiles.length];
        } else {
          for (int i = this.currentTiles.length - 1; i >= 0; i--) {
            this.currentTiles[i] = null;
          }
        }

        Tile[] temp = this.currentTiles;
        this.currentTiles = this.nextTiles;
        this.nextTiles = temp;

        return changed;
      }
    } catch (Exception e) {
      // On any exception the grid is not swapped and the changed value reached so far is returned.
      return changed;
    }
  }

  public int getLayerId() {
    return this.layerId;
  }

  public void requestRepaint() {
    if (mapController != null) {
      this.mapController.notifyRepaint();
    }
  }

  // Стопорим поток прорисовки
  public Thread stopRendering() {
    // Sets the flag first, then wakes both monitors so a waiting thread sees it; the thread is
    // returned so the caller can wait for it to finish.
    stopped = true;
    synchronized (queueLock) {
      queueLock.notifyAll();
    }
    synchronized (waitLock) {
      waitLock.notifyAll();
    }
    return renderThread;
  }

  /**
   * При масштабировании будем рисовать из снимка.
   * */
  public void captureSnapshot() {
    // Ignored while the model is zooming, so a zoom already in progress keeps the snapshot taken
    // before it.
    if (!this.mapModel.isZooming()) {
      this.dissolveStarted = false;
      // Refreshes the grid first so the snapshot matches the current view.
      updateTiles();
      Tile[] currentTiles = this.currentTiles;
      // Tiles of a previous snapshot are hidden before it is replaced.
      if (this.snapshotTiles != null) {
        for (int i = 0; i < this.snapshotTiles.length; i++) {
          if (this.snapshotTiles[i] != null) {
            this.snapshotTiles[i].visible = false;
          }
        }
      }
      // Copies the array, not the tiles, so the snapshot and the grid share Tile objects.
      this.snapshotTiles = new Tile[currentTiles.length];
      System.arraycopy(currentTiles, 0, this.snapshotTiles, 0, currentTiles.length);
      this.snapshotCols = this.columns;
      this.snapshotRows = this.rows;
      this.lastZoom = this.zoomCurrent;
      float unitsPerPixel = (float) Math.pow(2.0, 23.0f - this.zoomCurrent);
      // Pixel position of the grid's top-left corner, converted to map units with the zoom at
      // capture time; updateTiles uses it to place the snapshot.
      this.snapshotOffsetX = (this.centerX - ((double) (this.viewWidth >> 1))) + ((double) this.offsetX);
      this.snapshotOffsetX *= (double) unitsPerPixel;
      this.snapshotOffsetY = (this.centerY - ((double) (this.viewHeight >> 1))) + ((double) this.offsetY);
      this.snapshotOffsetY *= (double) unitsPerPixel;
      // The tile size at capture, which updateTiles stretches by 2^deltaZoom.
      this.baseTileSize = this.screenTileSize;
    }
  }

  public float getZoomCurrent() {
    return this.zoomCurrent;
  }

  public synchronized void clearTiles() {
    if (this.tileProvider != null) {
      // The tile manager is reset, and both grids are emptied, so draw shows empty tiles until the
      // next update.
      this.tileProvider.reset();
    }
    for (int i = 0; i < this.currentTiles.length; i++) {
      this.currentTiles[i] = null;
    }
    for (int i = 0; i < this.nextTiles.length; i++) {
      this.nextTiles[i] = null;
    }
  }

  public void removeTileRenderListener(TileRenderListener tileRenderListener) {
    // The cache is walked with the listener before it is dropped from the list.
    tileProvider.getCache().forEachTile(tileRenderListener);
    renderListeners.remove(tileRenderListener);
  }

  @Override
  public void run() {
    long lastRepaint = 0;
    boolean repaint = false;

    // Цикл прорисовки
    while (!stopped) {
      try {
        // Keeps rendering queued tiles until the queue is empty or stopping is requested.
        while (!stopped && hasPendingTiles()) {
          Tile tile = peekTile();

          if (tile != null) {

            byte loadStatus = tile.flags;
            byte fetchCounter = tile.fetchCounter;
            boolean isProcessed = false;

            // Renders when a tile filled from the snapshot has fetchCounter 1, when a fetch is
            // running without bit 0x01, or when the tile itself reports it needs rendering.
            if (((loadStatus & 0x04) == 4) && fetchCounter == 1
                    || (loadStatus & 0x01) != 0x01 && tile.fetchCounter != 0
                    || tile.needsRender()) {
              isProcessed |= Tile.render(tile);
              tile.dirty = false;
            }

            // During a zoom-in dissolve, a tile not being fetched and not yet filled gets a piece
            // of the snapshot tile that covers it.
            if (dissolveStarted && tile.fetchCounter == 0 && !((tile.flags & 0x04) == 4)) {
              // try scaling it up
              Tile[] snapshotTiles = this.snapshotTiles;
              // The difference is taken against the integer part of the snapshot zoom; 8 or more
              // levels are skipped.
              int zoomLevelDiff = tile.zoom - ((int) this.lastZoom);
              // если разница меньше 8, берём часть тайла из снимка
              if (zoomLevelDiff < 8) {
                // The covering snapshot tile is found by shifting; with a difference of 2, tile i
                // = 13 lies inside snapshot tile 3.
                int i = tile.i >> zoomLevelDiff;
                int j = tile.j >> zoomLevelDiff;

                if (snapshotTiles != null) {
                  for (int snapshotTileI = snapshotTiles.length - 1; snapshotTileI >= 0; snapshotTileI--) {
                    Tile snapshotTile = snapshotTiles[snapshotTileI];
                    if (snapshotTile != null && snapshotTile.i == i && snapshotTile.j == j) {
                      // When the new tile has layers, the snapshot tile is rendered first so its
                      // bitmap includes its layer data.
                      if (tile.layerCount != 0 && snapshotTile.getLayerData() != null) {
                        Tile.render(snapshotTile);
                      }
                      Bitmap bitmap = snapshotTile.getBitmap();
                      if (bitmap != null && bitmap != emptyBitmap) {
                        // The piece is the tile size shifted by the difference; with a difference
                        // of 2, i = 13 and 256-pixel tiles, the 64-pixel piece starts at x = (13 &
                        // 3) * 64 = 64 and is scaled by 4.
                        int tileSize = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile()) >> zoomLevelDiff;
                        int cutStepX = (tile.i & ((1 << zoomLevelDiff) - 1)) * tileSize;
                        int cutStepY = (tile.j & ((1 << zoomLevelDiff) - 1)) * tileSize;
                        float scale = (float) Math.pow(2, zoomLevelDiff);

                        scaleMatrix.setScale(scale, scale);

                        Bitmap scaledBitmap = null;
                        try {
                          scaledBitmap = Bitmap.createBitmap(bitmap, cutStepX, cutStepY, tileSize, tileSize,
                                  scaleMatrix, true);
                        } catch (Exception e2) {
                        }
                        if (scaledBitmap != null) {
                          tile.setBitmap(scaledBitmap);
                          // Подогнать статус
                          tile.flags = (byte) ((snapshotTile.flags | 0x04) & 0xFFFFFFFE);
                          tile.clearLayers();
                        }
                      }
                      break;
                    }
                  }
                }
              }
            }

            if (!dissolveStarted) {
              this.mapModel.isZooming();
            }

            // The non-short-circuit | makes commit run for every tile.
            repaint = tile.commit() | isProcessed | repaint;

            // Рисуем не чаще раза в четверть секунды.
            if (repaint && System.currentTimeMillis() - lastRepaint > 250) {
              lastRepaint = System.currentTimeMillis();
              // During zoom or dissolve the controller is notified directly; otherwise
              // requestRepaint checks for a controller first.
              if (this.mapModel.isZooming() || this.mapModel.isDissolving()) {
                this.mapController.notifyRepaint();
              } else {
                requestRepaint();
              }
              repaint = false;
            }
            synchronized (queueLock) {
              // The head slot is cleared only after the tile is done, so enqueueTile still sees it
              // as queued while it renders. A queue that setViewSize replaced meanwhile no longer
              // holds the tile at its head.
              if (renderQueue[queueHead] == tile) {
                renderQueue[queueHead++] = null;
                if (queueHead == renderQueue.length) {
                  queueHead = 0;
                }
              }
            }
          } else {
            synchronized (queueLock) {
              // A null head slot is simply skipped over so the queue keeps moving.
              renderQueue[queueHead++] = null;
              if (queueHead == renderQueue.length)
                queueHead = 0;
            }
          }
        }
      } catch (Throwable throwable) {
        // The tile that failed leaves the queue, so the next one is not held up behind it.
        synchronized (queueLock) {
          if (renderQueue[queueHead] != null) {
            renderQueue[queueHead++] = null;
            if (queueHead == renderQueue.length)
              queueHead = 0;
          }
        }
      }

      synchronized (queueLock) {
        // The recheck and the wait use the same lock as enqueueTile, so a tile added after the
        // inner loop ends wakes this thread instead of being missed.
        if (!hasPendingTiles() && !stopped) {

          // Any repaint held back by the 250 ms limit is sent before the thread sleeps.
          if (repaint) {
            if (this.mapModel.isZooming() || this.mapModel.isDissolving()) {
              this.mapController.notifyRepaint();
            } else {
              requestRepaint();
            }
            lastRepaint = System.currentTimeMillis();
            repaint = false;
          }

          try {
            // Sleeps until enqueueTile or stopRendering notifies queueLock; an interrupt is
            // ignored and the outer loop checks stopped again.
            queueLock.wait();
          } catch (Exception exception) {
          }
        }
      }
    }

    // After the loop ends, the thread drops its references to the snapshot, both grids and the
    // queue.
    if (this.snapshotTiles != null) {
      for (int i = 0; i < this.snapshotTiles.length; i++) {
        this.snapshotTiles[i] = null;
      }
    }

    for (int i = 0; i < this.currentTiles.length; i++) {
      this.currentTiles[i] = null;
    }

    for (int i = 0; i < this.nextTiles.length; i++) {
      this.nextTiles[i] = null;
    }

    for (int i = 0; i < this.renderQueue.length; i++) {
      this.renderQueue[i] = null;
    }
  }
}
