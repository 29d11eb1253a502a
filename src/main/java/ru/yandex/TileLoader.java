/*
 * Caches map tiles on disk through a single low-priority worker thread. queueTile adds tiles to
 * read and requestTile adds decoded tiles to write; both lists are guarded by tileLock, and either
 * call starts the worker if none is running. On each pass the worker takes a write batch when one
 * is due and saves it to TileStore. It then loads the requested tiles from TileStore, reads the
 * ones still missing from packed cache files under zoomDirPaths, and hands every requested tile
 * back through the listener. threadLock guards the worker reference and its wait; detachWorker
 * stops the worker at once or after a final flush, and reset restores the flags and queues.
 */
package ru.yandex;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileLoader implements Runnable {
	/**
	 * Static, so it is shared by every loader. It is written into each record header built in
	 * readTileData, and setVersion changes it.
	 */
	private static int fileVersion = 1;
	
	/**
	 * reset applies this through setVersion only when it is greater than fileVersion.
	 */
	public static int pendingVersion = -1;
	
	private static final byte[] header = { 'Y','N','D','X', 1, 0 };
	
	/**
	 * Computed once at class load; cache files whose first int differs from it are skipped.
	 */
	private static final int magic = Utils.readInt(header, 0);
	
	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };	
	
	/**
	 * Set in run to the length of the zoom 0 directory path minus 2. The path comparison in
	 * readTileData never checks characters at or before this index.
	 */
	private static int prefixLength;
	
	private TileStore tileStore;
	
	private boolean versionChanged;
	
	private Context context;
	
	/**
	 * Whether this TileLoader is enabled.
	 */
	private boolean enabled = false; 
	
	private final Object tileLock = new Object();
	private final Object threadLock = new Object();
	
	/**
	 * Tiles that have been downloaded and now waiting to be flushed to cache.
	 */
	private final ArrayList decodedTiles = new ArrayList();

	/**
	 * List of requested tiles to be fetched from cache.
	 */
	private final ArrayList requestedTiles = new ArrayList();

	/**
	 * Worker thread of this loader.
	 */
	private volatile Thread worker;
	
	private String baseDir = "";
	
	private volatile int pendingCount = 0;
	
	private final String locale;

	/**
	 * When set, the worker yields instead of waiting.
	 */
	private boolean idleFlag = false;

	/**
	 * Whether flush must be performed immediately.
	 */
	private boolean flushRequested;

	/**
	 * Whether the worker must skip its next wait.
	 */
	private boolean wakeRequested;

	/**
	 * Collected tile indices for current file. Capacity grows by doubling.
	 */
	private int[] tileIndexes = new int[600];

	/**
	 * Cached buffer for receiving bytes. Capacity is fixed currently.
	 */
	private byte[] readBuffer = new byte[6000];

	private final char[] pathBuffer = new char[300];

	private final char[][] zoomDirPaths = new char[24][];

	/**
	 * Filled by reset: for zoom i, the count of 8-bit shifts of span needed to reach 4 << 2i. For
	 * example, zoom 3 gives 1, zoom 4 gives 2, zoom 10 gives 3 and zoom 23 gives 6.
	 */
	private final int[] zoomByteWidths;

	private final char separator;

	private TileManager listener; 

	/**
	 * When set, the next detach stops the worker at once.
	 */
	private boolean restarting;

	public volatile boolean stopped;
	public volatile boolean finishing;

	private volatile boolean suspended;

	public volatile boolean available;

	/**
	 * A null locale falls back to ru-RU, which feeds getCacheSubdir.
	 */
	public TileLoader(Context context, String _locale) {
		if (_locale == null) {
			_locale = "ru-RU";
		}

		this.tileStore = new TileStore(context);
		
		this.worker = null;
		
		this.locale = _locale;
		this.separator = File.separatorChar;
		this.context = context;
		updateBaseDir();
		
		// This must be allocated before setContext, because setContext calls reset, and reset
		// fills this array.
		this.zoomByteWidths = new int[24];
		
		setContext(context);
	}

	/**
	 * Clears filePath and returns the tile through listener.loadTile; a Throwable from the
	 * listener is swallowed so the rest of a batch is still released. With no listener, nothing is
	 * done.
	 */
	private void releaseTile(Tile zoneTile) {
		if (listener != null) {
			zoneTile.filePath = null;
			try {
				listener.loadTile(zoneTile, true);
			} catch (Throwable _ignore) {				
			}
		}
	}

	private Tile[] readTileData(final Tile[] tilesToRead) throws IOException {
		if (tilesToRead == null || tilesToRead.length == 0) {
			return tilesToRead;
		}
		
		// When stopped, the tiles come back unchanged with no data read.
		if (stopped) {
			// Current requests should be lost
			return tilesToRead;
		}

		for (int ti = 0; ti < tilesToRead.length; ti++) {
			Tile tile = tilesToRead[ti];
			char[] zoomDirPath = zoomDirPaths[tile.zoom];
			System.arraycopy(zoomDirPath, 0, pathBuffer, 0, zoomDirPath.length);
			int pathPos = zoomDirPath.length;
			// byteWidth is used as a hex digit count. The top level spans 16^(byteWidth-1) tiles,
			// and every nested directory level divides that span by 16.
			int byteWidth = zoomByteWidths[tile.zoom];
			// Each nested directory is named by the hex digits of the tile position at that level
			int iBase, jBase, interval, nestedZoomByteIndex, iSubtile = 0, jSubtile = 0;
			
			// This runs byteWidth-2 times; for widths 1 and 2 it does not run, and both subtile
			// digits stay 0. For example, zoom 10 with i=700 and j=300 gives width 3 and interval
			// 256, so one pass yields iSubtile 2 and jSubtile 1 with bases 512 and 256.
			for (iBase = 0, jBase = 0, interval = 1 << ((byteWidth - 1) * 4), nestedZoomByteIndex = 0; nestedZoomByteIndex < byteWidth - 2; nestedZoomByteIndex++) {
				iSubtile = (tile.i - iBase) / interval;
				jSubtile = (tile.j - jBase) / interval;
				iBase += interval * iSubtile;
				jBase += interval * jSubtile;
				interval >>= 4;
				if (nestedZoomByteIndex < byteWidth - 3) {
					pathBuffer[pathPos++] = hexDigits[iSubtile];
					pathBuffer[pathPos++] = hexDigits[jSubtile];
				}
				if (nestedZoomByteIndex < byteWidth - 3) {
					pathBuffer[pathPos++] = separator;
				}
			}
			// The last level's digits name the file itself, for example 21 in the zoom 10 case.
			pathBuffer[pathPos++] = hexDigits[iSubtile];
			pathBuffer[pathPos++] = hexDigits[jSubtile];

			// Get relative coordinates within nested block
			int iStart = tile.i - iBase;
			int jStart = tile.j - jBase;
			
			// Spreads the low 16 bits of iStart and jStart into alternate bit positions, i in even
			// and j in odd. This produces a Morton index into the file's index table; for example,
			// iStart 1 and jStart 1 give 3.
			iStart = (iStart | (iStart << 8)) & 0x00ff00ff;
			iStart = (iStart | (iStart << 4)) & 0x0f0f0f0f;
			iStart = (iStart | (iStart << 2)) & 0x33333333;
			int sx = (iStart | (iStart << 1)) & 0x55555555;
			jStart = (jStart | (jStart << 8)) & 0x00ff00ff;
			jStart = (jStart | (jStart << 4)) & 0x0f0f0f0f;
			jStart = (jStart | (jStart << 2)) & 0x33333333;
			int sy = (jStart | (jStart << 1)) & 0x55555555;
	
			pathBuffer[pathPos++] = hexDigits[tile.type & 15];
			
			tile.filePath = String.valueOf(pathBuffer, 0, pathPos);
			// Each index entry is 6 bytes, so the Morton index 3 from the previous example gives
			// offset 18.
			tile.indexOffset = (sx | (sy << 1)) * 6;
		}
		
		// Arrange files in ascending order

		for (int i = 0; i < tilesToRead.length; i++) {
			// An insertion sort that orders tiles by file path, with ties broken by index offset.
			// This way each file is opened once, and its index is read forward.
			int j = i;
			while (j > 0) {
				int prev = j - 1;
				String filename = tilesToRead[prev].filePath;
				String otherFilename = tilesToRead[j].filePath;
				int len = filename.length();
				boolean same = len == otherFilename.length();
				if (same) {					
					// Paths of equal length are compared from the end back to prefixLength + 1
					// only.
					for (int pos = len - 1; pos > prefixLength; pos--) {
						if (filename.charAt(pos) != otherFilename.charAt(pos)) {
							same = false;
							break;
						}
					}
				}
				boolean inOrder = same ? (tilesToRead[prev].indexOffset <= tilesToRead[j].indexOffset) : (tilesToRead[prev].filePath.compareTo(tilesToRead[j].filePath) <= 0);
				if (inOrder) {
					break;
				}
				Tile tmp = tilesToRead[j];
				tilesToRead[j] = tilesToRead[prev];
				tilesToRead[prev] = tmp;
				j--;
			}
		}
		String curFileName = null;
		for (int fi = 0; fi < tilesToRead.length; fi++) {
			String tileFileName = tilesToRead[fi].filePath;
			if (tileFileName.equals(curFileName)) {
				continue;
			}
			curFileName = tileFileName;
			RandomAccessFile file = null;
			try {
				File qf = new File(tilesToRead[fi].filePath);
				if (!qf.exists()) {
					continue;
				}
				file = new RandomAccessFile(qf, "r");
				// The 10-byte file header holds the magic int at 0, a version short at 4 and the
				// index table offset int at 6.
				file.readFully(readBuffer, 0, 10);
				final int magicReceived = Utils.readInt(readBuffer, 0);
				int version = Utils.readShort(readBuffer, 4);
				if (magicReceived != magic) {
					continue;
				} else if ((version != 1) && (version < fileVersion)) {
					// A file version other than 1 that is lower than fileVersion lowers the shared
					// version for all loaders.
					setVersion(version, true);					
				}
				int offset = Utils.readInt(readBuffer, 6);
				
				int tifPos = 0;
				// Because of the sort, each file is visited once, and this scan gathers every tile
				// of that file that still has no data.
				for (int i = 0; i < tilesToRead.length; i++) {
					if (tilesToRead[i].filePath.compareTo(curFileName) == 0 && tilesToRead[i].getData() == null) {
						this.tileIndexes[tifPos++] = i;
						// When tileIndexes is full, its capacity is doubled, so the next write
						// stays in bounds.
						if (tifPos >= this.tileIndexes.length) {
							int[] tmp = new int[this.tileIndexes.length << 1];
							System.arraycopy(this.tileIndexes, 0, tmp, 0, this.tileIndexes.length);
							this.tileIndexes = tmp;
						}
						// Each index entry is a 4-byte data start followed by a 2-byte length. A
						// short read here stops the whole batch.
						file.seek(tilesToRead[i].indexOffset + offset);
						try {
							file.readFully(readBuffer, 0, 6);
						} catch (Exception e) {
							return tilesToRead;
						}
						int tileStart = Utils.readInt(readBuffer, 0);
						int tileLength = Utils.readShort(readBuffer, 4);
						tilesToRead[i].dataOffset = tileStart;
						tilesToRead[i].dataLength = tileLength;
					}
				}
				
				// Sorts the gathered tiles by data offset, so the seeks in this file move forward.
				for (int i = 0; i < tifPos; i++) {
					int j = i;
					while (j > 0) {
						int prev = j - 1;
						boolean inOrder = tilesToRead[tileIndexes[prev]].dataOffset <= tilesToRead[tileIndexes[j]].dataOffset;
						if (inOrder) {
							break;
						}
						int tmp = this.tileIndexes[j];
						this.tileIndexes[j] = this.tileIndexes[prev];
						this.tileIndexes[prev] = tmp;
						j--;
					}
				}
				for (int j = 0; j < tifPos; j++) {
					Tile cur;
					try {
						cur = tilesToRead[this.tileIndexes[j]];
					} catch (Exception e) {
						continue;
					}
					int tileStart = cur.dataOffset;
					// A data start of 0 or less means the tile is not stored in this file.
					if (tileStart > 0) {
						file.seek(tileStart);
						byte[] tmp = null;
						int tbl = cur.dataLength;
						try {
							tmp = new byte[tbl + Tile.RECORD_HEADER];
						} catch (OutOfMemoryError ome) {
							// On OutOfMemoryError, the runtime is asked to collect garbage twice,
							// the thread sleeps 250 ms, and the allocation is retried once. A
							// second failure propagates as an Error.
							System.gc();
							System.gc();
							try {
								Thread.sleep(250);
							} catch (Exception e) {
							}
							tmp = new byte[tbl + Tile.RECORD_HEADER];
						}

						// 38-byte record header, followed by the tile data
						Utils.writeInt(Tile.recordMagic, tmp, 0);
						Utils.writeShort(1, tmp, 4);

						int checkpointIndex = 1;
						Utils.writeShort(checkpointIndex, tmp, 6);

						final byte[] checkpointData = new byte[ 8 * 2 ]; // Will always be empty
						System.arraycopy(checkpointData, 0, tmp, 8, checkpointData.length);

						Utils.writeShort(fileVersion, tmp, 24);

						Utils.writeInt(0, tmp, 26);

						final int resourceType = 1;
						Utils.writeInt(resourceType, tmp, 30);

						Utils.writeInt(tbl, tmp, 34);

						int rd = file.read(tmp, Tile.RECORD_HEADER, tmp.length - Tile.RECORD_HEADER);
						// Reads until the record is full; end of file abandons the remaining tiles
						// and returns.
						while (Tile.RECORD_HEADER + rd < tmp.length) {
							int br = file.read(tmp, Tile.RECORD_HEADER + rd, tmp.length - rd - Tile.RECORD_HEADER);
							if (br == -1) {
								return tilesToRead;
							}
							rd += br;
						}
						cur.setData(tmp);
					}
				}
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (Exception _ignore) {
					}
				}
			}
		}
		return tilesToRead;
	}

	/**
	 * Sets current context for this loader and resets its state.
	 * 
	 * @param context New Context to set.
	 */
	public void setContext(Context context) {
		this.context = context;
		reset();
	}
	
	public void setListener(TileManager listener) {
		this.listener = listener;
	}

	public void storeTile(Tile tile) {
		String info = tile + " "+tile.getCacheKey()+" " + tile.dataLength;
		
		// The info string is built but not used by the save.
		tileStore.save(tile.getCacheKey(), tile.getData());
	}

	public void requestTile(Tile t, TileManager manager) {
		// On the production host, nothing is stored without an API key.
		if (MapKitConfig.isProductionHost() && manager.getMapController().getApiKey() == null) {
			return;
		}

		byte[] tileData = t.getData();
		// Only payloads of 8 to 65535 bytes are stored.
		if (tileData == null || tileData.length < 8 || tileData.length >= 65536) {
			return;
		}
		
		// Indices must be below 2 << zoom; at zoom 3 that is 16.
		final boolean isCoordValid = t.i >= 0 && t.j >= 0 && t.zoom >=0 && t.zoom < 24
			&& (t.i < (2 << t.zoom) && t.j < (2 << t.zoom));
		
		if (!isCoordValid) {
			return;
		}

		// available turns false after a failed store or read in run and returns to true on reset.
		if (!this.available) {
			return;
		}

		
		Bitmap bitmap = null;
		try {
			bitmap = t.getBitmap();
		} catch (Throwable e) {
		}
		
		// A tile whose bitmap cannot be produced is stored only when storeWithoutBitmap is set.
		if (bitmap == null && !t.storeWithoutBitmap) {
			return;
		}
		
		
		synchronized (this.tileLock) {
			this.decodedTiles.add(t);
		}

		startWorker();
	}

	public void restoreTiles(final Tile[] tiles) {
		for (int ti = 0; ti < tiles.length; ti++) {
			Tile t = tiles[ti];
			
			// Tiles without a stored entry get whatever TileStore.load returns for the missing
			// key.
			byte[] bs = tileStore.load(t.getCacheKey());

			t.setData(bs);
		}
	}

	public char getSeparator() {
		return separator;
	}
	
	/**
	 * Queues a tile to be read from the cache.
	 */
	public void queueTile(Tile tile, TileManager manager) {
		if (stopped || (MapKitConfig.isProductionHost() && manager.getMapController().getApiKey() == null)) {
			// Rejected tiles are handed back at once, so the caller still hears about them.
			releaseTile(tile);
			return;
		}
			
		synchronized (tileLock) {
			int x0 = tile.i;
			int y0 = tile.j;
			int zoom0 = tile.zoom;
			int type0 = tile.type;
			final int size = requestedTiles.size();
			boolean isAlreadyQueued = false;

			for (int i = 0; i < size; i++) {
				Tile otherTile = (Tile) requestedTiles.get(i);
				// A tile matching an already queued one in i, j, zoom and type is neither queued
				// nor released.
				if (otherTile.i == x0 && otherTile.j == y0 && otherTile.zoom == zoom0 && otherTile.type == type0) {
					isAlreadyQueued = true;
					break;
				}
			}

			if (isAlreadyQueued) {
				return;
			}

			this.requestedTiles.add(tile);

		}
		startWorker();

	}

	private void startWorker() {
		synchronized (threadLock) {
			// A gracefully detached worker keeps its reference until it exits, so no second worker
			// starts while it finishes its flush.
			if (worker == null) {
				worker = new Thread(this);
				worker.setPriority(Thread.MIN_PRIORITY);
				worker.start();
			}
		}
	}

	public void setEnabled(boolean enabled) {		
		// Changing the flag stops the worker at once and clears both queues without releasing the
		// tiles queued in them.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			detachWorker(true);
			reset();
		}
	}

	/**
	 * Clears both queues without releasing queued tiles, and recomputes zoomByteWidths.
	 */
	public void reset() {
		available = true;
		stopped = false;
		this.wakeRequested = false;
		this.flushRequested = false;
		this.decodedTiles.clear();
		this.requestedTiles.clear();
		for(int i = 0; i < 24; i++){
			long span = 1;
			long max = (4L << (i << 1));
			int cnt = 0;
			while(span < max){ 
				cnt++;
				span = span << 8;
			}
			zoomByteWidths[i] = cnt;
		}
		finishing = false;
		versionChanged = false;

		if (pendingVersion > fileVersion) {
			setVersion(pendingVersion, true);
		}
	}

	public Thread detachWorker(boolean asap) {
		Thread _worker;
		synchronized (threadLock) {
			_worker = worker;
			this.idleFlag = false;
			// An immediate stop nulls worker, and the running loop exits on its next check,
			// skipping its own cleanup. Otherwise finishing makes it flush everything once more
			// and break. notifyAll wakes a worker blocked in wait. Returns the previous worker
			// thread, or null.
			if (asap || restarting) {
				worker = null;
				stopped = true;
			} else {
				finishing = true;
			}
			if (restarting) {
				restarting = false;
			}
			threadLock.notifyAll();
		}
		return _worker;
	}

	public void setVersion(int version, boolean callbackStillAvailable) {
		// Changes the version for every loader, since fileVersion and header are static.
		fileVersion = version;
		Utils.writeShort(version, header, 4);
		this.versionChanged |= callbackStillAvailable;
	}

	/**
	 * Recomputes the base directory from the context's files directory.
	 */
	public synchronized void updateBaseDir() {
		baseDir = this.context.getFilesDir().getAbsolutePath();
	}

	public void requestFlush() {
		synchronized (threadLock) {
			this.flushRequested = true;
			// wakeRequested makes the worker yield instead of waiting at its next idle point, so a
			// request arriving while it is busy is not lost.
			this.wakeRequested = true;
			threadLock.notifyAll();
		}
	}

	public void wakeUp() {
		synchronized (threadLock) {
			this.wakeRequested = true;
			threadLock.notifyAll();
		}
	}

	/**
	 * Main thread code.
	 */
	@Override
	public void run() {
		try {
			updateBaseDir();

			// Builds one directory path per zoom as baseDir, cache, the zoom number and
			// separators.
			for (int i = 0; i < zoomDirPaths.length; i++) {
				zoomDirPaths[i] = (baseDir + "cache" + separator + i + separator).toCharArray();
			}
			prefixLength = zoomDirPaths[0].length - 2;
			
			this.flushRequested = false;
			available = true;			
		} catch (Throwable t) {
			// If setup fails, the queues are emptied, requested tiles are released, and the thread
			// ends with stopped set.
			if (this.decodedTiles != null) {
				this.decodedTiles.clear();
			}
			worker = null;
			context = null;
			stopped = true;
			releaseRequestedTiles();
			return;
		}

		long lastActive = System.currentTimeMillis();

		// A worker detached at once leaves the loop even when a new worker has started.
		while (this.worker == Thread.currentThread() && !this.stopped) {
			Tile[] toFlush = null;
			Tile[] toRequest = null;

			synchronized (tileLock) {
				// Copy in tiles if flush lock issued

				boolean isReadyToFlush = false;

				// With no reads pending, queued writes are flushed after 15 seconds since the last
				// flush. While reads are pending, they are flushed once 10 have accumulated.
				if (requestedTiles.isEmpty()) {
					if (decodedTiles.size() > 0 && (System.currentTimeMillis() - lastActive) > 15000) {
						isReadyToFlush = true;
					}
				} else {
					if (decodedTiles.size() >= 10) {
						isReadyToFlush = true;
					}
				}
				
				// A graceful detach flushes what is left before the loop ends.
				if (isReadyToFlush || this.flushRequested || this.finishing) {
					// A flush request is consumed even when the batch is empty.
					this.flushRequested = false;
					int tdl = this.decodedTiles.size();

					toFlush = new Tile[tdl];
					this.decodedTiles.toArray(toFlush);
					this.decodedTiles.clear();
				}
				// copy in the array of requests
				if (!this.finishing) {
					int trl = this.requestedTiles.size();
					
					if (trl > 0) {
						toRequest = new Tile[trl];
						this.requestedTiles.toArray(toRequest);
						this.requestedTiles.clear();
					}
				}
			}
			
			// While suspended, a taken batch is discarded, because decodedTiles was already
			// cleared.
			if (!suspended && toFlush != null && toFlush.length > 0) {
				try {
					for (int ti = 0; ti < toFlush.length; ti++) {
						storeTile(toFlush[ti]);
					}
				} catch (Exception e) {
					// Any failure while storing stops requestTile from accepting writes until
					// reset.
					available = false;
				} catch (Error e) {
					available = false;
				}
				lastActive = System.currentTimeMillis();
			}
			// Either suspended or end of requests list
			if (finishing) {
				// A finishing worker stops after the final flush; tiles still queued for reading
				// are released by the cleanup below.
				break;
			}
			
			if (toRequest != null) {
				try {
					this.restoreTiles(toRequest);

					ArrayList missingTiles = new ArrayList(toRequest.length);
					for (int ti = 0; ti < toRequest.length; ti++) {
						if (toRequest[ti].getData() == null || toRequest[ti].getData().length == 0) {
							// EmptyTile instances with no data are skipped here but still released
							// below.
							if (toRequest[ti] instanceof EmptyTile) {
								continue;
							}
							toRequest[ti].notCached = true;
							// Tiles with negative indices get placeholder bytes instead of a file
							// read.
							if (toRequest[ti].i >= 0 && toRequest[ti].j >= 0) {
								missingTiles.add(toRequest[ti]);
							} else {
								toRequest[ti].setData(TiledSurface.placeholderBytes);
							}
						} else {
							toRequest[ti].notCached = false;
							toRequest[ti].setData(toRequest[ti].getData());
						}
					}

					// Only tiles that TileStore lacked are looked up in the packed cache files.
					if (missingTiles.size() > 0) {
						readTileData((Tile[]) missingTiles.toArray(new Tile[0]));
					}
				} catch (Exception e) {
					// An Exception marks the loader unavailable; an Error is ignored. In both
					// cases every tile is still released.
					available = false;
				} catch (Error e) {
				}

				// finally relase all loaded images
				for (int ti = toRequest.length - 1; ti >= 0; ti--) {
					// Every requested tile is returned, whether or not data was found.
					releaseTile(toRequest[ti]);				
				}

				// notify handler thread
				// Assumes a listener has been set.
				listener.getMapController().notifyRepaint();
			}

			if (!this.stopped && !this.finishing) {
				synchronized (this.threadLock) {
					// In this class, only notifyAll calls in requestFlush, wakeUp and detachWorker
					// end the wait.
					if (this.wakeRequested || this.idleFlag) {
						Thread.yield();
					} else {
						// Sleep
						try {
							this.threadLock.wait();
						} catch (InterruptedException _ignore) {
						}
					}
					// Consuming the flag here means one wake request skips exactly one wait.
					this.wakeRequested = false;
				}
			}
		}
		// After an immediate detach the state belongs to reset() and any new worker.
		if (this.worker == Thread.currentThread()) {
			// Runs only when this thread is still the registered worker. After an immediate
			// detach, a new worker may already own the state.
			if (this.decodedTiles != null) {
				this.decodedTiles.clear();
			}
			worker = null;
			stopped = true;
			finishing = false;
			releaseRequestedTiles();
		}
	}

	private void releaseRequestedTiles() {
		synchronized (tileLock) {
			// Each queued tile is handed back before the list is cleared.
			if (requestedTiles != null && !requestedTiles.isEmpty()) {
				for (int i = 0; i < requestedTiles.size(); i++) {
					releaseTile((Tile) requestedTiles.get(i));
				}
				requestedTiles.clear();
			}
		}
	}

	private String getCacheSubdir() {
		// Separate subdirectories are used per locale and per screen density, 200 for high density
		// and 100 otherwise.
		return "data/cache/"+this.locale+"/"+(Tile.isHighDensity() ? "200" :  "100");
	}
	
	public String cacheRoot() {
		// baseDir is computed lazily when it is still empty.
		if (baseDir == null || baseDir.equals(""))
			updateBaseDir();
		return baseDir+getCacheSubdir();
	}	
}
