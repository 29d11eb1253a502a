/*
 * Creates, caches and schedules map tiles for a MapController. getTile returns a cached tile or
 * builds one for the layer matching the type and stores it, using one shared placeholder for
 * invalid coordinates. loadTile sets a tile's state from its data and version, queues missing or
 * outdated data for download, and hands usable data to the TileLoader. refreshCache sizes the
 * cache from the screen and resolution; when memory sharing is on, it reuses one static cache
 * across managers.
 */
package ru.yandex;

import android.util.DisplayMetrics;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileManager {

	private final MapController mapController;

	private final TileLoader loader;

	public TileCache cache;

	public Tile emptyTile;

	public static boolean skipVersionCheck;

	public static boolean downloadPaused;

	public static TileCache sharedCache;

	/**
	 * Starts opposite to the current resolution, so the constructor's first refreshCache always
	 * builds a cache.
	 */
	private boolean lastHiRes =!Tile.isHiRes();
	

	public TileManager(TileLoader loader, MapController controller) {
		this.mapController = controller;
		this.loader = loader;
		refreshCache();

		emptyTile = new Tile(controller.getContext(), this, -1, -1, -1, -1, -1, "", false, true);
		emptyTile.state = 4;
		emptyTile.setData(TiledSurface.placeholderBytes);
		emptyTile.setBitmap(TiledSurface.noMapBitmap);

		emptyTile.displayFormat = 1;
		emptyTile.dataFormat = 1;

	}

	public Tile getTile(int tx, int ty, int z, int type) {
		// Invalid coordinates get the placeholder tile, which is never cached.
		if (!Utils.isValidTile(tx, ty, z)) {
			return emptyTile;
		}
		long id = Tile.makeId(tx, ty, z, type);
		Tile tile = cache.getTile(id);
		if (tile == null) {
			MapLayer layer = mapController.getMapLayerByLayerId(type);
			// An unknown layer yields null and nothing is cached.
			if (layer != null) {
				if (layer.isService) {
					tile = new EmptyTile(mapController.getContext(), this, id, tx, ty, z, type,
							layer.requestName, true);
				} else {
					tile = new Tile(mapController.getContext(), this, id, tx, ty, z, type,
							layer.requestName, false, layer.isAllowNightMode ? mapController
									.isNightMode() : false);
				}
				tile.custom = layer.isCustom;
				cache.putTile(id, tile);
			}
		}
		return tile;
	}

	public void refreshCache() {
		// Rebuilds only when the resolution flag changed since the last build.
		if (lastHiRes == Tile.isHiRes()) {
			return;
		}
		lastHiRes = Tile.isHiRes();

		// number of tiles needed to cover the screen plus a margin
		int count = 0;
		DisplayMetrics metrics = mapController.getContext().getResources().getDisplayMetrics();
		if (metrics != null) {
			int tileSize = Tile.getSizeTile();
			// e.g. a 1080 by 1920 screen with 256-pixel tiles gives (5+3) x (8+3) = 88; the pin
			// limit is the larger of this and 37 or 150.
			int cols = (int) Math.ceil((double) metrics.widthPixels / tileSize) + 3;
			int rows = (int) Math.ceil((double) metrics.heightPixels / tileSize) + 3;
			count = cols * rows;
		}

		int pinned = Tile.isHiRes() ? 37 : 150;
		pinned = (count < pinned) ? pinned : count;

		int maxSize = Tile.isHiRes() ? 100 : 400;

		if (MapView.isShareMemory()) {
			// The shared cache keeps the limits of whichever manager created it.
			if (sharedCache == null) {
				sharedCache = new TileCache(pinned, maxSize);
			}
			cache = sharedCache;
		} else {
			cache = new TileCache(pinned, maxSize);
		}
	}

	public void touchInCache(Tile tile) {
		cache.touch(tile);
	}

	public void loadTile(Tile tile, boolean fromNetwork) {
		boolean drop = false;

		if (tile.getData() == null || tile.getData().length <= 0) {
			// A network load queues the tile only when downloads are not paused, the tile is not
			// custom, and it is forced or both displayed and visible; otherwise it is set to state
			// 3. Failures and non-network loads end in state 4.
			if (fromNetwork) {
				try {
					if (!downloadPaused && !tile.custom
							&& (tile.forceLoad || tile.displayed && mapController.isTileVisible(tile))) {
						tile.state = 2;
						mapController.getTileDownloader().addTile(tile);
					} else {
						tile.state = 3;
					}
				} catch (Exception e) {
					tile.state = 4;
				}
			} else {
				tile.state = 4;
			}
			return;
		}
		if (tile.hasAltFormat) {
			tile.dataFormat = 16;
		} else {
			tile.dataFormat = 1;
		}

		MapLayer layer = mapController.getMapLayerByLayerId(tile.type);

		// data is usable when up to date and rendered for the current scale
		if (!skipVersionCheck
				&& (layer == null || tile.getTileVersion() >= layer.version)
				&& ((tile instanceof EmptyTile)
						|| tile.getData().length < 8
						|| ((Tile.isHiRes() ? 200 : 100) - 100 == tile.getTileScaleFactor()))) {
			if (tile.state == 5) {
				tile.finishReload();
			}
			tile.state = 3;
		} else {
			// Outdated data is kept when the tile accepts it, and its version is raised to the
			// layer's.
			if (tile.acceptOutdated) {
				tile.state = 3;
				if (layer != null) {
					tile.setVersion(layer.version);
				}
			} else {
				// Otherwise the tile is downloaded again when possible, and in every case it is
				// not rendered now.
				if (!downloadPaused && fromNetwork) {
					mapController.getTileDownloader().addTile(tile);
					tile.state = 5;
				}
				drop = true;
			}
		}
		tile.processed = true;
		// Cache loads also request a repaint and render at once; network loads render only when
		// autoRender is set.
		if (!fromNetwork) {
			try {
				mapController.getTiledSurface().requestRepaint();
				if (tile.state != 5 && !drop) {
					loader.requestTile(tile, this);
				}
			} catch (Exception e) {
			}
			return;
		}
		if (tile.autoRender) {
			if (tile.state != 5 && !drop) {
				loader.requestTile(tile, this);
			}
		}
	}

	public TileCache getCache() {
		return cache;
	}

	public void requestTile(Tile tile) {
		// State 1 is set before queueing, so a tile with a known format is not queued again.
		if (tile.state == 0 || tile.dataFormat == 0) {
			tile.state = 1;
			loader.queueTile(tile, this);
		}
	}

	public void dispatchTiles() {
		loader.wakeUp();
	}

	public void reset() {
		// Empties the cache, then builds a new one only if the resolution changed.
		cache.evictAll();
		refreshCache();
	}

	public MapController getMapController() {
		return mapController;
	}
}
