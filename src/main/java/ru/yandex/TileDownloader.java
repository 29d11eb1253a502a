/*
 * Queues map tiles and fetches them from the tile server in small batches on one background
 * thread, giving each result to the tile storage when there is one. addTile puts tiles into
 * pendingTiles and starts the thread. run repeatedly asks findNearestTile for the queued visible
 * tile closest to the map position, then sends the batch as one multipart POST carrying gzipped
 * XML through requestTiles or requestScaledTiles. Each tile's share of the binary answer goes to
 * handleTileResult, which decides whether the tile is done, kept for another try or dropped, and
 * removes settled tiles from pendingTiles. pendingTiles is shared by callers and the worker thread
 * and also serves as the lock for tile selection and clearing.
 */
package ru.yandex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.Utils;

public class TileDownloader implements Runnable {

    /**
     * Value of the gzip part in both request forms, shared by every request. The tiles part next
     * to it always holds the gzipped XML from buildGzippedTileXml.
     */
    private static final byte[] gzipFlagBytes = "1".getBytes();

    /**
     * Names, types and the value arrays built in the request methods are matched by position, so
     * all three must keep the same length and order. gzipFlagBytes fills the gzip slot.
     */
    static final String[] requestParamNames = { "uuid", "protocol_ver", "packetid", "tiles", "gzip", "api_key" };

    /**
     * The tiles slot is typed application/gzip because it carries the output of
     * buildGzippedTileXml. Every other part is plain text.
     */
    static final String[] requestParamTypes = { "text/plain", "text/plain", "text/plain", "application/gzip", "text/plain", "text/plain" };

    /**
     * Same layout as requestParamNames with scalefactor inserted at index 3, which moves tiles to
     * index 4. requestScaledTiles builds its seven values in this order, and scaledParamTypes must
     * follow it.
     */
    static final String[] scaledParamNames = { "uuid", "protocol_ver", "packetid", "scalefactor", "tiles", "gzip", "api_key" };

    static final String[] scaledParamTypes = { "text/plain", "text/plain", "text/plain", "text/plain", "application/gzip", "text/plain", "text/plain" };

    /**
     * Supplies the map position, tile visibility and the tile storage that receives settled tiles.
     */
    private final MapController mapController;

    /**
     * Tiles waiting to be fetched, keyed by tile.getId(). Caller threads and the worker both read
     * and change it. Its monitor serializes findNearestTile, clearTiles and the idle wait in run.
     */
    private volatile ConcurrentHashMap pendingTiles;

    private Thread thread;

    /**
     * Counts packets in a row that ended in an exception. It is raised only while it is 3 or less,
     * so it stops at 4.
     */
    private int retryCount;

    /**
     * Raised by 100 through adjustCounters(1) each time a tile leaves the queue with a result, and
     * reset to 0 whenever the queue is found empty.
     */
    private int priority;

    /**
     * Incremented through adjustCounters(0) per queued tile and decremented through
     * adjustCounters(2). It drops to 0 with priority whenever the queue is empty.
     */
    private int activeCount;

    /**
     * May be null. It is sent only on a production host, both as a URL parameter and as the
     * api_key part.
     */
    private String apiKey;

    /**
     * Set by stop and cleared by start and addTile. run leaves its loops once it reads true.
     */
    private boolean destroyed;

    /**
     * The batch run is fetching, or null between batches and after stop.
     */
    private volatile ArrayList currentRequests;

    public TileDownloader(final MapController mapController, final String apiKey) {
        this.mapController = mapController;
        // The initial capacity of 40 only presizes the map. Nothing in the queue limits its size.
        pendingTiles = new ConcurrentHashMap(40);
        new ArrayList(50);
        retryCount = 0;
        this.apiKey = apiKey;
    }

