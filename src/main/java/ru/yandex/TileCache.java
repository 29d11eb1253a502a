/*
 * Indexes tiles by id and keeps them in recency order through their older and newer fields. Once
 * size passes maxSize, the oldest tile is dropped and its image released; a maxSize of zero or
 * less disables caching. getTile and touch move a tile to the newest end, and putTile appends. pin
 * and unpin count tiles in use in the static pinnedCount; going past pinLimit releases images of
 * up to trimCount undisplayed tiles from the oldest end, while keeping the tiles cached.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderListener;

// LRU cache of tiles kept as a doubly linked list from oldest to newest
public final class TileCache {

	private final int trimCount;

	private final int pinLimit;

	private final TileLruMap index;

	public volatile static int pinnedCount;

	private int maxSize;

	private int size;

	private Tile newest;

	private Tile oldest;

	public TileCache(int pinLimit, int maxSize) {
		this.index = new TileLruMap(maxSize);
		this.maxSize = maxSize;
		this.pinLimit = pinLimit;
		// e.g. pinLimit 150 releases up to 25 images per trim; small limits still release one.
		this.trimCount = Math.max(pinLimit / 6, 1);
		pinnedCount = 0;
		size = 0;
	}

	private synchronized void trimTo(int max) {
		if (max < 0) {
			max = 0;
		}

		while (size > max) {
			evictOldest();
		}

		// At zero, the index and both list ends are also reset.
		if (max == 0) {
			index.clear();
			oldest = null;
			newest = null;
		}
	}

	private synchronized void evictOldest() {
		Tile evictedTile = pollOldest();
		if (evictedTile.getBitmap() != null) {
			evictedTile.releaseImage();
		}
		index.remove(evictedTile.getId());
	}

	private synchronized Tile pollOldest() {
		Tile tile = oldest;
		if (tile != null) {
			size--;
			tile.older = null;
			Tile next = tile.newer;
			tile.newer = null;
			if (next == null) {
				oldest = newest;
			} else {
				oldest = next;
			}
		}

		return tile;
	}

	private synchronized void pushNewest(Tile tile) {
		size++;

		if (newest == null) {
			newest = tile;
			oldest = tile;
			tile.newer = null;
			tile.older = null;
			return;
		}
		newest.newer = tile;
		tile.newer = null;
		tile.older = newest;
		newest = tile;
	}

	private synchronized void moveToNewest(Tile tile) {
		if (tile == newest) {
			return;
		}

		// The oldest tile has no older neighbour, so it is relinked without the general unlink
		// below.
		if (tile == oldest) {
			oldest = tile.newer;
			oldest.older = null;
			tile.newer = null;
			tile.older = newest;
			newest.newer = tile;
			newest = tile;
			return;
		}
		tile.newer.older = tile.older;
		tile.older.newer = tile.newer;
		tile.newer = null;
		tile.older = null;

		if (newest == null) {
			newest = tile;
			oldest = tile;
			tile.newer = null;
			tile.older = null;
			return;
		}

		newest.newer = tile;
		tile.newer = null;
		tile.older = newest;
		newest = tile;
	}

	public synchronized Tile getTile(long id) {
		Tile tile = index.find(id);
		// A tile found by the index but not reported by contains is appended and indexed like a
		// new one; with caching disabled it is returned untouched.
		if (tile == null || maxSize <= 0) {
			return tile;
		}
		if (index.contains(id)) {
			moveToNewest(tile);
		} else {
			pushNewest(tile);
			index.put(id, tile);
			if (size > maxSize) {
				evictOldest();
			}
		}

		return tile;
	}

	public synchronized void releaseUnused() {
		int count = trimCount;
		Tile tile = oldest;

		while (count > 0 && tile != null) {
			// Only images of tiles not currently displayed are released; the tiles stay cached and
			// linked.
			if (tile.getBitmap() != null && !tile.displayed) {
				tile.releaseImage();
				count--;
			}
			tile = tile.newer;
		}
	}

	public synchronized void putTile(long id, Tile tile) {
		if (maxSize <= 0 || index.contains(id)) {
			return;
		}
		pushNewest(tile);
		index.put(id, tile);
		if (size > maxSize) {
			evictOldest();
		}
	}

	public synchronized void touch(Tile tile) {
		if (maxSize <= 0) {
			return;
		}
		if (index.contains(tile.getId())) {
			moveToNewest(tile);
		}
	}

	public synchronized void forEachTile(TileRenderListener listener) {
		Tile tile = newest;
		while (tile != null) {
			tile.notifyRenderListener(listener);
			tile = tile.older;
		}
	}

	void evictAll() {
		int oldMax = maxSize;
		trimTo(0);
		trimTo(oldMax);
	}

	public synchronized void pin(Tile tile) {
		if (index.contains(tile.getId())) {
			// The post-increment compares the count before this pin; e.g. with pinLimit 150,
			// trimming first runs on the 152nd pin and on every pin after.
			if (pinnedCount++ > pinLimit) {
				releaseUnused();
			}
		}

	}

	public synchronized void unpin(Tile tile) {
		// Only tiles held in the index are counted, matching pin.
		if (index.contains(tile.getId())) {
			pinnedCount--;
		}

	}

}