    /**
     * Returns the queued visible tile not already in list whose middle lies closest to the map
     * model's X and Y, or null if there is none. While scanning, it also drops tiles that are no
     * longer visible and hands them back to storage. Removing entries during iteration is allowed
     * because ConcurrentHashMap iterators are weakly consistent.
     */
    private Tile findNearestTile(final ArrayList list) {
        synchronized (pendingTiles) {
            final TileManager tileStorage = mapController.getTileStorage();
            long minDistance = Long.MAX_VALUE;
            Tile tile = null;
            if (!pendingTiles.isEmpty()) {
                for (final Map.Entry entry : (Set<Map.Entry>) pendingTiles.entrySet()) {
                    if (!mapController.isTileVisible((Tile) entry.getValue())) {
                        pendingTiles.remove(entry.getKey());
                        if (tileStorage != null) {
                            tileStorage.loadTile((Tile) entry.getValue(), false);
                        }
                    }
                    else {
                        if (!list.contains(entry.getValue())) {
                            final Tile candidate = (Tile) entry.getValue();
                            // Since + binds tighter than shifts, i << (shift + 7) plus 64 << shift
                            // equals (i * 128 + 64) << shift, the middle of the tile's span. The
                            // difference from the map position is then shifted right by 12.
                            // Example: zoom 23 and i of 2 give shift 0 and 256 + 64 = 320, so with
                            // getX() of 4416, dx is (320 - 4416) >> 12 = -1.
                            final int shift = 23 - candidate.zoom;
                            final long dx = ((long) candidate.i << shift + 7) + (64 << shift) - mapController.getMapModel().getX() >> 12;
                            final long dy = ((long) candidate.j << shift + 7) + (64 << shift) - mapController.getMapModel().getY() >> 12;
                            final long distance = dx * dx + dy * dy;
                            // The comparison is strict, so on equal distances the first tile met
                            // in iteration order wins.
                            if (distance < minDistance) {
                                minDistance = distance;
                                tile = candidate;
                            }
                        }
                    }
                }
            }
            return tile;
        }
    }

    /**
     * n selects the update: 0 after queuing a tile, 1 after a tile leaves the queue with a result,
     * and 2 after clearTiles. Any other value changes nothing. The empty check comes first, so a
     * call that finds the queue empty resets both counters instead of applying n.
     */
    private void adjustCounters(final int n) {
        if (pendingTiles.isEmpty()) {
            this.priority = 0;
            this.activeCount = 0;
        }
        else {
            switch (n) {
                case 0: {
                    ++this.activeCount;
                    break;
                }
                case 1: {
                    this.priority += 100;
                    break;
                }
                case 2: {
                    --this.activeCount;
                    break;
                }
            }
        }
    }

    /**
     * Settles the tile at index using length bytes of tileData from offset. The request methods
     * set tile.retry and tile.notModified before the call, and those flags choose the path: retry,
     * unchanged data, or new data. tileData may be a read buffer that holds only this tile's bytes
     * at the moment of the call.
     */
    private void handleTileResult(final ArrayList list, final int index, final byte[] tileData, final int offset, final int length) {
        final Tile tile = (Tile)list.get(index);
        // A tile in state 0 is ignored here and keeps its pendingTiles entry.
        if (tile.state == 0) {
            return;
        }
        // While tile.retryCount is 4 or less, the tile is left in pendingTiles as it is, so a later
        // batch requests it again. The fifth such result gives up on the tile.
        if (tile.retry) {
            ++tile.retryCount;
            if (tile.retryCount > 4) {
                // Giving up clears the data and resets dataFormat to 0 before the tile goes back
                // to storage, or before it is marked state 0 when there is no storage, so no old
                // bytes stay attached.
                final TileManager tileStorage = mapController.getTileStorage();
                tile.dataFormat = 0;
                tile.setData(null);
                if (tileStorage != null) {
                    getClass().getName();
                    final String s = "reload count excess " + tile.i + "," + tile.j;
                    tileStorage.loadTile(tile, false);
                }
                else {
                    tile.state = 0;
                }
                // Removing by tile.getId() matches the key addTile used, so a later addTile of the
                // same tile can queue it again.
                pendingTiles.remove(tile.getId());
                this.adjustCounters(1);
                return;
            }
        }
        else {
            // tile.notModified is set for a 304 answer. In that case the current data is kept and the
            // tile only goes back to storage.
            if (!tile.notModified) {
                byte[] array;
                // TiledSurface.placeholderBytes is compared by identity, so that array is passed
                // through without a copy. Every other buffer is copied, because the request methods
                // reuse one read buffer for all tiles of a packet.
                if (tileData != TiledSurface.placeholderBytes) {
                    // Example: a length of 1200 taken from a 16384-byte read buffer yields a fresh
                    // 1200-byte array holding only those bytes.
                    array = new byte[Math.max(0, length)];
                    if (tileData != null) {
                        System.arraycopy(tileData, offset, array, 0, length);
                    }
                    else {
                        array = tileData;
                    }
                }
                else {
                    array = tileData;
                }
                // dataFormat becomes 16 for a tile with hasAltFormat and 1 otherwise. The give-up
                // path and clearTiles set it back to 0.
                if (tile.hasAltFormat) {
                    tile.dataFormat = 16;
                }
                else {
                    tile.dataFormat = 1;
                }
                tile.setData(array);
            }
            // The not-modified path and the new-data path both end here. The tile goes back to
            // storage, or gets state 3 when there is none, and then leaves the queue.
            final TileManager tileStorage2 = mapController.getTileStorage();
            if (tileStorage2 != null) {
                tileStorage2.loadTile(tile, false);
            }
            else {
                tile.state = 3;
            }
            pendingTiles.remove(tile.getId());
            this.adjustCounters(1);
        }
    }

    /**
     * Fetches one batch with protocol version 1 and settles each tile in it. A non-200 answer
     * settles the tiles without reading a body. A 200 answer is parsed as a binary header followed
     * by each tile's bytes in list order. If anything throws, the tiles not yet settled keep their
     * pendingTiles entries, so a later batch picks them up.
     */
    private void requestTiles(final ArrayList list) {
        final int size = list.size();
        final byte[] tilesXml = buildGzippedTileXml(list);
        // The XML is cloned so that whatever Downloader.getPacketId does with its argument cannot change the
        // bytes sent as the tiles part.
        final String packetId = Long.toString(Downloader.getPacketId(tilesXml.clone(), Downloader.getUUIDBytes()));
        final StringBuffer sb = new StringBuffer();
        sb.append(Downloader.getTileServer());
        sb.append("/printer?");
        sb.append("protocol_ver=");
        sb.append("1");
        String apiKey = "";
        // The key goes into both the URL and the api_key part only on a production host with a
        // non-null key. Otherwise apiKey stays empty and that part carries zero bytes.
        if (MapKitConfig.isProductionHost() && this.apiKey != null) {
            sb.append("&api_key=");
            sb.append(this.apiKey);
            apiKey = this.apiKey;
        }
        // Of the two request forms, only this one adds lang, taken from
        // LocaleUtils.getLocaleTag().
        sb.append("&lang=");
        this.mapController.getContext();
        sb.append(LocaleUtils.getLocaleTag());
        // Подготавливает параметры для отправки
        final byte[] body = Downloader.buildMultipart(TileDownloader.requestParamNames, TileDownloader.requestParamTypes, new byte[][] {
                Downloader.getUUIDBytes(), "1".getBytes(), packetId.getBytes(), tilesXml, TileDownloader.gzipFlagBytes, apiKey.getBytes() });
        sb.toString();
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int processed = 0;
        try {
            final URL url = new URL(sb.toString());
            final String urlLog = "url=" + sb.toString();
            httpURLConnection = (HttpURLConnection)url.openConnection();
            // Connecting and each read give up after 3 seconds. A timeout arrives as an exception
            // and lands in the generic catch below.
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            if (body != null) {
                httpURLConnection.setDoOutput(true);
                // The boundary in this header must be the delimiter written between the parts of
                // body, as multipart/form-data requires.
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
                // With a buffer exactly body.length long, BufferedOutputStream passes the single
                // write straight through to the connection stream.
                outputStream = new BufferedOutputStream(httpURLConnection.getOutputStream(), body.length);
                outputStream.write(body);
                outputStream.flush();
            }
            final int responseCode = httpURLConnection.getResponseCode();
            final String responseLog = "responseCode=" + responseCode;
            final boolean failed;
            final byte[] failedData;
            // Any code other than 200 fails the whole packet. Only a 408 keeps its tiles in the
            // queue for another try. Any other code settles them at once and removes them.
            if (responseCode != 200) {
                final boolean timedOut = responseCode == 408;
                for (int i = 0; i < size; ++i) {
                    ((Tile)list.get(i)).retry = timedOut;
                }
                // A 408 gives every tile null data with retry set, which is the retry path. Any other
                // code hands each tile TiledSurface.placeholderBytes.
                failedData = timedOut ? null : TiledSurface.placeholderBytes;
                failed = true;
            }
            else {
                failed = false;
                failedData = null;
            }
            // An error code makes getInputStream throw, so a failed packet reads no body.
            if (!failed) {
                inputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 16000);
            }
            final int[] lengths = new int[size];
            final short[] statuses = new short[size];
            byte[] buffer;
            if (!failed) {
                // getContentLength returns -1 when the length is unknown, and that fails the check
                // below just like a body shorter than the header. Example: 5 tiles need a header
                // of 5 * 8 + 4 = 44 bytes.
                final int contentLength = httpURLConnection.getContentLength();
                final int headerLength = (size << 3) + 4;
                if (contentLength < headerLength) {
                    throw new IOException("response too short: " + contentLength);
                }
                // The read buffer holds at least the header and at most 16384 bytes at first, and
                // it grows below only if one tile is larger. Example: a content length of 30000
                // gives a 16384-byte buffer.
                buffer = new byte[Math.max(headerLength, Math.min(16384, contentLength))];
                // 4-byte header, then an 8-byte entry per tile holding its status and data length
                Utils.readFully(inputStream, buffer, 0, headerLength);
                int maxLength = 0;
                long totalLength = 0;
                for (int i = 0; i < size; ++i) {
                    // Entry i starts at 4 + 8 * i, with the status as a short at offset 0 and the
                    // length as a short at offset 2. For the third tile, those offsets are 20 and
                    // 22.
                    final int entryOffset = 4 + (i << 3);
                    statuses[i] = (short) Utils.readShort(buffer, entryOffset);
                    lengths[i] = Utils.readShort(buffer, entryOffset + 2);
                    totalLength += lengths[i];
                    // The running total is a long and is compared with the bytes left after the
                    // header, so a packet whose lengths add up to more than the body is rejected.
                    // Example: a 44-byte header, content length 1044, and lengths 600 and 500 fail
                    // at the second tile, because 1100 > 1000.
                    if (lengths[i] < 0 || totalLength > contentLength - headerLength) {
                        throw new IOException("invalid tile length: " + lengths[i]);
                    }
                    if (lengths[i] > maxLength) {
                        maxLength = lengths[i];
                    }
                }
                // Growing to the largest length lets each tile be read into the same buffer from
                // offset 0, one after another.
                if (maxLength > buffer.length) {
                    buffer = new byte[maxLength];
                }
            }
            else {
                buffer = null;
            }
            for (int i = 0; i < size; ++i) {
                final Tile tile = (Tile)list.get(i);
                // Clearing notModified first keeps a flag from an earlier packet out of this
                // result.
                tile.notModified = false;
                if (failed) {
                    final String noMapLog = "process no map " + (failedData == TiledSurface.placeholderBytes);
                    this.handleTileResult(list, i, failedData, 0, failedData == null ? 0 : failedData.length);
                }
                else {
                    // an answered tile leaves the retry path an earlier 408 put it on
                    tile.retry = false;
                    // If Utils.readFully reports false, the tile is marked 408 and takes the retry
                    // path instead of keeping partial bytes.
                    if (!Utils.readFully(inputStream, buffer, 0, lengths[i])) {
                        statuses[i] = 408;
                    }
                    final short status = statuses[i];
                    boolean noMap;
                    // 304 keeps the tile's current data, and 408 sends it down the retry path. Any
                    // status not listed, 200 included, is taken as new data of lengths[i] bytes.
                    if (status == 304) {
                        tile.notModified = true;
                        noMap = false;
                    }
                    else if (status == 404 || status == 500) {
                        noMap = true;
                    }
                    else if (status == 408) {
                        tile.retry = true;
                        noMap = false;
                    }
                    else {
                        noMap = false;
                    }
                    // 404 and 500 give the tile TiledSurface.placeholderBytes instead of data.
                    this.handleTileResult(list, i, noMap ? TiledSurface.placeholderBytes : buffer, 0, noMap ? TiledSurface.placeholderBytes.length : lengths[i]);
                }
                // processed counts settled tiles, and retryCount goes back to 0 as soon as any
                // tile of a packet is settled.
                ++processed;
                retryCount = 0;
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // Running out of memory abandons the packet without touching retryCount. A collection
            // request and a half-second pause come before control returns to run.
            System.gc();
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex) {}
            // Setting processed to size skips the loop after finally, so the unsettled tiles keep
            // their queue entries as they are.
            processed = size;
        }
        catch (Exception ex) {
            // Any other exception, including a timeout or the length checks above, pauses for half
            // a second before the batch is abandoned.
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex2) {}
            if (retryCount <= 3) {
                ++retryCount;
            }
            processed = size;
        }
        finally {
            // The streams are closed and the connection is released on every path, and close
            // failures are ignored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex3) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex4) {}
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        for (int i = processed; i < size; ++i) {
            ((Tile)list.get(i)).retry = true;
            this.handleTileResult(list, i, null, 0, 0);
        }
    }

    /**
     * Same flow as requestTiles, used when Tile.isHiRes() is true. The URL and body carry
     * scalefactor 2 and protocol version 2, no lang parameter is added, and each header entry is
     * 10 bytes with a 4-byte length.
     */
    private void requestScaledTiles(final ArrayList list) {
        final int size = list.size();
        final byte[] tilesXml = buildGzippedTileXml(list);
        final String packetId = Long.toString(Downloader.getPacketId(tilesXml.clone(), Downloader.getUUIDBytes()));
        final StringBuffer sb = new StringBuffer();
        sb.append(Downloader.getTileServer());
        sb.append("/printer?");
        sb.append("scalefactor=2");
        sb.append("&protocol_ver=");
        sb.append("2");
        String apiKey = "";
        if (MapKitConfig.isProductionHost() && this.apiKey != null) {
            sb.append("&api_key=");
            sb.append(this.apiKey);
            apiKey = this.apiKey;
        }
        // Подготавливает параметры для отправки
        final byte[] body = Downloader.buildMultipart(TileDownloader.scaledParamNames, TileDownloader.scaledParamTypes, new byte[][] {
                Downloader.getUUIDBytes(), "2".getBytes(), packetId.getBytes(), "2".getBytes(), tilesXml, TileDownloader.gzipFlagBytes, apiKey.getBytes() });
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int processed = 0;
        try {
            final URL url = new URL(sb.toString());
            final String urlLog = "url=" + sb.toString();
            httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            if (body != null) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=edge_here");
                outputStream = new BufferedOutputStream(httpURLConnection.getOutputStream(), body.length);
                outputStream.write(body);
                outputStream.flush();
            }
            final int responseCode = httpURLConnection.getResponseCode();
            final String responseLog = "responseCode=" + responseCode;
            final boolean failed;
            final byte[] failedData;
            if (responseCode != 200) {
                final boolean timedOut = responseCode == 408;
                for (int i = 0; i < size; ++i) {
                    ((Tile)list.get(i)).retry = timedOut;
                }
                failedData = timedOut ? null : TiledSurface.placeholderBytes;
                failed = true;
            }
            else {
                failed = false;
                failedData = null;
            }
            // An error code makes getInputStream throw, so a failed packet reads no body.
            if (!failed) {
                inputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 16000);
            }
            final int[] lengths = new int[size];
            final short[] statuses = new short[size];
            byte[] buffer;
            if (!failed) {
                final int contentLength = httpURLConnection.getContentLength();
                // Example: 3 tiles need a header of 3 * 10 + 4 = 34 bytes.
                final int headerLength = size * 10 + 4;
                if (contentLength < headerLength) {
                    throw new IOException("response too short: " + contentLength);
                }
                buffer = new byte[Math.max(headerLength, Math.min(16384, contentLength))];
                // 4-byte header, then a 10-byte entry per tile holding its status and data length
                Utils.readFully(inputStream, buffer, 0, headerLength);
                int maxLength = 0;
                long totalLength = 0;
                for (int i = 0; i < size; ++i) {
                    // Entry i starts at 4 + 10 * i. Its status is a short at offset 0, and its
                    // length is read by Utils.readInt at offset 2, so the second tile's length
                    // sits at 16.
                    final int entryOffset = 4 + i * 10;
                    statuses[i] = (short) Utils.readShort(buffer, entryOffset);
                    lengths[i] = Utils.readInt(buffer, entryOffset + 2);
                    totalLength += lengths[i];
                    // Because each length here is a full int, the long running total keeps several
                    // large lengths from wrapping before the comparison.
                    if (lengths[i] < 0 || totalLength > contentLength - headerLength) {
                        throw new IOException("invalid tile length: " + lengths[i]);
                    }
                    if (lengths[i] > maxLength) {
                        maxLength = lengths[i];
                    }
                }
                if (maxLength > buffer.length) {
                    buffer = new byte[maxLength];
                }
            }
            else {
                buffer = null;
            }
            for (int i = 0; i < size; ++i) {
                final Tile tile = (Tile)list.get(i);
                tile.notModified = false;
                if (failed) {
                    final String noMapLog = "process no map " + (failedData == TiledSurface.placeholderBytes);
                    this.handleTileResult(list, i, failedData, 0, failedData == null ? 0 : failedData.length);
                }
                else {
                    tile.retry = false;
                    if (!Utils.readFully(inputStream, buffer, 0, lengths[i])) {
                        statuses[i] = 408;
                    }
                    final short status = statuses[i];
                    boolean noMap;
                    if (status == 304) {
                        tile.notModified = true;
                        noMap = false;
                    }
                    else if (status == 404 || status == 500) {
                        noMap = true;
                    }
                    else if (status == 408) {
                        tile.retry = true;
                        noMap = false;
                    }
                    else {
                        noMap = false;
                    }
                    this.handleTileResult(list, i, noMap ? TiledSurface.placeholderBytes : buffer, 0, noMap ? TiledSurface.placeholderBytes.length : lengths[i]);
                }
                ++processed;
                retryCount = 0;
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex) {}
            processed = size;
        }
        catch (Exception ex) {
            try {
                Thread.sleep(500L);
            }
            catch (Exception ex2) {}
            if (retryCount <= 3) {
                ++retryCount;
            }
            processed = size;
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex3) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex4) {}
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        for (int i = processed; i < size; ++i) {
            ((Tile)list.get(i)).retry = true;
            this.handleTileResult(list, i, null, 0, 0);
        }
    }

    /**
     * Builds one tile element per tile and gzips the document, returning null if compression
     * fails. A tile at 5,7 on zoom 3 with no version gives x="5" y="7" zoom="3", then tile.requestName as
     * layer, and size="1".
     */
    private static byte[] buildGzippedTileXml(final ArrayList list) {
        final StringBuilder sb = new StringBuilder(500);
        sb.append("<?xml version=\"1.0\"?>");
        sb.append("<tiles>");
        for (int size = list.size(), i = 0; i < size; ++i) {
            final Tile tile = (Tile)list.get(i);
            sb.append("<tile x=\"");
            sb.append(tile.i);
            sb.append("\" y=\"");
            sb.append(tile.j);
            sb.append("\" zoom=\"");
            sb.append(tile.zoom);
            sb.append("\" layer=\"");
            sb.append(tile.requestName);
            sb.append("\" size=\"");
            sb.append("1");
            // ver and checksum appear only when getTileVersion() is positive. A zero or negative
            // version leaves the element with the five base attributes.
            if (tile.getTileVersion() > 0) {
                sb.append("\" ver=\"");
                sb.append(tile.getTileVersion());
                sb.append("\" checksum=\"");
                sb.append(tile.getChecksum());
            }
            sb.append("\" />");
        }
        sb.append("</tiles>");
        final String string = sb.toString();
        try {
            // getBytes without an argument encodes with the platform default charset.
            final byte[] bytes = string.getBytes();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(bytes, 0, bytes.length);
            // finish writes the gzip trailer before toByteArray reads the result, so the returned
            // bytes form a complete gzip stream.
            gzipOutputStream.finish();
            gzipOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Starts a new worker when none exists or the last one has ended, as happens after stop lets
     * run return. A live thread is reused.
     */
    private void ensureThreadRunning() {
        if (this.thread == null || !this.thread.isAlive()) {
            (this.thread = new Thread(this)).setName("ymm-downloader-tile");
            this.thread.start();
        }
    }

    private boolean hasJob() {
        // Work is taken only while something is queued and Downloader.getNetworkState() returns 2.
        return !pendingTiles.isEmpty() && Downloader.getNetworkState() == 2;
    }

    public void start() {
        // Clearing destroyed before the thread starts matters, because run returns at once if it
        // still reads true.
        destroyed = false;
        this.ensureThreadRunning();
    }

    /**
     * Tiles are keyed by tile.getId(), and a tile whose key is already queued is ignored. Queuing
     * clears destroyed, so a stopped downloader starts again.
     */
    public void addTile(final Tile tile) {
        if (!pendingTiles.containsKey(tile.getId())) {
            final String addLog = "ADD " + tile.i + "," + tile.j + " " + this;
            pendingTiles.put(tile.getId(), tile);
            destroyed = false;
            // The new entry is already in the map, so adjustCounters(0) increments activeCount
            // rather than resetting it.
            this.adjustCounters(0);
            this.ensureThreadRunning();
            final String queuedLog = "QUEUED " + tile.i + "," + tile.j + " size " + pendingTiles.size() + " thread = " + thread + " " + pendingTiles.hashCode() + " d " + destroyed;
        }
    }

    /**
     * Under the pendingTiles monitor, each queued tile loses its data, gets state 0 and goes back
     * to storage before the queue is emptied. Without storage, the tiles are only dropped. Holding
     * the monitor keeps findNearestTile from choosing a tile partway through the clear.
     */
    void clearTiles() {
        synchronized (pendingTiles) {
            final TileManager tileStorage = mapController.getTileStorage();
            if (tileStorage != null) {
                for (final Tile next : (Collection<Tile>) pendingTiles.values()) {
                    next.dataFormat = 0;
                    next.setData(null);
                    next.state = 0;
                    tileStorage.loadTile(next, false);
                }
            }
            pendingTiles.clear();
            // The queue was just emptied, so this call resets both counters unless another thread
            // queued a tile in between.
            this.adjustCounters(2);
        }
    }

    public void destroy() {
        // clearTiles hands queued tiles back to storage first. stop on its own would drop them
        // without doing that.
        this.clearTiles();
        this.stop();
    }

    /**
     * Only sets the flag and empties the queue. A packet in flight still finishes, and the worker
     * sees destroyed after its next idle wait and returns.
     */
    void stop() {
        this.destroyed = true;
        this.currentRequests = null;
        pendingTiles.clear();
    }

    @Override
    public void run() {
        getClass().getName();
        while (!this.destroyed) {
            try {
                getClass().getName();
                while (!this.destroyed) {
                    getClass().getName();
                    final String loopLog = "while1 destroyed " + this.hasJob();
                    while (this.hasJob()) {
                        getClass().getName();
                        final String jobLog = "while hasJob() " + this.hasJob();
                        final boolean scaled = Tile.isHiRes();
                        // Batches hold 3 tiles when Tile.isHiRes() is true, and 5 otherwise.
                        int limit = 5;
                        final int capacity = scaled ? 3 : 5;
                        final ArrayList<Tile> list = new ArrayList<Tile>(capacity);
                        if (Tile.isHiRes()) {
                            limit = 3;
                        }
                        // Each pass asks findNearestTile for the closest visible queued tile not
                        // yet in list. A null ends the batch early, so a batch can be smaller than
                        // limit.
                        while (list.size() < limit) {
                            final Tile nearestTile = this.findNearestTile(list);
                            if (nearestTile == null) {
                                break;
                            }
                            getClass().getName();
                            final String sizeLog = "requests.size() " + list.size() + " " + this.hasJob();
                            getClass().getName();
                            final String jobSizeLog = "requests.size() job" + list.size() + " " + this.hasJob() + nearestTile;
                            list.add(nearestTile);
                        }
                        if (!list.isEmpty()) {
                            getClass().getName();
                            final String packetLog = "download tile packet, size " + list.size();
                            this.currentRequests = list;
                            // Tile.isHiRes() is read again here, so the request form follows its
                            // current value rather than the one that sized the batch.
                            if (Tile.isHiRes()) {
                                this.requestScaledTiles(list);
                            }
                            else {
                                this.requestTiles(list);
                            }
                            this.currentRequests = null;
                            getClass().getName();
                        }
                    }
                    synchronized (pendingTiles) {
                        try {
                            // wait(100) releases the monitor and returns after at most 100 ms or
                            // on a notify. While idle, the loop therefore checks the queue and the
                            // network state about ten times a second.
                            pendingTiles.wait(100L);
                        }
                        catch (Exception ex) {}
                    }
                    getClass().getName();
                    final String idleLog = "idle  qs " + pendingTiles.size() + " ns " + Downloader.getNetworkState();
                }
            }
            catch (Exception | Error ex) {}
        }
    }
}
